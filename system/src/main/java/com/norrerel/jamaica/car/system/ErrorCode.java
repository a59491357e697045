package com.norrerel.jamaica.car.system;

/**
 * Error code.
 * <p>
 * All possible errors are captured in this enumeration type.
 * Any additional errors that may be encountered can be
 * added here and the relevant {@link CARException} subclass
 * can return it.
 * 
 */

public enum ErrorCode {

    /**
     * Descriptions become the start of CARException messages, so changing their text changes every
     * message built from them.
     */
    NO_ERROR("no error"),
    UNKNOWN_METHOD("unknown method"),
    INVALID_ENCODING("invalid encoding"),
    AUTHENTICATION_FAILURE("authentication failure"),
    NOT_FOUND("not found"),
    IO_ERROR("I/O error"),
    INVALID_JAR("invalid jar file"),
    UNHANDLED_JAVA_EXCEPTION("unhandled java exception"),
    XLET_CAUSED_JAVA_EXCEPTION("running xlet code caused java exception"),
    INVALID_PARAMETERS("invalid parameters"),
    NOT_YET_IMPLEMENTED("AMS functionality is not yet implemented"),
    APP_ALREADY_RUNNING("another application is already running"),
    TIMEOUT("a timeout occurred"),
    INTERNAL("unexpected internal error"),
    XLET_CLASS_NOT_FOUND("Xlet class not found"),
    NOT_AN_XLET("class is not an Xlet"),
    INVALID_PROPERTY("invalid property"),
    NO_SUCH_APPLICATION("no such application"),
    APP_IN_INVALID_STATE("application is in an invalid state"),
    NO_SUCH_PROPERTY("no such property"),
    XLET_DID_NOT_STOP_ALL_THREADS_ON_DESTROY(
            "Xlet did not stop all threads on destroy"),
    NOTIFYDESTROYED_CALLED_DURING_TRANSITION(
            "XletContext.notifyDestroy called during state transition"),
    AMS_IS_SLEEPING("AMS is sleeping");

    private String description_;
    
    /**
     * Each constant's description is set once here and never changes afterwards.
     */
    ErrorCode(String description) {
    	this.description_ = description;
    }
    
    /**
     * Getter for the description attribute.
     * <p>
     * Returns the string error description.
     * 
     * @return String representation of error.
     */
    public String getDescription() {
        return description_;
    }
}
