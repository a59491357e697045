package javax.realtime;

/**
 * A priority for the PriorityScheduler. It becomes the Java priority of the threads that use
 * these parameters, so it must lie between the scheduler's minimum and maximum priority.
 */
public class PriorityParameters extends SchedulingParameters {

  private final int priority;

  public PriorityParameters(int priority) {
    // Not range-checked here. PriorityScheduler.checkSchedulingParameters rejects priorities
    // outside its range.
    this.priority = priority;
  }

  public int getPriority() {
    return priority;
  }

  public String toString() {
    return "PriorityParameters: Priority = " + priority;
  }
}
