/*
 * Constructors without a clock argument supply the realtime clock; all four forward time, clock
 * and handler unchanged to the matching Timer constructor.
 */
package javax.realtime;

/**
 * A one shot timer.
 */
public class OneShotTimer extends Timer {

  public OneShotTimer(HighResolutionTime time, AsyncBaseEventHandler handler) {
    super(time, Clock.getRealtimeClock(), handler);
  }

  /**
   * Overloads differ only in handler type, picking Timer's AsyncEventHandler variant.
   */
  public OneShotTimer(HighResolutionTime time, AsyncEventHandler handler) {
    super(time, Clock.getRealtimeClock(), handler);
  }

  public OneShotTimer(HighResolutionTime time, Clock clock, AsyncBaseEventHandler handler) {
    super(time, clock, handler);
  }

  public OneShotTimer(HighResolutionTime time, Clock clock, AsyncEventHandler handler) {
    super(time, clock, handler);
  }

}
