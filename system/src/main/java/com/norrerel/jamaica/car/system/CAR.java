package com.norrerel.jamaica.car.system;

import com.norrerel.jamaica.car.system.logging.LoggerManager;

/** 
 * CAR.
 * <p><br>
 * CDC Specification:<p>
 * The CAR class allows clients to access the system's Execution Manager
 * and the Installation Manager.
 * 
 */

public class CAR {
	
	/**
	 * Stays null until initialize is called; every getter below checks it and throws
	 * IllegalStateException rather than a NullPointerException.
	 */
	private static CARImplementation impl_ = null; 
	
	/**
	 * Utility method to initialize the CAR with an actual implementation
	 * instance.
	 * 
	 * @param impl CARImplementation
	 */
	public static void initialize(CARImplementation impl) {
		// A later call replaces the implementation, and passing null puts the class back into the
		// uninitialized state.
		impl_ = impl;
	}
	
	/**
	 * Gets the reference to the Execution Manager for the system.
	 * 
	 * @return The Execution Manager of the current implementation.
	 * @throws IllegalStateException if the CAR has not been initialized.
	 */
	public static ExecutionManager getExecutionManager() {
		if(impl_ == null) 
			throw new IllegalStateException(
				"CAR has to be initialized before usage.");
			
		// The check and the read are separate steps on a non-volatile field, so a concurrent
		// initialize may not be seen.
		return impl_.getExecutionManager();
	}
	
	/**
	 * Gets the reference to the Installation Manager.
	 * 
	 * @return The Installation Manager of the current implementation.
	 * @throws IllegalStateException if the CAR has not been initialized.
	 */
	public static InstallationManager getInstallationManager() {
		if(impl_ == null) 
			throw new IllegalStateException(
				"CAR has to be initialized before usage.");
			
		return impl_.getInstallationManager();
	}
	
	/** 
	 * Gets the reference to the Logger Manager for the system.
	 * 
	 * @return The Logger Manager of the current implementation.
	 * @throws IllegalStateException if the CAR has not been initialized.
	 */
	public static LoggerManager getLoggerManager() {
		if(impl_ == null) 
			throw new IllegalStateException(
				"CAR has to be initialized before usage.");
			
		return impl_.getLoggerManager();
	}
}
