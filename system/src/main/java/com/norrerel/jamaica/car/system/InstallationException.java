package com.norrerel.jamaica.car.system;

/**
 * Installation Exception.
 * <p>
 * <br>
 * <p>
 * CDC Comment:<p>
 * All the InstallationException are responses from Installation based
 * operations.
 * 
 */

public class InstallationException extends CARException {
    /**
     * Serial version.
     */
    private static final long serialVersionUID = 4957274595829752354L;

    /**
     * InstallationException Constructor.
     * 
     * @param errorCode Error Code from the InstallationException.
     * @param description Specific Installation description.
     */
    protected InstallationException(ErrorCode errorCode,
            String description) {
        // Message is built as the error code description, then ": ", then description.
        super(errorCode, description);
    }
}
