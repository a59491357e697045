package com.norrerel.jamaica.car.system;

import java.util.function.Consumer;

/**
 * Execution Manager.
 * <p><br>
 * CDC Specification:<p>
 * The ExecutionManager represents an implementation
 * of the application management component of the AMS. 
 * It is responsible for dealing with:<br>
 * - obtaining the handle of the current running application<br>
 * - listening for events from the application<br>
 * - managing the states of the applications<br>
 * 
 */

public interface ExecutionManager {
    /** Operations on the ExecutionManager change
     * the state of an application.
     * <p>
     * <br>
     * CDC Specification:<p>
     * This method requests the specified application to be started. 
     * The AMS will invoke an appropriate method in the application to 
     * start application operations.
     * The start() method can only be called on an application that is
     * in the StateStopped.
     * 
     * @param app Handle to App.
     * @throws ExecutionException Possible CAR Exceptions.
     * @return Possible CARResult Object.
     */
    public CARResult start(AppHandle app) throws ExecutionException;
    
    /** Operations on the ExecutionManager change
     * the state of an application.
     * <p>
     * <br>
     * CDC Specification:<p>
     * This method requests the specified application to be started. 
     * The AMS will invoke an appropriate method in the application to 
     * start application operations.
     * The start() method can only be called on an application that is
     * in the StateStopped.
     * <p><br>
     * When a result listener is provided, the return value
     * of the operation is sent asynchronously.
     * 
     * @param app Handle to App.
     * @param result Result listener.
     */
    public void start(AppHandle app, ResultListener<CARResult,
            ExecutionException> result);
    
    /** Operations on the ExecutionManager change
     * the state of an application.
     * <p>
     * <br>
     * CDC Specification:<p>
     * This method requests the specified application to be paused. 
     * The AMS will invoke an appropriate method in the application 
     * to pause application operations. This method can only be
     * called on an application that is in the StateRunning.
     * 
     * @param app Handle to App.
     * @throws ExecutionException Possible CAR Exceptions.
     * @return Possible CARResult Object.
     */
    public CARResult pause(AppHandle app) throws ExecutionException;
    
    /** Operations on the ExecutionManager change
     * the state of an application.
     * <p>
     * <br>
     * CDC Specification:<p>
     * This method requests the specified application to be paused. 
     * The AMS will invoke an appropriate method in the application 
     * to pause application operations. This method can only be
     * called on an application that is in the StateRunning.
     * <p><br>
     * When a result listener is provided, the return value
     * of the operation is sent asynchronously.
     * 
     * @param app Handle to App.
     * @param result Result listener.
     */
    public void pause(AppHandle app, ResultListener<CARResult,
            ExecutionException> result);
    
    /** Operations on the ExecutionManager change
     * the state of an application.
     * <p>
     * <br>
     * CDC Specification:<p>
     * This method requests the specified application to be stopped. 
     * The method can only be called on an application that is in the
     * StateRunning or the StatePaused. The AMS will invoke an appropriate 
     * method in the application to stop application operations.
     * 
     * @param app Handle to App.
     * @throws ExecutionException Possible CAR Exceptions.
     * @return Possible CARResult Object.
     */
    public CARResult stop(AppHandle app) throws ExecutionException;
    
    /** Operations on the ExecutionManager change
     * the state of an application.
     * <p>
     * <br>
     * CDC Specification:<p>
     * This method requests the specified application to be stopped. 
     * The method can only be called on an application that is in the
     * StateRunning or the StatePaused. The AMS will invoke an appropriate 
     * method in the application to stop application operations.
     * <p><br>
     * When a result listener is provided, the return value
     * of the operation is sent asynchronously.
     * 
     * @param app Handle to App.
     * @param result Result listener.
     */
    public void stop(AppHandle app, ResultListener<CARResult,
            ExecutionException> result);
    
    /**
     * Register an application execution event listener.
     * 
     * @param l ExecutionEvent listener.
     * @return Success value of this operation.
     * 		   <ul>
     *         <li> <code>true</code> success.
     *         <li> <code>false</code> failed.
     *         </ul>
     * @see ExecutionEvent
     */
    public boolean registerListener(Consumer<ExecutionEvent> l);
    
    /** 
     * Unregister an application execution event listener.
     * <p>
     * The listener will no longer receive execution events.
     * 
     * @param l ExecutionEvent listener.
     * @return Success value of this operation.
     * 		   <ul>
     * 		   <li> <code>true</code> success.
     *         <li> <code>false</code> failed.
     *         </ul>
     * @see ExecutionEvent
     */
    public boolean unregisterListener(Consumer<ExecutionEvent> l);
    
    /**
     * Retrieve the handle to the current application.
     * <p>
     * It allows an application to obtain its own running handle.
     * 
     * @return Handle to the current running application.
     * @see AppHandle
     */
    public AppHandle getCurrentAppHandle();
}
