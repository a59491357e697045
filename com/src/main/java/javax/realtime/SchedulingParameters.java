package javax.realtime;

/**
 * Parameters that tell the scheduler how urgent a schedulable is. Their meaning depends on the
 * scheduler; the PriorityScheduler reads PriorityParameters.
 */
public abstract class SchedulingParameters implements Cloneable {

  protected SchedulingParameters() {
  }

  public Object clone() {
    try {
      // Object.clone gives a shallow copy of the runtime subclass, so fields in subclasses are
      // copied too.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // cannot happen, this implements Cloneable
      throw new InternalError(e);
    }
  }
}
