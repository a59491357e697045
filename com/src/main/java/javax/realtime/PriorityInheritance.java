package javax.realtime;

/**
 * Monitor control policy of priority inheritance: a thread that holds a
 * monitor runs at least at the priority of the highest thread waiting to
 * enter it. The VM records this policy as a ceiling of 0.
 */
public class PriorityInheritance extends MonitorControl {

  /**
   * There is one instance only, see {@link #instance()}.
   */
  private PriorityInheritance() {
  }

  /**
   * Built on first use rather than in a static initializer of this class:
   * MonitorControl's static initializer asks for the policy of a fresh
   * monitor, and when that runs while this class is being initialized, a
   * field set by our own initializer would still be null.
   */
  private static class Singleton {
    static final PriorityInheritance instance_ = new PriorityInheritance();
  }

  /**
   * Return the priority inheritance policy.
   *
   * @return the singleton of this class.
   */
  public static PriorityInheritance instance() {
    // The first call initialises Singleton. Class initialisation runs once, even with concurrent
    // callers, so the instance is built once.
    return Singleton.instance_;
  }
}
