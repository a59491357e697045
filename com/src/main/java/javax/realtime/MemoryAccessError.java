/*
 * Error subclass that callers need not declare; both constructors pass an optional message
 * straight to Error.
 */
package javax.realtime;

import java.io.Serializable;

public class MemoryAccessError extends java.lang.Error implements Serializable {
	private static final long serialVersionUID=-5247582469303309778L;

    public MemoryAccessError() {
	super();
    }

    public MemoryAccessError(String s) {
	super(s);
    }
}
