/*
 * Plugs a minimal application manager into CAR and then uses the managers that CAR hands back.
 * With nothing installed, the handle lookup for "radio" gives null and starting it ends in an
 * ExecutionException, which the example prints. It then prints how wildcard names and action lists
 * of the permission classes compare. CAR.initialize must come first, because every later CAR.get
 * call reaches the NoApplications object given to it.
 */
package examples;

import java.net.URI;
import java.util.function.Consumer;

import com.norrerel.jamaica.car.system.AppHandle;
import com.norrerel.jamaica.car.system.CAR;
import com.norrerel.jamaica.car.system.CARImplementation;
import com.norrerel.jamaica.car.system.CARPermission;
import com.norrerel.jamaica.car.system.CARResult;
import com.norrerel.jamaica.car.system.ErrorCode;
import com.norrerel.jamaica.car.system.ExecutionEvent;
import com.norrerel.jamaica.car.system.ExecutionException;
import com.norrerel.jamaica.car.system.ExecutionManager;
import com.norrerel.jamaica.car.system.ExecutionManagerPermission;
import com.norrerel.jamaica.car.system.InstallationEvent;
import com.norrerel.jamaica.car.system.InstallationException;
import com.norrerel.jamaica.car.system.InstallationManager;
import com.norrerel.jamaica.car.system.InstallationManagerPermission;
import com.norrerel.jamaica.car.system.ResultListener;
import com.norrerel.jamaica.car.system.logging.LoggerManager;

/**
 * Example of the CAR API: the application manager hands its implementation to
 * CAR, and applications get the managers through CAR.
 */
public class CarExample {

  public static void main(String[] args) {
    // The object passed here serves as the implementation and as every manager, so the get calls
    // below return this same object.
    CAR.initialize(new NoApplications());

    InstallationManager installation = CAR.getInstallationManager();
    // getAppHandle is always null in NoApplications, so this prints "null".
    System.out.println("application 'radio': " + installation.getAppHandle("radio"));
    try {
      // The handle passed is null, but NoApplications.start throws without reading it, so the
      // catch block always runs.
      CAR.getExecutionManager().start(installation.getAppHandle("radio"));
    } catch (ExecutionException e) {
      System.out.println("start refused: " + e.getMessage());
    }

    CARPermission all = new CARPermission("*");
    System.out.println(all + " implies getExecutionManager: "
        + all.implies(new CARPermission("getExecutionManager")));
    // The action list names start and stop. The two lines below ask about stop, which is listed,
    // and about pause, which is not.
    ExecutionManagerPermission anyApp = new ExecutionManagerPermission("*", "start,stop");
    System.out.println(anyApp + " implies stop of 'radio': "
        + anyApp.implies(new ExecutionManagerPermission("radio", "stop")));
    System.out.println(anyApp + " implies pause of 'radio': "
        + anyApp.implies(new ExecutionManagerPermission("radio", "pause")));
    // This permission names only "radio", and the check below asks about "tv".
    InstallationManagerPermission radio = new InstallationManagerPermission("radio", "install");
    System.out.println(radio + " implies install of 'tv': "
        + radio.implies(new InstallationManagerPermission("tv", "install")));

    CAR.initialize(null);
  }

  /**
   * The application manager's part, as small as the interfaces allow: no
   * application is installed, and none can be.
   */
  static class NoApplications
    implements CARImplementation, ExecutionManager, InstallationManager, LoggerManager {

    /**
     * The same object fills every manager role, so no state is split across several objects.
     */
    public ExecutionManager getExecutionManager() { return this; }
    public InstallationManager getInstallationManager() { return this; }
    public LoggerManager getLoggerManager() { return this; }

    /**
     * Each blocking form throws at once, so no CARResult is ever returned.
     */
    public CARResult start(AppHandle app) throws ExecutionException { throw noApp(); }
    public CARResult pause(AppHandle app) throws ExecutionException { throw noApp(); }
    public CARResult stop(AppHandle app) throws ExecutionException { throw noApp(); }
    /**
     * The listener forms never throw. They report the same failure through onException on the
     * caller's thread before returning.
     */
    public void start(AppHandle app, ResultListener<CARResult, ExecutionException> result) {
      result.onException(noApp());
    }
    public void pause(AppHandle app, ResultListener<CARResult, ExecutionException> result) {
      result.onException(noApp());
    }
    public void stop(AppHandle app, ResultListener<CARResult, ExecutionException> result) {
      result.onException(noApp());
    }
    /**
     * Listeners are never kept, so both register and unregister report false.
     */
    public boolean registerListener(Consumer<ExecutionEvent> l) { return false; }
    public boolean unregisterListener(Consumer<ExecutionEvent> l) { return false; }
    public AppHandle getCurrentAppHandle() { return null; }

    public AppHandle install(URI location) throws InstallationException { throw noInstall(); }
    public void install(URI location, ResultListener<CARResult, InstallationException> result) {
      result.onException(noInstall());
    }
    public AppHandle upgrade(AppHandle app, URI location) throws InstallationException {
      throw noInstall();
    }
    public void upgrade(AppHandle app, URI location,
        ResultListener<CARResult, InstallationException> result) {
      result.onException(noInstall());
    }
    public boolean uninstall(AppHandle app) throws InstallationException { throw noInstall(); }
    public void uninstall(AppHandle app, ResultListener<CARResult, InstallationException> result) {
      result.onException(noInstall());
    }
    /**
     * Lookups find nothing: the handle is null, and walkApps never calls back.
     */
    public AppHandle getAppHandle(String appId) { return null; }
    public void walkApps(Consumer<AppHandle> callback) { }
    public boolean addListener(Consumer<InstallationEvent> listener) { return false; }
    public boolean removeListener(Consumer<InstallationEvent> listener) { return false; }

    /**
     * Each call builds a new exception, through an anonymous subclass, so each throw has its own
     * stack trace.
     */
    private static ExecutionException noApp() {
      return new ExecutionException(ErrorCode.NO_SUCH_APPLICATION, "nothing is installed") { };
    }

    private static InstallationException noInstall() {
      // Installation paths report NOT_YET_IMPLEMENTED, while execution paths report
      // NO_SUCH_APPLICATION.
      return new InstallationException(ErrorCode.NOT_YET_IMPLEMENTED, "installing") { };
    }
  }
}
