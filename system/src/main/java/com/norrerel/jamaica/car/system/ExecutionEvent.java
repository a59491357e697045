package com.norrerel.jamaica.car.system;

/**
 * Event class for ExecutionManager.
 * <p><br>
 * CDC Specification:<p>
 * Each executing application has a handle associated with 
 * the application. This class allows for operations to be carried 
 * out on the event generated from the application.
 * 
 */

public interface ExecutionEvent extends CAREvent {
    /**
     * AppHandle retrieval method.
     * <p>
     * This method is used to retrieve the associated application
     * handle.
     * 
     * @return The AppHandle.
     */
    public AppHandle getApp();
    
    /**
     * App State retrieval method.
     * <p>
     * This method is used to retrieve the current state of the
     * application.
     * 
     * @return The state of the application.
     */
    public AppState getState();

}
