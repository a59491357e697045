package com.norrerel.jamaica.car.system;

/**
 * App state.
 * <p><br>
 * CDC Specification:<p>
 * The InstalledApp is used to manage an installed instance of an Application.
 * An application may be installed into any AMS, and has one of the defined
 * state values.
 * 
 */

public enum AppState {
	/**
	 * The application is in an invalid state.
	 */
	INVALID,
	
	/**
	 * The application is in the StateStopped state.
	 */
	STOPPED,
	
	/**
	 * The application is in the StatePaused state.
	 */
	PAUSED,
	
	/**
	 * The application is in the StateRunning state.
	 */
	RUNNING,
}
