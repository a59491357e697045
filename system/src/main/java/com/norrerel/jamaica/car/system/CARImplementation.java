package com.norrerel.jamaica.car.system;

import com.norrerel.jamaica.car.system.logging.LoggerManager;

/**
 * CAR implementation.
 * 
 */

public interface CARImplementation {
	
	/**
	 * Gets the reference to the current Execution Manager implementation.
	 * 
	 * @return The execution manager.
	 */
	public ExecutionManager getExecutionManager();
	
	/**
	 * Gets the reference to the current Installation Manager implementation.
	 * 
	 * @return The installation manager.
	 */
	public InstallationManager getInstallationManager();
	
	/**
	 * Gets the reference to the current Logger Manager implementation.
	 * 
	 * @return The Logger Manager.
	 */
	public LoggerManager getLoggerManager();
}
