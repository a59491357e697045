package com.norrerel.jamaica;

/**
 * Thrown by a method whose function is not yet implemented on this VM.
 */
public class NYIException extends RuntimeException
{

    /**
     * A fixed serial version keeps serialized instances compatible.
     */
    private static final long serialVersionUID = 3158272449806321641L;

    /**
     * Unchecked, so a caller of such a method is not forced to catch it.
     */
    public NYIException() {
        // The message is always the same, and there is never a cause.
        super("not yet implemented");
    }

}
