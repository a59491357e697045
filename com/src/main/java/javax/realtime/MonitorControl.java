package javax.realtime;

import com.norrerel.jamaica.lang.Wait;

/**
 * A static class used to alter the protocol used by the Java lock
 * associated with each object.
 */
public abstract class MonitorControl {
  protected MonitorControl() {}

  /**
   * Return the <code>MonitorControl</code> object that describes the
   * type of priority inheritence control for monitor.
   * @throws IllegalArgumentException if monitor is null.
   */
  public static MonitorControl getMonitorControl(Object monitor) {
    if (monitor == null) {
      throw new IllegalArgumentException(
        "monitor argument of MonitorContrl.getMonitorControl is null");
    }

    // A ceiling of 0 stands for priority inheritance. Any other value is taken as the ceiling
    // priority.
    int ceil_pri = MemoryArea.getMonitorControl(monitor);

    if (ceil_pri == 0) {
      return PriorityInheritance.instance();
    } else {
      return PriorityCeilingEmulation.instance(ceil_pri);
    }
  }

  /**
   * Return the <code>MonitorControl</code> object that describes the
   * default policy for new monitors.
   */
  public static MonitorControl getMonitorControl() {
    return defaultPolicy;
  }

  /**
   * Probes a fresh object to read the VM's default at class load. Static fields initialise in text
   * order, so this must stay above initialPolicy.
   */
  private static MonitorControl defaultPolicy = getMonitorControl(new Object());
  static final MonitorControl initialPolicy = getMonitorControl();

  private static Thread setMonitorControlThread;

  /**
   * Set the policy used for new monitor locks to be monitor_control.
   * The actual check to see if we can do this is done by RealtimeSystem.getSecurityManager().
   *
   * @param policy control the priority inheritance for the lock
   * associated with this object.
   */
  public static synchronized MonitorControl setMonitorControl(MonitorControl policy) {
    // The security check runs before any state changes, including for null or unknown policies.
    RealtimeSystem.getSecurityManager().checkSetMonitorControl(policy);

    MonitorControl result = null;

    // A null policy leaves the default unchanged and returns null.
    if (policy != null) {
      result = defaultPolicy;

      if (policy instanceof PriorityInheritance) {
        defaultPolicy = policy;
        MemoryArea.setDefaultMonitorCeilingPri(0);
      }
      else if (policy instanceof PriorityCeilingEmulation) {
        defaultPolicy = policy;
        MemoryArea.setDefaultMonitorCeilingPri(((PriorityCeilingEmulation)policy).getCeiling());
      }

      else {
        // An unknown policy type throws without touching the default.
        throw unknownPolicy(policy);
      }
    }

    return result;
  }

  /**
   * Set the MonitorControl policy object that will be used by monitor.
   * @param monitor the object lock to be altered.
   * @param policy the new
   * MonitorControl algorithm to be used by monitor.
   * @return the old policy.
   */
  public static synchronized MonitorControl setMonitorControl(Object monitor,
    MonitorControl policy) {
    MonitorControl result = null;

    if (monitor == null) {
      throw new IllegalArgumentException("setMonitorControl monitor " +
        "argument is null");
    }

    if (policy != null) {
      // Waits while the helper thread still owns a request for this same monitor, so the old
      // policy read next is current.
      synchronized (setMonitorControlThread_notifyLock) {
        while (setMonitorControlThread_monitor == monitor) {
          Wait.wait(setMonitorControlThread_notifyLock);
        }
      }
      
      result = getMonitorControl(monitor);

      int cpri;

      if (policy instanceof PriorityInheritance) {
        cpri = 0;
      }
      else if (policy instanceof PriorityCeilingEmulation) {
        cpri = ((PriorityCeilingEmulation)policy).getCeiling();
      }
      else {
        throw unknownPolicy(policy);
      }

      // If the change cannot be made directly, it is handed to a helper thread at minimum
      // priority. The helper is created once, under this class's lock, as a daemon so that
      // it does not keep the VM alive.
      if (!MemoryArea.setMonitorControl(monitor, cpri)) {
        if (setMonitorControlThread == null) {
          setMonitorControlThread = new SetMonitorControlThread();
          setMonitorControlThread.setPriority(Thread.MIN_PRIORITY);
          setMonitorControlThread.setDaemon(true);
          setMonitorControlThread.start();
        }

        synchronized (setMonitorControlThread_notifyLock) {
          // There is one request slot. The caller waits until it is empty, fills it, and returns
          // the old policy without waiting for the change to finish.
          while (setMonitorControlThread_monitor != null) {
            Wait.wait(setMonitorControlThread_notifyLock);
          }
          
          setMonitorControlThread_monitor = monitor;
          setMonitorControlThread_new_ceil_pri = cpri;
          setMonitorControlThread_notifyLock.notify();
        }
      }
    }

    return result;
  }

  private static Object setMonitorControlThread_notifyLock = new Object();

  private static Object setMonitorControlThread_monitor;

  private static int setMonitorControlThread_new_ceil_pri;

  /**
   * A low priority thread that can make calls to
   * MemoryArea.setMonitorControl.
   */
  private static class SetMonitorControlThread extends Thread {
    public void run() {

      while (true) {
        synchronized (setMonitorControlThread_notifyLock) {
          // Sleeps until a caller fills the request slot.
          while (setMonitorControlThread_monitor == null) {
            Wait.wait(setMonitorControlThread_notifyLock);
          }
        }
        
        // Retries until the change succeeds. For inheritance (0), it first briefly enters the
        // monitor itself.
        while (true) {
          if (setMonitorControlThread_new_ceil_pri == 0) {
            synchronized (setMonitorControlThread_monitor) {
              // this thread will generally owe the mutex that has been
              // allocated to a scoped memory, so acquiring this lock
              // will result in setMonitorControl succeeding
            }
          }

          if (MemoryArea.setMonitorControl(setMonitorControlThread_monitor, setMonitorControlThread_new_ceil_pri)) {
             break;
          }
       }
          
        synchronized (setMonitorControlThread_notifyLock) {
          // Frees the slot so a waiting caller can queue the next request.
          setMonitorControlThread_monitor = null;
          setMonitorControlThread_notifyLock.notify();
        }
      }
    }
  }
  
  /**
   * Returns rather than throws, so callers write "throw unknownPolicy(...)". The compiler then
   * treats the branch as ending, which keeps cpri definitely assigned.
   */
  private static IllegalArgumentException unknownPolicy(MonitorControl bad) {
    return new IllegalArgumentException("Unknown mointor control policy: " + bad.getClass());
  }
}
