package javax.realtime;

/**
 * An asynchronous event. Firing the event releases every handler attached to it once; each
 * handler then runs on its own thread, never on the thread that fired.
 */
public class AsyncEvent
{
  //////////////////////////////////////////////////////////////////////////
  //// Instance Variables 
  //////////////////////////////////////////////////////////////////////////

  private static final AsyncBaseEventHandler[] _noHandlers_ = new AsyncBaseEventHandler[0];

  /**
   * The attached handlers. The array is never changed in place: attaching or detaching installs a
   * new one, so fire can release a consistent set without holding the lock.
   */
  private AsyncBaseEventHandler[] handlers_ = _noHandlers_;

  /**
   * Lock protecting handlers_.
   */
  private final Object handlersLock_ = new Object();


  //////////////////////////////////////////////////////////////////////////
  //// Constructors 
  //////////////////////////////////////////////////////////////////////////

  /**
   * Creates an event with no handler attached.
   */
  public AsyncEvent()
  {
  }


  //////////////////////////////////////////////////////////////////////////
  //// Handlers 
  //////////////////////////////////////////////////////////////////////////

  /**
   * Attaches a handler to this event. A handler that is already attached is not attached twice,
   * so one fire releases it once.
   *
   * @param handler the handler to attach; <code>null</code> is ignored.
   */
  public void addHandler(AsyncBaseEventHandler handler)
  {
    // A null entry would make fire throw NullPointerException at releaseHandler, so it is dropped
    // here, before the lock is taken.
    if (handler == null) {
      return;
    }
    synchronized (handlersLock_) {
      AsyncBaseEventHandler[] old = handlers_;
      if (indexOf(old, handler) < 0) {
        // A fresh array rather than a change in place, so a fire that has already read handlers_
        // keeps releasing its old, unchanged set.
        AsyncBaseEventHandler[] added = new AsyncBaseEventHandler[old.length + 1];
        System.arraycopy(old, 0, added, 0, old.length);
        added[old.length] = handler;
        handlers_ = added;
      }
    }
  }

  /**
   * Detaches a handler from this event. A handler that is not attached is ignored. A release
   * that the handler already got is still handled.
   *
   * @param handler the handler to detach; <code>null</code> is ignored.
   */
  public void removeHandler(AsyncBaseEventHandler handler)
  {
    synchronized (handlersLock_) {
      AsyncBaseEventHandler[] old = handlers_;
      int index = indexOf(old, handler);
      if (handler != null && index >= 0) {
        // An empty result reuses the shared empty array. For [a, b, c] without b (index 1): a is
        // copied first, then the 3 - 1 - 1 = 1 element c lands at index 1.
        AsyncBaseEventHandler[] removed = (old.length == 1) ? _noHandlers_
                                          : new AsyncBaseEventHandler[old.length - 1];
        System.arraycopy(old, 0, removed, 0, index);
        System.arraycopy(old, index + 1, removed, index, old.length - index - 1);
        handlers_ = removed;
      }
    }
  }

  /**
   * Replaces all attached handlers by the given one.
   *
   * @param handler the only handler of this event from now on; <code>null</code> detaches all
   * handlers.
   */
  public void setHandler(AsyncBaseEventHandler handler)
  {
    synchronized (handlersLock_) {
      handlers_ = (handler == null) ? _noHandlers_ : new AsyncBaseEventHandler[] { handler };
    }
  }

  private static int indexOf(AsyncBaseEventHandler[] handlers, AsyncBaseEventHandler handler)
  {
    for (int i = 0; i < handlers.length; i++) {
      // Identity, not equals: two distinct handlers that are equal are both attached and both
      // released.
      if (handlers[i] == handler) {
        return i;
      }
    }
    return -1;
  }


  //////////////////////////////////////////////////////////////////////////
  //// Firing 
  //////////////////////////////////////////////////////////////////////////

  /**
   * Fires this event: every handler attached at this moment is released once. The call does not
   * wait for any handler to run.
   */
  public void fire()
  {
    AsyncBaseEventHandler[] handlers;
    // The lock is held only to read the reference. Releases run outside it, so attaching and
    // detaching never wait on them.
    synchronized (handlersLock_) {
      handlers = handlers_;
    }
    // A handler detached after the snapshot is still released by this fire.
    for (int i = 0; i < handlers.length; i++) {
      handlers[i].releaseHandler();
    }
  }
}
