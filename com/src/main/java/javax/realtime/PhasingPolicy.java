package javax.realtime;

/**
 * What RealtimeThread.start(PhasingPolicy) does with a periodic thread whose absolute start time
 * has already passed. The example for each constant is start 5, period 10 and a start at time 27.
 */
public enum PhasingPolicy {

  /**
   * The first release is the last period boundary that is not after now: 25.
   */
  ADJUST_BACKWARD,

  /**
   * The first release is the first period boundary after now: 35.
   */
  ADJUST_FORWARD,

  /**
   * The first release is now, 27, and the later ones follow from there: 37, 47 and so on.
   */
  ADJUST_IMMEDIATE,

  /**
   * A start in the past is refused with IllegalArgumentException.
   */
  STRICT_PHASING
}
