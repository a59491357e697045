package javax.realtime;

/**
* This class is used to encapsulate the temporal characteristics of
* sporadic schedulables, including the minimum inter-arrival time and the
* behavior used if the schedulable is released more often than that.
*/
public class SporadicParameters extends AperiodicParameters implements Cloneable {
  public static final String mitViolationExcept = "EXCEPT";
  public static final String mitViolationIgnore = "IGNORE";
  public static final String mitViolationReplace = "REPLACE";
  public static final String mitViolationSave = "SAVE";

  private String mitViolBehavior = mitViolationSave;
  private RelativeTime interarrival;
  public SporadicParameters(RelativeTime interarrival){
    this(interarrival, null, null, null, null);
  }
  
  public SporadicParameters(RelativeTime interarrival,
                            RelativeTime cost,
                            RelativeTime deadline,
                            AsyncEventHandler overrunHandler,
                            AsyncEventHandler missHandler){
    // The interarrival is copied, so changes the caller later makes to its argument do not affect
    // these parameters; a null one is left for set to refuse.
    super(true);
    set(interarrival == null ? null :
        new RelativeTime(interarrival.getMilliseconds(), interarrival.getNanoseconds()),
        cost, deadline, overrunHandler, missHandler, false);
  }

  public boolean setIfFeasible(RelativeTime interarrival, RelativeTime cost,
                               RelativeTime deadline){
    return set(interarrival, cost, deadline, overrunHandler, missHandler, true);
  }

  boolean set(RelativeTime cost, RelativeTime deadline,
              AsyncEventHandler overrunHandler,
              AsyncEventHandler missHandler,
              boolean restoreOnFailure) {
    return set(interarrival, cost, deadline, overrunHandler, missHandler,
               restoreOnFailure);
  }

  /**
   * If restoreOnFailure and not feasible, will set parameters back to
   * the old values.
   */
  boolean set(RelativeTime interarrival, RelativeTime cost, RelativeTime deadline,
              AsyncEventHandler overrunHandler,
              AsyncEventHandler missHandler,
              boolean restoreOnFailure) {
    if (interarrival==null || !interarrival.isGreaterZero()) {
      // A zero or negative minimum interarrival is rejected before any state changes.
      throw new IllegalArgumentException("interarrival must not be null and must be > zero: "+interarrival);
    }
    cost = costDefault(cost);
    deadline = deadlineDefault(deadline);
    boolean feasible = true;
    // Every schedulable in the analysis is removed from it before the values change and then
    // re-added, so the analysis never mixes old and new values.
    synchronized (Schedulables.schedulables_lock ) {
      RelativeTime old_interarrival = this.interarrival;
      RelativeTime old_cost = this.cost;
      RelativeTime old_deadline = this.deadline;
      AsyncEventHandler old_overrunHandler = this.overrunHandler;
      AsyncEventHandler old_missHandler = this.missHandler;
      int i;
      boolean[] wasIn = new boolean[schedulables().v.size()];
      for (i=0; i<schedulables().v.size(); ++i) {
        wasIn[i] = schedulables().v.elementAt(i).removeFromFeasibility();
      }
      this.interarrival = interarrival;
      this.cost = cost;
      this.deadline = deadline;
      this.overrunHandler = overrunHandler;
      this.missHandler = missHandler;
      for (i=0; i<schedulables().v.size(); ++i) {
        Schedulable sched = schedulables().v.elementAt(i);
        if (wasIn[i] && !sched.addToFeasibility()) {
          feasible=false;
        }
        createTimers(sched);
      }
      // The rollback passes false, so restoring cannot recurse again; the false result is still
      // returned.
      if (!feasible && restoreOnFailure) {
        set(old_interarrival, old_cost, old_deadline, old_overrunHandler,
            old_missHandler, false);
      }
    }
    return feasible;
  }

  /**
   * Return the minimum interarrival for the temporal scheduler.
   *
   * @return a reference to minimum interarrival time.
   */
  public RelativeTime getMinimumInterarrival(){
    return interarrival;
  }

  /**
   * Sets the minimum interarrival for the temporal scheduler.
   *
   * @param time the new minimum interarrival time
   */
  public void setMinimumInterarrival(RelativeTime time){
    set(time, cost, deadline, overrunHandler, missHandler, false);
  }

  /**
   * Return the currently defined MIT Violation Behavior. The SporadicParameters
   * returns SAVE as its default.
   *
   * @return a String reference to the current mintViolationBehavior.
   */
  public String getMitViolationBehavior(){
    return mitViolBehavior;
  }

  /**
   * Sets the MIT Violation Behavior to one of the mitViolation constants.
   *
   * @param behavior defines the new behavior
   */
  public void setMitViolationBehavior(String behavior){
    // Strings are compared by identity, so only the constants themselves are accepted, not equal
    // strings.
    if (behavior==mitViolationExcept
        || behavior==mitViolationIgnore
        || behavior==mitViolationReplace
        || behavior==mitViolationSave) {
      mitViolBehavior = behavior;
    }
    else {
      throw new IllegalArgumentException("illegal behavior argument: "+behavior);
    }
  }

  public Object clone() {
    SporadicParameters ret = (SporadicParameters)super.clone();
    // The interarrival is deep-copied so the clone does not share a mutable time; other fields are
    // shared.
    ret.interarrival = (RelativeTime)interarrival.clone();
    return ret;
  }
}
