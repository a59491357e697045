package javax.realtime;

/**
 * Base class of the handlers of asynchronous events. A handler is a schedulable object: each
 * release runs the handler once, on a real-time thread with the handler's scheduling, release and
 * memory parameters, never on the thread that released it. Releases that come while the handler
 * runs are counted and handled one after the other, in the same thread.
 */
public abstract class AsyncBaseEventHandler implements Schedulable
{
  //////////////////////////////////////////////////////////////////////////
  //// Instance Variables 
  //////////////////////////////////////////////////////////////////////////

  /**
   * The handler's parameters, kept as a RealtimeThread keeps its own.
   */
  private final SchedulableObjectParameters parameters_ = new SchedulableObjectParameters(this);

  /**
   * Lock protecting fireCount_ and server_. It is not the handler itself, because handlers such
   * as SigQuitHandler hold their own monitor for the whole of a release, and a release must not
   * make the releasing thread wait for that.
   */
  private final Object releaseLock_ = new Object();

  /**
   * Releases not yet handled.
   */
  private int fireCount_;

  /**
   * The thread that handles the pending releases, or null when none is pending. It ends when it
   * finds no release left, so an idle handler holds no thread.
   */
  private RealtimeThread server_;


  //////////////////////////////////////////////////////////////////////////
  //// Constructors 
  //////////////////////////////////////////////////////////////////////////

  /**
   * Null parameters take the defaults a real-time thread would get; a null area means the area
   * the handler is created in.
   */
  AsyncBaseEventHandler(SchedulingParameters scheduling, ReleaseParameters release,
                        MemoryParameters memory, MemoryArea area,
                        ProcessingGroupParameters group)
  {
    // The area has to be checked before the defaults are filled in, as for a RealtimeThread.
    MemoryArea checkedArea = SchedulableObjectParameters.getAndCheckMemoryArea(this);
    parameters_.setScheduler(SchedulableObjectParameters.getDefaultScheduler(),
                             scheduling, release, memory, group);
    parameters_.originalArea_ = SchedulableObjectParameters.getDefaultAreaIfNull(area, checkedArea);
  }


  //////////////////////////////////////////////////////////////////////////
  //// Releases 
  //////////////////////////////////////////////////////////////////////////

  /**
   * Handles one release. Runs in the handler's thread.
   */
  abstract void handleRelease();

  /**
   * Releases this handler once. Called by AsyncEvent.fire on the firing thread, which only counts
   * the release and, if no thread serves the handler yet, starts one.
   */
  void releaseHandler()
  {
    synchronized (releaseLock_) {
      // The count and server_ change only under releaseLock_, and the server ends only after
      // seeing a count of 0 under it. So a release is either taken by the running server or starts
      // a new one.
      fireCount_++;
      // server_ stays set from before start until its thread finds no release, so a handler has at
      // most one server thread.
      if (server_ == null) {
        // The thread gets the handler's scheduling, memory and processing group parameters and
        // fresh release parameters of its own: it is registered with each parameter object it
        // uses, and the handler's release parameters must not collect one thread per release.
        // It belongs to the real-time utility group, not to whatever group the firing thread is
        // in, and it inherits no daemon flag from the firing thread: a release that was made is
        // handled before the VM ends.
        RealtimeThread server = new RealtimeThread(getSchedulingParameters(), null,
                                                   getMemoryParameters(),
                                                   parameters_.originalArea_,
                                                   getProcessingGroupParameters(),
                                                   new Server(this),
                                                   RealtimeThread.getUtilityThreadGroup());
        server.setDaemon(false);
        server_ = server;
        try {
          // Started with releaseLock_ held; the new thread needs the lock in takeRelease, so it
          // waits until this call has left.
          server.start();
        } catch (RuntimeException | Error e) {
          // A failed start undoes the count and server_, so no release stays counted with no
          // thread to handle it.
          server_ = null;
          fireCount_--;
          throw e;
        }
      }
    }
  }

  /**
   * Takes one pending release. When none is left, the serving thread gives up its place, so the
   * next release starts a new one.
   *
   * @return whether a release was taken.
   */
  private boolean takeRelease()
  {
    synchronized (releaseLock_) {
      if (fireCount_ == 0) {
        // Only the serving thread clears server_; handlePendingReleases run by another thread
        // leaves it in place.
        if (server_ == Thread.currentThread()) {
          server_ = null;
        }
        return false;
      }
      fireCount_--;
      return true;
    }
  }

  /**
   * Handles the pending releases in turn, on the current thread. An exception that escapes a
   * release is reported through the thread's uncaught exception handler and does not stop the
   * following releases.
   */
  final void handlePendingReleases()
  {
    while (takeRelease()) {
      try {
        // Runs without releaseLock_, so further releases can be counted while this one is handled.
        handleRelease();
      } catch (Throwable t) {
        Thread current = Thread.currentThread();
        // Throwable includes Errors, so any failure of one release is reported and the loop goes
        // on.
        current.getUncaughtExceptionHandler().uncaughtException(current, t);
      }
    }
  }

