package javax.realtime;

/**
 * A point in time: milliseconds and nanoseconds since the epoch of its clock.
 */
public class AbsoluteTime extends HighResolutionTime {

  /**
   * The epoch of the realtime clock.
   */
  public AbsoluteTime() {
    this(0L, 0, null);
  }

  public AbsoluteTime(long millis, int nanos) {
    this(millis, nanos, null);
  }

  public AbsoluteTime(long millis, int nanos, Clock clock) {
    super(millis, nanos, clock);
  }

  /**
   * A copy of time that is based on clock; a null clock means the realtime clock.
   */
  public AbsoluteTime(AbsoluteTime time, Clock clock) {
    this(time.getMilliseconds(), time.getNanoseconds(), clock);
  }

  /**
   * @return a new time, this + time.
   */
  public AbsoluteTime add(RelativeTime time) {
    return add(time, null);
  }

  /**
   * Puts this + time into dest, which may be this; a null dest gives a new object.
   *
   * @return dest
   */
  public AbsoluteTime add(RelativeTime time, AbsoluteTime dest) {
    return addSigned(time, dest, 1);
  }

  /**
   * Puts this - time into dest, which may be this; a null dest gives a new object.
   *
   * @return dest
   */
  public AbsoluteTime subtract(RelativeTime time, AbsoluteTime dest) {
    return addSigned(time, dest, -1);
  }

  private AbsoluteTime addSigned(RelativeTime time, AbsoluteTime dest, int sign) {
    if (time == null) {
      throw new IllegalArgumentException("time must not be null");
    }
    // time is read before dest is written, and dest may be this
    long ms = time.getMilliseconds();
    int ns = time.getNanoseconds();
    if (dest == null) {
      // A new result keeps the clock of this, not the clock of time.
      dest = new AbsoluteTime(this, clock_);
    } else if (dest != this) {
      // dest first takes the value of this; the offset is then added to it in place.
      dest.set(this);
    }
    dest.addNormalized(ms, ns, sign);
    return dest;
  }

  /**
   * @return a new relative time, this - time.
   */
  public RelativeTime subtract(AbsoluteTime time) {
    if (time == null) {
      throw new IllegalArgumentException("time must not be null");
    }
    RelativeTime result = new RelativeTime(millis_, nanos_, clock_);
    result.addNormalized(time.getMilliseconds(), time.getNanoseconds(), -1);
    return result;
  }

  /**
   * Not RTSJ: adds whole periods to this until this lies after time. Used for the phase of
   * periodic releases: start 5, period 10 and time 27 gives 35. A time that is already after
   * time stays as it is.
   *
   * @throws IllegalArgumentException if period is not greater than zero.
   * @throws ArithmeticException if the span does not fit in a long of nanoseconds.
   */
  void addPeriodsUntilAfter(RelativeTime period, AbsoluteTime time) {
    if (period == null || !period.isGreaterZero()) {
      throw new IllegalArgumentException("period must be > 0: " + period);
    }
    // A time equal to time is not after it and moves on by one period: start 5, period 10, time 5
    // gives 15.
    if (compareTo(time) > 0) {
      return;
    }
    long span = time.subtract(this).toNanos();
    long periodNanos = period.toNanos();
    // The +1 puts the result strictly after time: span 22, period 10 gives 3 periods, and 5 + 30 =
    // 35. A span of 20 also gives 3.
    long periods = span / periodNanos + 1;
    // multiplyExact throws ArithmeticException instead of wrapping when periods times periodNanos
    // overflows.
    setNormalized(millis_, nanos_ + Math.multiplyExact(periods, periodNanos));
  }
}
