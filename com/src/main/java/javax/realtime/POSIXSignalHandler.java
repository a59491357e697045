package javax.realtime;

/**
 * Connects POSIX signals to asynchronous event handlers. Each signal has one event; the handlers
 * added for a signal are attached to that event and released whenever the VM reports the signal.
 * The VM reports a signal only after the library has asked for it, which happens when the first
 * handler for that signal is added.
 */
public final class POSIXSignalHandler
{
  /**
   * The usual POSIX numbers for these signals.
   */
  public static final int SIGINT  = 2;
  public static final int SIGQUIT = 3;
  public static final int SIGTERM = 15;

  /**
   * Signal numbers run from 1 to one below this.
   */
  private static final int _numSignals_ = 65;

  /**
   * The event of each signal, created with the first handler for it. Index is the signal number.
   */
  private static final AsyncEvent[] _events_ = new AsyncEvent[_numSignals_];

  private POSIXSignalHandler()
  {
  }

  /**
   * Adds a handler for a signal. It is released each time the VM receives the signal, until it is
   * removed.
   *
   * @exception IllegalArgumentException if signal is not a signal number or handler is null.
   */
  public static void addHandler(int signal, AsyncEventHandler handler)
  {
    if (handler == null) {
      throw new IllegalArgumentException("handler must not be null");
    }
    // The handler is checked first, so a null handler never makes the VM start reporting the
    // signal.
    event(signal, true).addHandler(handler);
  }

  /**
   * Removes a handler for a signal. A handler that was not added is ignored.
   *
   * @exception IllegalArgumentException if signal is not a signal number.
   */
  public static void removeHandler(int signal, AsyncEventHandler handler)
  {
    // create is false, so removing never asks the VM to report a signal. An event stays after its
    // last handler is removed, so the signal stays reported.
    AsyncEvent event = event(signal, false);
    if (event != null) {
      event.removeHandler(handler);
    }
  }

  /**
   * Returns the event of a signal. When create is set and the signal has no event yet, the event
   * is made and the VM is asked to report the signal; the event exists before the VM can report,
   * so no signal finds it missing.
   */
  private static AsyncEvent event(int signal, boolean create)
  {
    // For example, 0 and 65 are rejected and 64 is accepted.
    if (signal <= 0 || signal >= _numSignals_) {
      throw new IllegalArgumentException("not a signal number: " + signal);
    }
    synchronized (_events_) {
      AsyncEvent event = _events_[signal];
      if (event == null && create) {
        event = new AsyncEvent();
        _events_[signal] = event;
        reportSignal(signal);
      }
      return event;
    }
  }

  /**
   * Asks the VM to call signalReceived each time the process receives the given signal, instead
   * of the signal's default action.
   */
  private static native void reportSignal(int signal);

  /**
   * Called by the VM when the process has received a signal it was asked to report; fires the
   * signal's event. Runs on a thread of the VM, which it does not keep: the handlers run in their
   * own threads.
   */
  private static void signalReceived(int signal)
  {
    AsyncEvent event;
    synchronized (_events_) {
      // An out-of-range number is ignored rather than thrown, because the caller is the VM.
      event = (signal > 0 && signal < _numSignals_) ? _events_[signal] : null;
    }
    if (event != null) {
      // Fired outside the lock, so adding or removing handlers is not held up while the event
      // fires.
      event.fire();
    }
  }
}
