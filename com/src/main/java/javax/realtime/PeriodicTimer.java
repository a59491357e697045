package javax.realtime;

/**
 * A timer that fires at its start time and then once every interval until it is stopped. With a
 * zero interval it fires once, like a one shot timer.
 */
public class PeriodicTimer extends Timer {

  /**
   * Time between two firings, never negative.
   */
  private final RelativeTime interval_;

  /**
   * The forms without a clock use the realtime clock. An AsyncEventHandler argument selects the
   * more specific overload. A null interval means zero.
   */
  public PeriodicTimer(HighResolutionTime start, RelativeTime interval,
                       AsyncBaseEventHandler handler) {
    this(start, interval, Clock.getRealtimeClock(), handler);
  }

  public PeriodicTimer(HighResolutionTime start, RelativeTime interval,
                       AsyncEventHandler handler) {
    this(start, interval, Clock.getRealtimeClock(), handler);
  }

  public PeriodicTimer(HighResolutionTime start, RelativeTime interval, Clock clock,
                       AsyncEventHandler handler) {
    // The cast picks the constructor below. Without it, this call would name this constructor
    // itself.
    this(start, interval, clock, (AsyncBaseEventHandler) handler);
  }

  public PeriodicTimer(HighResolutionTime start, RelativeTime interval, Clock clock,
                       AsyncBaseEventHandler handler) {
    super(start, clock, handler);
    if (interval == null) {
      // A zero interval, so the timer fires only once.
      interval_ = new RelativeTime();
    } else if (interval.isNegativeRelativeTime()) {
      throw new IllegalArgumentException("interval must not be negative: " + interval);
    } else {
      // A copy, so a later change of the caller's object does not move the timer's period.
      interval_ = new RelativeTime(interval);
    }
  }

  /**
   * Returns the time between two firings.
   */
  public RelativeTime getInterval() {
    return interval_;
  }

  /**
   * Called by fireIt under the timer lock after a firing with a positive interval: the next
   * firing is one interval after the one that just happened, not after now, so the phase stays
   * fixed. The timer has already been taken out of its queue.
   */
  void checkPeriodic() {
    // Writes the sum back into fireAt. For example, a firing at 100 ms with a 20 ms interval gives
    // a next firing at 120 ms, however late this runs.
    fireAt.add(interval_, fireAt);
    // Puts the timer back in the queue it was taken out of, at the new time.
    waitThread().add(this);
  }
}
