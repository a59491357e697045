package javax.realtime;

/**
 * System-wide real-time services.
 */
public final class RealtimeSystem {

  /**
   * One shared instance; every call to getSecurityManager returns this object.
   */
  private static final RealtimeSecurity _security_ = new RealtimeSecurity();

  private RealtimeSystem() {
  }

  /**
   * The checks of real-time operations that need a permission.
   */
  public static RealtimeSecurity getSecurityManager() {
    return _security_;
  }
}
