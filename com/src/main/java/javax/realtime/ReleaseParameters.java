package javax.realtime;

/**
 * The release characteristics of a schedulable: the processing time a release may use (cost),
 * the time after the release by which it must be done (deadline), and the handlers released when
 * a release uses more than its cost (overrun) or ends after its deadline (miss).
 */
public abstract class ReleaseParameters implements Cloneable {

  /**
   * The deadline that stands for "no deadline": the largest relative time.
   */
  static final long NO_DEADLINE_MILLIS = Long.MAX_VALUE;

  RelativeTime cost;

  RelativeTime deadline;

  AsyncEventHandler overrunHandler;

  AsyncEventHandler missHandler;

  /**
   * The schedulables using these parameters. clone() gives the copy its own empty set.
   */
  private Schedulables schedulables_ = new Schedulables();

  /**
   * The fields are filled in by the subclass's set().
   */
  ReleaseParameters(boolean internal) {
  }

  /**
   * Changes cost, deadline and handlers, and re-checks each schedulable using these parameters that
   * is in the feasibility analysis.
   *
   * @return true if the result is feasible. If ifFeasible is set and it is not, the old values
   * are restored.
   */
  abstract boolean set(RelativeTime cost, RelativeTime deadline,
                       AsyncEventHandler overrunHandler, AsyncEventHandler missHandler,
                       boolean ifFeasible);

  /**
   * A null cost is zero, which means the cost is not known: such a release is neither counted
   * in the feasibility analysis nor checked for overruns.
   *
   * @throws IllegalArgumentException if cost is negative.
   */
  RelativeTime costDefault(RelativeTime cost) {
    if (cost == null) {
      // A new object on each call, so no two parameter objects share one zero cost.
      return new RelativeTime();
    }
    // Zero is accepted here: it marks an unknown cost and is never treated as an overrun limit.
    if (cost.isNegativeRelativeTime()) {
      throw new IllegalArgumentException("cost must not be negative: " + cost);
    }
    return cost;
  }

  /**
   * A null deadline means no deadline, kept as the largest relative time.
   *
   * @throws IllegalArgumentException if deadline is not greater than zero.
   */
  RelativeTime deadlineDefault(RelativeTime deadline) {
    if (deadline == null) {
      // Long.MAX_VALUE millis plus 999999 nanos is the largest normalised value. The miss timer is
      // not armed for a deadline whose millis are Long.MAX_VALUE.
      return new RelativeTime(NO_DEADLINE_MILLIS, HighResolutionTime.NANOS_PER_MILLI - 1);
    }
    // Unlike cost, a zero deadline is rejected: only strictly positive values pass.
    if (!deadline.isGreaterZero()) {
      throw new IllegalArgumentException("deadline must be > zero: " + deadline);
    }
    return deadline;
  }

  /**
   * The schedulables that use these parameters.
   */
  Schedulables schedulables() {
    return schedulables_;
  }

  /**
   * Rebuilds the miss and overrun timers of s after the handlers or times changed. Only threads
   * have timers: an event handler's releases run on a thread with release parameters of its own.
   */
  void createTimers(Schedulable s) {
    if (s instanceof RealtimeThread) {
      ((RealtimeThread) s).parameters().createTimers();
    }
  }

  public RelativeTime getCost() {
    return cost;
  }

  public RelativeTime getDeadline() {
    return deadline;
  }

  /**
   * A copy with the same times and handlers, used by no schedulable.
   */
  public Object clone() {
    ReleaseParameters result;
    try {
      result = (ReleaseParameters) super.clone();
    } catch (CloneNotSupportedException e) {
      // cannot happen, this implements Cloneable
      throw new InternalError(e);
    }
    // The times are copied so that a later change to one object's cost or deadline does not reach
    // the other. The handlers stay shared.
    result.cost = cost == null ? null : (RelativeTime) cost.clone();
    result.deadline = deadline == null ? null : (RelativeTime) deadline.clone();
    // super.clone() would share the set, so the copy would appear to be used by the original's
    // schedulables.
    result.schedulables_ = new Schedulables();
    return result;
  }
}
