package com.norrerel.jamaica.lang;

/**
 * Error thrown when an attempt is made to add a child to a <code>ThreadGroup</code>
 * which is not allowed to have children ("leaf thread group"). 
 *
 */
public class ThreadGroupNoChildrenAllowedError extends Error
{

    /**
     * A fixed serial version keeps serialized instances compatible.
     */
    private static final long serialVersionUID = -404946754330058569L;

    /**
     * Extends Error rather than Exception, like ThreadGroupMaxActiveCountExceededError, so it
     * needs no throws clause.
     */
    public ThreadGroupNoChildrenAllowedError() {
        super();
    }

    /**
     * @param message the detail message
     */
    public ThreadGroupNoChildrenAllowedError(String message) {
        super(message);
    }

    /**
     * @param message the detail message
     * @param cause the cause
     */
    public ThreadGroupNoChildrenAllowedError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the cause
     */
    public ThreadGroupNoChildrenAllowedError(Throwable cause) {
        super(cause);
    }

}
