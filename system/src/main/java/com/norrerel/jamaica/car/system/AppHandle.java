package com.norrerel.jamaica.car.system;

import java.util.function.Consumer;

/**
 * App handle.
 * <p>
 * Representation of an application in CDC AMS.
 * 
 */

public interface AppHandle {
	
	/**
	 * Obtain specific App property.
	 * <p><br>
	 * CDC Specification:<p>
	 * Returns the specified String property value for this application as
	 * retrieved from the application descriptor.
	 * 
	 * @param key the specified String key for a property value
	 * @return a property value for this application. If no property value
	 * 		   exists for the key in the current application, null will be
	 * 		   returned
	 */
	public String getProperty(String key);
	
	/**
	 * Return the data directory of this app.
	 * 
	 * @return the directory name of the private file space of this app
	 */
	public String getDataDirectory();
	
	/**
	 * Retrieve the id of this app.
	 * 
	 * @return The id of this app.
	 */
	public String getId();
	
	/**
	 * Retrieve the state of this app.
	 * 
	 * @return The state of this app.
	 * @see AppState
	 */
	public AppState getState();
	
	/**
	 * Register event listener.
	 * 
	 * @param l Event listener.
	 * @return <code>true</code> on success or <code>false</code> on failure.
	 */
	public boolean addListener(Consumer<AppEvent> l);
	
	/**
	 * Unregister listener.
	 * <p><br>
	 * CDC Specification:<p>
	 * Removes the specified listener from the notification queue. If equal 
	 * listeners were added previously, there will be listeners left in the
	 * notification queue.
	 *   
	 * @param l Listener.
	 * @return <code>true</code> if the specified listener was removed, otherwise
	 * <code>false</code>
	 */
	public boolean removeListener(Consumer<AppEvent> l);
	
}
