package com.norrerel.jamaica.car.system;

/**
 * Exception.
 * <p>
 * All CAR Exceptions are derived from this one. It allows for creation
 * of the relevant exception while providing an algorithm for reporting
 * different types of error conditions. The possible error conditions
 * are captured in codes and are easily printed to suit outside requirements.
 * 
 */

public abstract class CARException extends Exception {
	
	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = -7576943275950185795L;

	private final ErrorCode errorCode_;
	
	/**
	 * Constructor.
	 * 
	 * @param errorCode Error code.
	 */
	protected CARException(ErrorCode errorCode) {
		// errorCode must not be null, since its description is read here to form the message.
		super(errorCode.getDescription());
		errorCode_ = errorCode;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param errorCode Error code.
	 * @param description Additional description.
	 */
	protected CARException(ErrorCode errorCode, String description) {
		// Message example: INVALID_JAR with "x.jar" gives "invalid jar file: x.jar".
		super(errorCode.getDescription() + ": " + description);
		errorCode_ = errorCode;
	}

	/**
	 * Constructor.
	 * 
	 * @param errorCode Error code.
	 * @param description Additional description.
	 * @param cause Throwable.
	 */
	protected CARException(ErrorCode errorCode, String description, 
			Throwable cause) {
		super(errorCode.getDescription() + ": " + description, cause);
		errorCode_ = errorCode;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param errorCode Error code.
	 * @param cause Throwable.
	 */
	protected CARException(ErrorCode errorCode, Throwable cause) {
		// With only a cause, the message comes from the cause's toString, not from the error code
		// description.
		super(cause);
		errorCode_ = errorCode;
	}
	
	/**
	 * Retrieves the errorCode part of the exception.
	 * <p><br>
	 * CDC Specification:<p>
	 * Obtains the error code returned by this exception.
	 * 
	 * @return The error code part of the exception.
	 * @see ErrorCode
	 */
	public ErrorCode getErrorCode() {
		return errorCode_;
	}
}
