package javax.realtime;

/**
 * A time value of milliseconds and nanoseconds, measured against a clock. The parts are kept
 * normalised: the nanoseconds lie in 0..999999 for a time of zero or more and in -999999..0 for a
 * negative time, so both parts always have the same sign. LowLevelRTSJ.wait rejects any other
 * nanosecond part.
 */
public abstract class HighResolutionTime implements Comparable<HighResolutionTime>, Cloneable {

  static final int NANOS_PER_MILLI = 1000000;

  long millis_;

  int nanos_;

  Clock clock_;

  HighResolutionTime(long millis, int nanos, Clock clock) {
    // A null clock means the realtime clock, so clock_ is never null.
    clock_ = clock == null ? Clock.getRealtimeClock() : clock;
    setNormalized(millis, nanos);
  }

  /**
   * Stores millis and nanos in normalised form. For example (5, 1500000) becomes (6, 500000) and
   * (1, -1) becomes (0, 999999). A sum that leaves the range of milliseconds stays at the largest
   * or smallest time, which callers read as "never" or "always".
   */
  final void setNormalized(long millis, long nanos) {
    // Division truncates toward zero, so carry and nanos keep the sign of the input. For (5,
    // 1500000), carry is 1 and nanos is 500000.
    long carry = nanos / NANOS_PER_MILLI;
    nanos = nanos % NANOS_PER_MILLI;
    long ms = millis + carry;
    if (((millis ^ ms) & (carry ^ ms)) < 0) {
      // overflow: carry and millis had the same sign and the sum has the other one
      ms = millis < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
      // The saturated nanos take the sign of millis, so both parts still share one sign.
      nanos = millis < 0 ? -(NANOS_PER_MILLI - 1) : NANOS_PER_MILLI - 1;
    } else if (ms > 0 && nanos < 0) {
      ms--;
      nanos += NANOS_PER_MILLI;
    } else if (ms < 0 && nanos > 0) {
      ms++;
      nanos -= NANOS_PER_MILLI;
    }
    millis_ = ms;
    nanos_ = (int) nanos;
  }

  /**
   * Sets this to this + sign * (millis, nanos) with saturation at the ends of the range.
   */
  final void addNormalized(long millis, int nanos, int sign) {
    long ms = millis_;
    long m = sign * millis;
    long sum = ms + m;
    if (((ms ^ sum) & (m ^ sum)) < 0) {
      millis_ = ms < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
      nanos_ = ms < 0 ? -(NANOS_PER_MILLI - 1) : NANOS_PER_MILLI - 1;
      return;
    }
    // The nanosecond sum lies within ±1999998. setNormalized carries it into milliseconds.
    setNormalized(sum, (long) nanos_ + (long) sign * nanos);
  }

  public long getMilliseconds() {
    return millis_;
  }

  public int getNanoseconds() {
    return nanos_;
  }

  public Clock getClock() {
    return clock_;
  }

  /**
   * Not part of the public API: RealtimeThread.sleep swaps the clock of the time it is given for
   * the duration of the wait.
   */
  void setClock(Clock clock) {
    clock_ = clock == null ? Clock.getRealtimeClock() : clock;
  }

  /**
   * Copies value and clock of time into this.
   *
   * @throws IllegalArgumentException if time is null.
   * @throws ClassCastException if time is not of the same kind as this.
   */
  public void set(HighResolutionTime time) {
    if (time == null) {
      throw new IllegalArgumentException("time must not be null");
    }
    if (!sameKind(time)) {
      throw new ClassCastException("cannot set " + getClass().getName() + " from "
                                   + time.getClass().getName());
    }
    // The source is already normalised, so its fields are copied without renormalising.
    millis_ = time.millis_;
    nanos_ = time.nanos_;
    clock_ = time.clock_;
  }

  public void set(long millis, int nanos) {
    setNormalized(millis, nanos);
  }

  /**
   * Absolute and relative times are never mixed, neither in set nor in compareTo.
   */
  private boolean sameKind(HighResolutionTime time) {
    return (this instanceof AbsoluteTime) == (time instanceof AbsoluteTime);
  }

  /**
   * Orders times by value; the clocks are not compared.
   *
   * @throws ClassCastException if an absolute time is compared with a relative one.
   */
  public int compareTo(HighResolutionTime time) {
    if (!sameKind(time)) {
      throw new ClassCastException("cannot compare " + getClass().getName() + " with "
                                   + time.getClass().getName());
    }
    if (millis_ != time.millis_) {
      return millis_ < time.millis_ ? -1 : 1;
    }
    // Only reached when the milliseconds are equal. Since both parts share a sign, the nanos then
    // decide the order.
    return nanos_ < time.nanos_ ? -1 : (nanos_ == time.nanos_ ? 0 : 1);
  }

  public boolean equals(Object obj) {
    // Unlike compareTo, this also requires the same clock, so compareTo returning 0 does not imply
    // equals.
    return obj instanceof HighResolutionTime && sameKind((HighResolutionTime) obj)
      && ((HighResolutionTime) obj).millis_ == millis_
      && ((HighResolutionTime) obj).nanos_ == nanos_
      && ((HighResolutionTime) obj).clock_ == clock_;
  }

  public int hashCode() {
    // The clock is left out. That stays consistent with equals, because equal times always have
    // equal millis and nanos.
    return (int) (millis_ ^ (millis_ >>> 32)) * 31 + nanos_;
  }

  /**
   * Not RTSJ: true only for a RelativeTime below zero.
   */
  boolean isNegativeRelativeTime() {
    return false;
  }

  /**
   * The time in nanoseconds; ArithmeticException if it does not fit in a long (292 years).
   */
  final long toNanos() {
    // Example: 1 ms and 5 ns give 1000005.
    return Math.addExact(Math.multiplyExact(millis_, (long) NANOS_PER_MILLI), nanos_);
  }

  /**
   * A copy with the same value and clock.
   */
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // cannot happen, this implements Cloneable
      throw new InternalError(e);
    }
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append('(').append(millis_).append(" ms, ").append(nanos_).append(" ns)");
    return buffer.toString();
  }
}
