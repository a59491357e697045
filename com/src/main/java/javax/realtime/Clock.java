package javax.realtime;

import java.time.Instant;

/**
 * A clock gives the current time as an AbsoluteTime. The realtime clock counts from the epoch
 * (1970-01-01 00:00 UTC) and reads the machine's clock.
 */
public abstract class Clock {

  /**
   * One instance, made when the class is initialised. HighResolutionTime.equals compares clocks by
   * identity, so every realtime time has to share this object.
   */
  private static final Clock _realtimeClock_ = new RealtimeClock();

  protected Clock() {
  }

  /**
   * The realtime clock, one object for the whole system.
   */
  public static Clock getRealtimeClock() {
    return _realtimeClock_;
  }

  /**
   * @return the current time, in a new object.
   */
  public abstract AbsoluteTime getTime();

  /**
   * Writes the current time into dest; a null dest gives a new object.
   *
   * @return dest
   */
  public abstract AbsoluteTime getTime(AbsoluteTime dest);

  /**
   * The time of this clock's epoch, measured against the realtime clock's epoch.
   *
   * @throws UnsupportedOperationException if the clock has no concept of date.
   */
  public abstract RelativeTime getEpochOffset();

  /**
   * The realtime clock: the machine's calendar clock, which counts from the epoch.
   */
  private static final class RealtimeClock extends Clock {

    public AbsoluteTime getTime() {
      return getTime(null);
    }

    public AbsoluteTime getTime(AbsoluteTime dest) {
      Instant now = Instant.now();
      // Instant's nanos are split into whole milliseconds and a remainder. For epochSecond 2 and
      // nano 3500000 this gives millis 2003 and nanos 500000.
      long millis = now.getEpochSecond() * 1000L + now.getNano() / HighResolutionTime.NANOS_PER_MILLI;
      int nanos = now.getNano() % HighResolutionTime.NANOS_PER_MILLI;
      if (dest == null) {
        return new AbsoluteTime(millis, nanos, this);
      }
      // The clock of dest is replaced too, not only its value.
      dest.setClock(this);
      dest.setNormalized(millis, nanos);
      return dest;
    }

    /**
     * The epoch of this clock is the epoch itself.
     */
    public RelativeTime getEpochOffset() {
      return new RelativeTime(0L, 0, this);
    }

    public String toString() {
      return "RealtimeClock";
    }
  }
}
