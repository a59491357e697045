package com.norrerel.jamaica.lang;

/**
 * Error thrown when an attempt is made to exceed the maximum thread count.
 *
 */
public class ThreadGroupMaxActiveCountExceededError extends Error
{

    /**
     * A fixed serial version keeps serialized instances compatible.
     */
    private static final long serialVersionUID = -7228566216199524640L;

    /**
     * Extends Error rather than Exception so callers that start threads are not forced to catch
     * it.
     */
    public ThreadGroupMaxActiveCountExceededError() {
        super();
    }

    /**
     * @param message the detail message
     */
    public ThreadGroupMaxActiveCountExceededError(String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public ThreadGroupMaxActiveCountExceededError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the cause
     */
    public ThreadGroupMaxActiveCountExceededError(Throwable cause) {
        super(cause);
    }

}