  /**
   * The logic of a handler's thread. A separate class keeps the handler itself from being the
   * Runnable that the thread runs.
   */
  private static final class Server implements Runnable
  {
    /**
     * Held strongly, so the handler stays reachable while its thread runs.
     */
    private final AsyncBaseEventHandler handler_;

    Server(AsyncBaseEventHandler handler)
    {
      handler_ = handler;
    }

    public void run()
    {
      try {
        handler_.handlePendingReleases();
      } finally {
        // The ended thread leaves the memory and processing group parameters it was registered
        // with, which outlive it.
        RealtimeThread thread = RealtimeThread.currentRealtimeThread();
        // In finally, so the parameters are left even when handling ends with an exception.
        thread.setMemoryParameters(null);
        // A thread in no group skips the call.
        if (thread.getProcessingGroupParameters() != null) {
          thread.setProcessingGroupParameters(null);
        }
      }
    }
  }


  //////////////////////////////////////////////////////////////////////////
  //// Schedulable 
  //////////////////////////////////////////////////////////////////////////

  // A change of the parameters reaches the handler's thread with the next release after the
  // handler has gone idle.

  public Scheduler getScheduler()
  {
    return parameters_.scheduler_;
  }

  public SchedulingParameters getSchedulingParameters()
  {
    return parameters_.scheduling_;
  }

  public ReleaseParameters getReleaseParameters()
  {
    return parameters_.release_;
  }

  public MemoryParameters getMemoryParameters()
  {
    return parameters_.memory_;
  }

  public ProcessingGroupParameters getProcessingGroupParameters()
  {
    return parameters_.group_;
  }

  public void setScheduler(Scheduler scheduler)
  {
    // Checked first, so parameters_ changes only after the check has returned.
    RealtimeSystem.getSecurityManager().checkSetScheduler();
    parameters_.setScheduler(scheduler);
  }

  public void setScheduler(Scheduler scheduler, SchedulingParameters scheduling,
                           ReleaseParameters release, MemoryParameters memory,
                           ProcessingGroupParameters group)
  {
    RealtimeSystem.getSecurityManager().checkSetScheduler();
    parameters_.setScheduler(scheduler, scheduling, release, memory, group);
  }

  public void setSchedulingParameters(SchedulingParameters scheduling)
  {
    parameters_.setSchedulingParameters(scheduling);
  }

  public void setReleaseParameters(ReleaseParameters release)
  {
    parameters_.setReleaseParameters(release);
  }

  public void setMemoryParameters(MemoryParameters memory)
  {
    parameters_.setMemoryParameters(memory);
  }

  public void setProcessingGroupParameters(ProcessingGroupParameters group)
  {
    parameters_.setProcessingGroupParameters(group);
  }

  public boolean addToFeasibility()
  {
    return parameters_.addToFeasibility();
  }

  public boolean removeFromFeasibility()
  {
    return parameters_.removeFromFeasibility();
  }

  public boolean addIfFeasible()
  {
    return parameters_.addIfFeasible();
  }

  public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory,
                               ProcessingGroupParameters group)
  {
    // Feasibility and the change are both left to the scheduler.
    return getScheduler().setIfFeasible(this, release, memory, group);
  }

  public boolean setIfFeasible(ReleaseParameters release, ProcessingGroupParameters group)
  {
    // The memory parameters stay the current ones; only release and group are new.
    return getScheduler().setIfFeasible(this, release, getMemoryParameters(), group);
  }

  public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory)
  {
    return getScheduler().setIfFeasible(this, release, memory, getProcessingGroupParameters());
  }

  public boolean setIfFeasible(SchedulingParameters scheduling, ReleaseParameters release,
                               MemoryParameters memory)
  {
    return getScheduler().setIfFeasible(this, scheduling, release, memory,
                                        getProcessingGroupParameters());
  }

  public boolean setIfFeasible(SchedulingParameters scheduling, ReleaseParameters release,
                               MemoryParameters memory, ProcessingGroupParameters group)
  {
    return getScheduler().setIfFeasible(this, scheduling, release, memory, group);
  }

  public boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling)
  {
    // Unlike the other feasible setters, this one goes through parameters_ instead of the
    // scheduler.
    return parameters_.setSchedulingParametersIfFeasible(scheduling);
  }

  public boolean setReleaseParametersIfFeasible(ReleaseParameters release)
  {
    // Each single-parameter variant passes the current values of the parameters it leaves
    // unchanged.
    return getScheduler().setIfFeasible(this, release, getMemoryParameters(),
                                        getProcessingGroupParameters());
  }

  public boolean setMemoryParametersIfFeasible(MemoryParameters memory)
  {
    return getScheduler().setIfFeasible(this, getReleaseParameters(), memory,
                                        getProcessingGroupParameters());
  }

  public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group)
  {
    return getScheduler().setIfFeasible(this, getReleaseParameters(), getMemoryParameters(),
                                        group);
  }
}
