/*
 * Unchecked exception; the fixed serialVersionUID keeps its serialized form stable, and
 * constructors forward an optional message.
 */
package javax.realtime;

import java.io.Serializable;

public class MemoryInUseException extends java.lang.RuntimeException implements Serializable {
	private static final long serialVersionUID=6401023871130265561L;

    public MemoryInUseException() {
	super();
    }

    public MemoryInUseException(String s) {
	super(s);
    }
}
