package javax.realtime;

/**
 * A duration of milliseconds and nanoseconds.
 */
public class RelativeTime extends HighResolutionTime {

  /**
   * Zero.
   */
  public RelativeTime() {
    // A null clock, as in the two-argument form.
    this(0L, 0, null);
  }

  /**
   * The parts may be given in any combination of signs; they are normalised, so
   * (1, -1) is kept as (0, 999999).
   */
  public RelativeTime(long millis, int nanos) {
    this(millis, nanos, null);
  }

  public RelativeTime(long millis, int nanos, Clock clock) {
    super(millis, nanos, clock);
  }

  /**
   * A copy of time, with its clock.
   */
  public RelativeTime(RelativeTime time) {
    this(time.getMilliseconds(), time.getNanoseconds(), time.getClock());
  }

  /**
   * Not RTSJ: strictly greater than zero.
   */
  boolean isGreaterZero() {
    return millis_ > 0 || (millis_ == 0 && nanos_ > 0);
  }

  boolean isNegativeRelativeTime() {
    // Only the nanos are checked when millis is zero; this relies on the parts being kept
    // normalised by the constructor.
    return millis_ < 0 || (millis_ == 0 && nanos_ < 0);
  }
}
