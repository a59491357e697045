package javax.realtime;

/**
 * A handler of asynchronous events. Each time an event the handler is attached to fires, the
 * handler is released and handleAsyncEvent() runs once, in a real-time thread with the handler's
 * parameters. The handling code is either a logic given at construction or an override of
 * handleAsyncEvent().
 */
public class AsyncEventHandler extends AsyncBaseEventHandler
{
  /**
   * The logic run by handleAsyncEvent(), or null.
   */
  private final Runnable logic_;

  /**
   * Creates a handler with default parameters and no logic; a subclass overrides
   * handleAsyncEvent().
   */
  public AsyncEventHandler()
  {
    // All nulls take the defaults. With no logic, a release does nothing unless a subclass
    // overrides handleAsyncEvent().
    this(null, null, null, null, null, null);
  }

  /**
   * Creates a handler with default parameters that runs the given logic.
   */
  public AsyncEventHandler(Runnable logic)
  {
    this(null, null, null, null, null, logic);
  }

  /**
   * Creates a handler. Null parameters take the defaults a real-time thread would get; a null area
   * means the area the handler is created in.
   *
   * @param logic the code handleAsyncEvent() runs, or null.
   */
  public AsyncEventHandler(SchedulingParameters scheduling, ReleaseParameters release,
                           MemoryParameters memory, MemoryArea area,
                           ProcessingGroupParameters group, Runnable logic)
  {
    super(scheduling, release, memory, area, group);
    logic_ = logic;
  }

  /**
   * The code run once per release. Runs the logic given at construction, if any; subclasses
   * override it to handle the event themselves.
   */
  public void handleAsyncEvent()
  {
    // Without logic and without an override, the release is consumed with no effect.
    if (logic_ != null) {
      logic_.run();
    }
  }

  /**
   * Used by the asynchronous event mechanism: handles the pending releases one after the other,
   * calling handleAsyncEvent() once for each.
   */
  public final void run()
  {
    // Final, so a subclass cannot bypass the once-per-release loop; it overrides
    // handleAsyncEvent() instead.
    handlePendingReleases();
  }

  /**
   * Called once for each pending release, as run() describes.
   */
  final void handleRelease()
  {
    handleAsyncEvent();
  }
}
