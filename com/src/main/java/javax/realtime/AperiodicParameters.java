package javax.realtime;

/**
 * Release parameters of a schedulable that is released at unknown times, for example by
 * RealtimeThread.release(). Its deadline is measured from each release.
 */
public class AperiodicParameters extends ReleaseParameters implements Cloneable {

  /**
   * A null cost is zero (unknown), a null deadline means no deadline.
   *
   * @throws IllegalArgumentException if cost is negative or deadline not greater than zero.
   */
  public AperiodicParameters(RelativeTime cost, RelativeTime deadline,
                             AsyncEventHandler overrunHandler,
                             AsyncEventHandler missHandler) {
    // false: the values are installed even if the analysis then fails.
    super(true);
    set(cost, deadline, overrunHandler, missHandler, false);
  }

  /**
   * For subclasses, whose own set() fills in the fields.
   */
  AperiodicParameters(boolean internal) {
    super(internal);
  }

  /**
   * The schedulables in the feasibility analysis are taken out of it, the new values installed and
   * those schedulables added again, so the analysis never mixes old and new values.
   */
  boolean set(RelativeTime cost, RelativeTime deadline,
              AsyncEventHandler overrunHandler, AsyncEventHandler missHandler,
              boolean ifFeasible) {
    cost = costDefault(cost);
    deadline = deadlineDefault(deadline);
    boolean feasible = true;
    synchronized (Schedulables.schedulables_lock) {
      RelativeTime oldCost = this.cost;
      RelativeTime oldDeadline = this.deadline;
      AsyncEventHandler oldOverrunHandler = this.overrunHandler;
      AsyncEventHandler oldMissHandler = this.missHandler;
      // Remembers which schedulables were in the analysis, so only those are added again after the
      // change.
      boolean[] wasIn = new boolean[schedulables().v.size()];
      for (int i = 0; i < schedulables().v.size(); i++) {
        wasIn[i] = schedulables().v.elementAt(i).removeFromFeasibility();
      }
      this.cost = cost;
      this.deadline = deadline;
      this.overrunHandler = overrunHandler;
      this.missHandler = missHandler;
      for (int i = 0; i < schedulables().v.size(); i++) {
        Schedulable s = schedulables().v.elementAt(i);
        // All are still re-added after one fails, so none is left out of the analysis; feasible
        // only records the failure.
        if (wasIn[i] && !s.addToFeasibility()) {
          feasible = false;
        }
        // Timers are made for every schedulable, whether or not it was in the analysis.
        createTimers(s);
      }
      // The roll-back passes false, so it cannot roll back again; the result stays false.
      if (!feasible && ifFeasible) {
        set(oldCost, oldDeadline, oldOverrunHandler, oldMissHandler, false);
      }
    }
    return feasible;
  }
}
