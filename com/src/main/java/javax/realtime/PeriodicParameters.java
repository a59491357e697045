package javax.realtime;

/**
 * PeriodicParameters indicate that a schedulable object is released at
 * regular intervals.
 *
 */
public class PeriodicParameters extends ReleaseParameters implements Cloneable {
  /**
   * The time of the first release.
   */
  private HighResolutionTime start;
  /**
   * Period of release.
   */
  private RelativeTime period;
  
  public PeriodicParameters(HighResolutionTime start, RelativeTime period) {
    // The casts on the null arguments select the six-argument constructor without ambiguity.
    this(start, period, (RelativeTime) null, (RelativeTime) null, (AsyncEventHandler) null, (AsyncEventHandler) null);
  }

  public PeriodicParameters(RelativeTime period) {
    // A null start is accepted, because set() checks for a negative start only when it is
    // non-null.
    this((HighResolutionTime) null, period, (RelativeTime) null, (RelativeTime) null, (AsyncEventHandler) null, (AsyncEventHandler) null);
  }

  public PeriodicParameters(HighResolutionTime start, RelativeTime period,
    RelativeTime cost, RelativeTime deadline,
    AsyncEventHandler overrunHandler,
    AsyncEventHandler missHandler) {
	// Sets with ifFeasible false, so construction never rolls back, and it throws on a bad period.
	super(true);
 	  set(start, period, cost, deadline, overrunHandler, missHandler, false);
  }

  @Override
  boolean set(RelativeTime cost, RelativeTime deadline, 
      AsyncEventHandler overrunHandler, AsyncEventHandler missHandler, boolean ifFeasible) {
    // Keeps the current start and period and changes only cost, deadline and handlers.
    return set(start, period, cost, deadline, overrunHandler, missHandler, ifFeasible);
  }
  
  /**
   * Sets the release parameters. 
   *
   * @return true if parameters are feasible. If ifFeasible is set and the
   * parameters are not feasible, the old values are restored.
   * @throws IllegalArgumentException if start is negative or period is null
   * or not greater than zero.
   */
  boolean set(HighResolutionTime start, RelativeTime period, RelativeTime cost,
    RelativeTime deadline, AsyncEventHandler overrunHandler,
    AsyncEventHandler missHandler, boolean ifFeasible) {
    // Validation runs before the lock, so a bad start or period throws with no field changed.
    if (start != null && start.isNegativeRelativeTime()) {
      throw new IllegalArgumentException("start is negative " + start);
    }
    if (period == null || !period.isGreaterZero()) {
      throw new IllegalArgumentException("period must not be null and must be > zero:" + period);
    }

    cost = costDefault(cost);
    
    // A missing deadline becomes a new RelativeTime built from period. For example, a 10 ms period
    // gives a 10 ms deadline.
    if(deadline == null) {
        deadline = new RelativeTime(period);
    }
    deadline = deadlineDefault(deadline);
    boolean feasible = true;
    synchronized (Schedulables.schedulables_lock) {
      // remember old values
      HighResolutionTime oldStart = this.start;
      RelativeTime oldPeriod = this.period;
      RelativeTime oldCost = this.cost;
      RelativeTime oldDeadline = this.deadline;
      AsyncEventHandler oldOverrunHandler = this.overrunHandler;
      AsyncEventHandler oldMissHandler = this.missHandler;

      // Every schedulable in the analysis is removed first, so that re-adding each one checks it
      // against the new values; only those are added again.
      boolean[] wasIn = new boolean[schedulables().v.size()];
      for (int i = 0; i < schedulables().v.size(); i++) {
        Schedulable s = schedulables().v.elementAt(i);
        wasIn[i] = s.removeFromFeasibility();
      }

      // install new values
      this.start = start;
      this.period = period;
      this.cost = cost;
      this.deadline = deadline;
      this.overrunHandler = overrunHandler;
      this.missHandler = missHandler;
      for (int i = 0; i < schedulables().v.size(); i++) {
        Schedulable s = schedulables().v.elementAt(i);
        if (wasIn[i] && !s.addToFeasibility()) {
          feasible = false;
        }
        // Timers are rebuilt for every schedulable, even when the new values are infeasible.
        createTimers(s);
      }
      // Rolls back through the same path with ifFeasible false, so no second rollback happens. The
      // old period cannot be null here, because the first set() at construction never rolls back.
      if (!feasible && ifFeasible) {
        // reset old values
        set(oldStart, oldPeriod, oldCost, oldDeadline, oldOverrunHandler, oldMissHandler, false);
      }
    }

    return feasible;
  }

  /**
   * Set the parameters if they are feasible.
   */
  public boolean setIfFeasible(RelativeTime period, RelativeTime cost, RelativeTime deadline) {
    // Start time and handlers keep their current values.
    return set(this.start, period, cost, deadline, this.overrunHandler, this.missHandler, true);
  }

  /**
   * Returns start time.
   *
   */
  public HighResolutionTime getStart() {
    return this.start;
  }
  
  /**
   * Sets start time.
   * 
   * @throws IllegalArgumentException if start is negative.
   */
  public void setStart(HighResolutionTime start) {
    set(start, period, cost, deadline, overrunHandler, missHandler, false);
  }

  /**
   * Returns period.
   */
  public RelativeTime getPeriod() {
    return period;
  }

  /**
   * Sets the new period value.
   * 
   * @throws IllegalArgumentException if interval is null or not greater than zero.
   */
  public void setPeriod(RelativeTime period) {
    set(start, period, cost, deadline, overrunHandler, missHandler, false);
  }

  /* 
   * This method is used to create a copy of the object. The start time and
   * period are cloned as well.

   * @return the clone object

   */
  public Object clone() {
    PeriodicParameters result = (PeriodicParameters) super.clone();
    result.start = this.start == null ? null : (HighResolutionTime) this.start.clone();
    // The period is never null, because set() rejects null. The start may be null, so only it is
    // checked.
    result.period = (RelativeTime) this.period.clone();
    return result;
  }

} // - end class
