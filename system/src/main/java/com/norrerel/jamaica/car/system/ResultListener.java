package com.norrerel.jamaica.car.system;

/**
 * Result listener. When one is handed to an operation of a manager, the
 * return value of the operation is sent to it asynchronously: either the
 * result, or the exception that ended the operation.
 * 
 * @param <R> Type of the result.
 * @param <E> Type of the exception.
 */

public interface ResultListener<R, E extends Exception> {

	/**
	 * Receives the result of a completed operation.
	 * 
	 * @param result The result.
	 */
	public void onResult(R result);

	/**
	 * Receives the exception of a failed operation.
	 * 
	 * @param exception The exception.
	 */
	public void onException(E exception);
}
