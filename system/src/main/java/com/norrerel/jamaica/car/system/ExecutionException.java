package com.norrerel.jamaica.car.system;

/**
 * Execution Exception.
 * <p><br>
 * CDC Comment:<p>
 * All the ExecutionException are responses from Execution based operations.
 * 
 */

public class ExecutionException extends CARException {
    /**
     * Serial version.
     */
    private static final long serialVersionUID = 7928694235847458553L;

    /**
     * ExecutionException Constructor.
     * @param errorCode Error Code from the ExecutionException.
     * @param description Specific Execution description.
     */
    protected ExecutionException(ErrorCode errorCode, String description) {
        // Message is built as the error code description, then ": ", then description.
        super(errorCode, description);
    }
}
