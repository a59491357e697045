package com.norrerel.jamaica.car.system;

import java.net.URI;
import java.util.function.Consumer;

/**
 * Installation Manager.
 * <p>
 * <br>
 * CDC Specification:<p>
 * The InstallationManager encapsulates the install/uninstall
 * operations of the CDC AMS.
 * 
 */

public interface InstallationManager {
    /** Installation Manager method to install a new app to the system.
     * <p>
     * <br>
     * CDC Comment:<p>
     * This method can be used to install the specified Application.
     * 
     * @param location The Application URL for the Application.
     * @return AppHandle for the new installed Application.
     * @throws InstallationException Possible installation exception.
     */
    public AppHandle install(URI location) throws InstallationException;
    
    /** Installation Manager method to install a new app to the system.
     * <p>
     * <br>
     * CDC Comment:<p>
     * This method can be used to install the specified Application.
     * <p><br>
     * When a result listener is provided, the return value
     * of the operation is sent asynchronously.
     * 
     * @param location The Application URL for the Application.
     * @param result Result listener.
     */
    public void install(URI location, ResultListener<CARResult,
            InstallationException> result);

    /** Installation Manager method to upgrade an existing app.
     * <p>
     * <br>
     * CDC Comment:<p>
     * This method upgrades an specified Application.
     * 
     * @param app Handle to an existing Application on the system.
     * @param location The location of the Application on the system.
     * @return Application Handle for the upgraded Application.
     * @throws InstallationException Possible installation exception.
     */
    public AppHandle upgrade(AppHandle app, URI location)
            throws InstallationException;
    
    /** Installation Manager method to upgrade an existing app.
     * <p>
     * <br>
     * CDC Comment:<p>
     * This method upgrades an specified Application.
     * <p><br>
     * When a result listener is provided, the return value
     * of the operation is sent asynchronously.
     * 
     * @param app Handle to an existing Application on the system.
     * @param location The location of the Application on the system.
     * @param result Result listener.
     */
    public void upgrade(AppHandle app, URI location, 
    		ResultListener<CARResult, InstallationException> result);
    
    /** Installation Manager method to uninstall an application yet on the
     * system.
     * <p>
     * <br>
     * CDC Comment:<p>
     * This method deletes an Application from the system. The Application
     * Handle is needed to locate the Application resources.
     * 
     * @param app The Application Handle of the Application being uninstalled.
     * @throws InstallationException Possible installation exception.
     * @return boolean representation of whether the uninstall attempt was
     * successful.
     */
    public boolean uninstall(AppHandle app) throws InstallationException;
    
    /** Installation Manager method to uninstall an application yet on the
     * system.
     * <p>
     * <br>
     * CDC Comment:<p>
     * This method deletes an Application from the system. The Application
     * Handle is needed to locate the Application resources.
     * <p><br>
     * When a result listener is provided, the return value
     * of the operation is sent asynchronously.
     * 
     * @param app The Application Handle of the Application being uninstalled.
     * @param result Result listener.
     */
    public void uninstall(AppHandle app, 
    		ResultListener<CARResult, InstallationException> result); 
    
    /**
     * Obtain App Handle based on Application Identifier.
     * <p>
     * <br>
     * CDC Comment:<p>
     * This method returns the Application Handle for an application from
     * the specified applicationId.
     * 
     * @param appId The Application Identifier.
     * @return The Application Handle for the specified Application Id.
     * 		   If not found (i.e. incorrect appId string) or the Application
     * 		   doesn't exist -> <code>null</code>.
     * @see AppHandle
     */
    public AppHandle getAppHandle(String appId);
    
    /** Installation Manager method to walk all Application yet on the system.
     * <p>
     * <br>
     * CDC Specification:<p>
     * Walks all the available applications on the system.
     * 
     * @param callback Callback invoked for each Application.
     */
    public void walkApps(Consumer<AppHandle> callback);
    
    /**
     * Method to register a Listener to the Installation Manager.
     * 
     * @param listener Listener for Installation Events.
     * @return Success value of this operation.
     * 		   <ol>
     * 		   <li> <code>true</code> success.
     * 		   <li> <code>false</code> failed.
     * 		   </ol>
     * @see InstallationEvent
     */
    public boolean addListener(Consumer<InstallationEvent> listener);
    
    /**
     * Method to unregister a Listener from the Installation Manager.
     * 
     * @param listener Specified Listener to remove from the
     * Installation Manager.
     * @return Success value of this operation.
     * 		   <ol>
     *         <li> <code>true</code> success.
     * 		   <li> <code>false</code> failed.
     * 		   </ol>
     */
    public boolean removeListener(Consumer<InstallationEvent> listener);
}
