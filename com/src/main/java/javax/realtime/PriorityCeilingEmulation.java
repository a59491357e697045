package javax.realtime;

import java.util.HashMap;

/**
 * Monitor control policy of priority ceiling emulation: a thread that
 * holds a monitor runs at least at the monitor's ceiling priority. There
 * is one instance per ceiling, so policies can be compared by identity.
 */
public class PriorityCeilingEmulation extends MonitorControl {

  /**
   * The ceiling priority.
   */
  private final int ceiling_;

  /**
   * Use {@link #instance(int)}.
   */
  private PriorityCeilingEmulation(int ceiling) {
    ceiling_ = ceiling;
  }

  /**
   * The instances made so far, by ceiling. Kept in a class of its own for
   * the same reason as PriorityInheritance's singleton: MonitorControl's
   * static initializer may ask for an instance while this class is still
   * being initialized.
   */
  private static class Instances {
    /**
     * Used only inside synchronized blocks on itself, because HashMap does no locking of its own.
     */
    static final HashMap<Integer, PriorityCeilingEmulation> byCeiling_ =
      new HashMap<Integer, PriorityCeilingEmulation>();
  }

  /**
   * Return the priority ceiling emulation policy for the given ceiling.
   *
   * @param ceiling the ceiling priority.
   * @return the instance for ceiling; the same object on every call with
   * the same ceiling.
   * @throws IllegalArgumentException if ceiling is outside the range of
   * priorities of the priority scheduler.
   */
  public static PriorityCeilingEmulation instance(int ceiling) {
    PriorityScheduler scheduler = PriorityScheduler.instance();
    // The range is checked before the lock, so an invalid ceiling never adds an entry. The map
    // holds at most one entry for each priority in the range.
    if (ceiling < scheduler.getMinPriority() || ceiling > scheduler.getMaxPriority()) {
      throw new IllegalArgumentException("ceiling " + ceiling + " is outside the priority range "
                                         + scheduler.getMinPriority() + ".."
                                         + scheduler.getMaxPriority());
    }
    synchronized (Instances.byCeiling_) {
      // The int key is boxed, so lookup goes by value and not by identity.
      PriorityCeilingEmulation result = Instances.byCeiling_.get(ceiling);
      if (result == null) {
        result = new PriorityCeilingEmulation(ceiling);
        Instances.byCeiling_.put(ceiling, result);
      }
      return result;
    }
  }

  /**
   * Return the ceiling priority of this policy.
   */
  public int getCeiling() {
    return ceiling_;
  }
}
