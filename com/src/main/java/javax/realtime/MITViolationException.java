/*
 * Unchecked exception with an optional message; both constructors only hand their argument to
 * RuntimeException.
 */
package javax.realtime;

import java.io.Serializable;

public class MITViolationException extends java.lang.RuntimeException implements Serializable {
	private static final long serialVersionUID=-2142787315576047265L;

    public MITViolationException() {
	super();
    }

    public MITViolationException(String s) {
	super(s);
    }
}
