package javax.realtime;

/**
 * Checks of the real-time operations that change how others are scheduled. Each check asks the
 * installed Java security manager for a RuntimePermission named after the operation
 * ("javax.realtime.setScheduler", "javax.realtime.setMonitorControl"); without a security
 * manager everything is allowed.
 */
public class RealtimeSecurity {

  public RealtimeSecurity() {
  }

  /**
   * @throws SecurityException if the security manager does not allow changing the scheduler of
   * a schedulable.
   */
  public void checkSetScheduler() throws SecurityException {
    check("javax.realtime.setScheduler");
  }

  /**
   * @throws SecurityException if the security manager does not allow changing the monitor
   * control policy (policy is the new one).
   */
  public void checkSetMonitorControl(MonitorControl policy) throws SecurityException {
    // The requested policy plays no part in the check; every policy needs the same permission.
    check("javax.realtime.setMonitorControl");
  }

  /**
   * Only silences the warning that the security manager API is deprecated for removal.
   */
  @SuppressWarnings("removal")
  private static void check(String permission) {
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      // A denied permission surfaces as the SecurityException thrown by checkPermission.
      sm.checkPermission(new RuntimePermission(permission));
    }
  }
}
