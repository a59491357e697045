package javax.realtime;

/**
 * The scheduling parameters of threads the system runs for itself, such as the timer thread. The
 * priority is the scheduler's highest one; a thread started with these parameters gets a small
 * extra adjustment on top of it (see RealtimeThread.Logic), so it runs before user threads of
 * the same priority.
 */
final class SystemPriority extends PriorityParameters {

  /**
   * This is the only instance, since the constructor is private. Its priority is fixed when the
   * class is initialized.
   */
  static final SystemPriority instance =
    new SystemPriority(PriorityScheduler.instance().getMaxPriority());

  private SystemPriority(int priority) {
    super(priority);
  }

  public String toString() {
    return "SystemPriority: Priority = " + getPriority();
  }
}
