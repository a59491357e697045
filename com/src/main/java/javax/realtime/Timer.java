package javax.realtime;

import com.norrerel.jamaica.lang.Wait;

/**
 * This class represents timers. Each timer fires at some point in time.
 */
public abstract class Timer extends AsyncEvent
{
  //////////////////////////////////////////////////////////////////////////
  //// Instance Variables 
  //////////////////////////////////////////////////////////////////////////
  private static Object init_lock = new Object();

  /**
   * The next target time at which this timer fires.
   * Relative times are converted to absolute times in order
   * to be inserted into the Timer's queue.
   */
  AbsoluteTime fireAt = new AbsoluteTime();

  /**
   * Whether the timer fired or skipped in the current activation.
   */
  boolean fired_or_skipped_in_current_activation;

  /**
   * Time when timer was last started or rescheduled.
   */
  AbsoluteTime startTime = new AbsoluteTime();

  /**
   * The AbsoluteTime or RelativeTime the timer was last
   * created/rescheduled with, depending on
   * last_rescheduled_with_AbsoluteTime.
   */
  AbsoluteTime nextTargetTime;
  RelativeTime nextDurationTime;

  /**
   * Whether the timer is enabled
   */
  boolean isEnabled;

  /**
   * Whether the timer is running (i.e. started and not stopped)
   */
  boolean isActive;

  /**
   * Whether the timer has been destroyed
   */
  boolean isDestroyed;

  /**
   * Absolute or relative firing behaviour?
   * true: absolute
   */
  boolean isAbsolute;

  /**
   * Whether the timer was last started or rescheduled with an AbsoluteTime.
   */
  boolean last_rescheduled_with_AbsoluteTime;

  /**
   * The clock the timer is attached to
   */
  Clock clock_;

  /**
   * Lock protecting the state of this timer.
   */
  Object lock;

  static WaitThread staticWaitThread = null;

  private WaitThread waitThread = null;

  WaitThread added;
  Timer              next;
  Timer              prev;
  final boolean      isPeriodic;

  WaitThread waitThread()
  {
    return waitThread;
  }

  RelativeTime period()
  {
    return ((PeriodicTimer)this).getInterval();
  }


  //////////////////////////////////////////////////////////////////////////
  //// Constructors 
  //////////////////////////////////////////////////////////////////////////

  /**
   * Initializes a new <code>Timer</code> instance.
   *
   * @param fireTime If this timer has been constructed with an
   * <code>AbsoluteTime</code> object, the timer will hold this time as
   * target time as long as the timer has not been rescheduled.
   * If this timer has been constructed with a <code>RelativeTime</code>
   * object, the timer will calculate the target time relative to the time
   * <code>start()</code> was called.
   * @param clock The clock associated with this timer.
   * @param handler The handling code to run (this argument becomes
   * the timer's handler via a call to setHandler()).
   */
  protected Timer(HighResolutionTime fireTime, Clock clock,
                  AsyncBaseEventHandler handler)
  {
    // Timers in heap or immortal memory share one daemon thread. A timer in scoped memory gets its
    // own thread, which destroy stops.
    MemoryArea current = MemoryArea.getMemoryArea(this);
    if((current == HeapMemory.instance())  ||
       (current == ImmortalMemory.instance())){
      // The lock makes sure that concurrent constructors create only one shared thread.
      synchronized (init_lock){
        if(staticWaitThread == null){
          staticWaitThread = new WaitThread();
        }
      }
      waitThread = staticWaitThread;
    } else {
      waitThread = new WaitThread();
    }

    // The timer's lock is its wait thread, so every timer on the shared thread locks the same
    // object as the queue.
    lock = waitThread;
    next = prev = null;
    added = null;
    isPeriodic = (this instanceof PeriodicTimer);

    if( clock == null ){
      clock = Clock.getRealtimeClock();
    }
    // A null fire time means zero relative time, so the timer fires as soon as it is started.
    if( fireTime == null ){
      fireTime = new RelativeTime();
    } else if( fireTime.isNegativeRelativeTime() ){
      throw new IllegalArgumentException("time argument must not be a " +
                                         "negative RelativeTime: " + fireTime);
    }
    clock_    = clock;
    isEnabled = true;
    isActive  = false;
    isDestroyed = false;
    isAbsolute = fireTime instanceof AbsoluteTime;
    if( isAbsolute ){
      nextTargetTime = (AbsoluteTime)fireTime;
      last_rescheduled_with_AbsoluteTime = true;
    } else if( fireTime instanceof RelativeTime ){
      nextDurationTime = (RelativeTime)fireTime;
      last_rescheduled_with_AbsoluteTime = false;
    } else {
      throw new InternalError("time must be AbsoluteTime or RelativeTime");
    }
    setHandler(handler);
  }

  public boolean isRunning ()
  {
    synchronized(lock){
      if(isDestroyed){
        throw new IllegalStateException("Timer is already destroyed");
      }
      return (isActive && isEnabled);
    }
  }

  /**
   * Starts the timer.
   *
   * @exception <code>IllegalStateException</code> The timer is already
   * active or has been destroyed.
   */
  public void start()
  {
    start(false);
  }

  /**
   * Starts the timer, optionally in the 'disabled' state.
   *
   * @exception <code>IllegalStateException</code> The timer is already
   * active or has been destroyed.
   */
  public void start (boolean startDisabled)
  {
    synchronized(lock){
      if(isDestroyed){
        throw new IllegalStateException("Timer is already destroyed");
      }
      if(isActive){
        throw new IllegalStateException("Timer is already active");
      }

      // If the timer is still queued, take it out first.
      if( added == waitThread() ){
        waitThread().remove(this);
      }

      // Calculate fire time to queue the timer with this thread
      clock_.getTime(startTime);
      if( last_rescheduled_with_AbsoluteTime ){
        // An absolute target already in the past fires at once, at the start time, rather than at
        // the past time.
        fireAt.set(nextTargetTime.compareTo(startTime) < 0 ?
                   startTime : nextTargetTime);
        isAbsolute = true;
      } else {
        fireAt.set(startTime);
        // A relative time is measured from the moment of start. Example: started at t=100 ms with
        // 50 ms, the timer fires at 150 ms.
        fireAt.add(nextDurationTime, fireAt);
        isAbsolute = false;
      }

      isActive  = true;
      isEnabled = !startDisabled;
      fired_or_skipped_in_current_activation = false;
      waitThread().add(this);
    }
  }

  /**
   * Stops the timer.
   *
   * @return whether the timer was active.
   *
   * @exception <code>IllegalStateException</code> The timer has been destroyed.
   */
  public boolean stop()
  {
    synchronized(lock){
      boolean wasActive = false;
      if(isDestroyed){
        throw new IllegalStateException("Timer is already destroyed");
      }
      if(isActive){
        isActive = false;
        isEnabled = false;
        wasActive = true;
        // If not in queue leave added as NULL
        if( added != null ){
          added.remove(this);
        }
      }
      return wasActive;
    }
  }

  /**
   * Creates a new instance of AperiodicParameters that can be used as
   * parameter object to setReleaseParameters. Each call to this
   * method creates a new AperiodicParameters instance.
   *
   * @return The created AperiodicParameters object.
   *
   * @exception IllegalStateException If the Timer is destroyed.
   */
  public ReleaseParameters createReleaseParameters()
  {
    synchronized(lock){
      if (isDestroyed){
        throw new IllegalStateException("Timer is already destroyed");
      }
      return new AperiodicParameters(null, null, null, null);
    }
  }

  /**
   * Enables this timer. Method has no effect if timer is not active.
   */
  public void enable()
  {
    synchronized(lock){
      if (isDestroyed){
        throw new IllegalStateException("Timer is already destroyed");
      }
      if( isActive && ! isEnabled ){
        isEnabled = true;
      }
    }
  }

  /**
   * Disables this timer. Method has no effect if timer is not active.
   */
  public void disable()
  {
    synchronized(lock){
      if(isDestroyed){
        throw new IllegalStateException("Timer is already destroyed");
      }
      if( isActive && isEnabled ){
        isEnabled = false;
      }
    }
  }


  /**
   * Destroys this timer. Later attempts to use this <code>Timer</code>
   * raise an <code>IllegalStateException</code>.<br/>
   *
   * {@inheritDoc}
   */
  public void destroy()
  {
    synchronized(lock){
      if(isDestroyed){
        throw new IllegalStateException("Timer is already destroyed");
      }
      isDestroyed = true;
      isActive    = false;
      isEnabled   = false;
    }
    // The shared thread serves other timers and is never stopped; a private thread is stopped and
    // joined.
    if(waitThread != staticWaitThread) {
      waitThread.stopThread();
      Wait.join(waitThread);
    }
  }

  /**
   * Fires this <code>Timer</code>.<br/>
   *
   * Raises an <code>UnsupportedOperationException</code> always.<br/>
   *
   * {@inheritDoc}
   */
  public void fire() throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException("User call to javax.realtime.Timer.fire()");
  }


  /**
   * Returns the <code>Clock</code> this <code>Timer</code> is attached to.
   *
   * @return The clock for this timer.
   */
  public Clock getClock()
  {
    synchronized(lock){
      if(isDestroyed){
        throw new IllegalStateException("Timer is already destroyed");
      }
      return clock_;
    }
  }

  /**
   * Returns the next release time of this <code>Timer</code>.
   *
   * @return The next time of this timer firing.
   *
   * @exception <code>IllegalStateException</code> The timer is already
   * destroyed or is not currently active.
   */
  public AbsoluteTime getFireTime()
  {
    return getFireTime(null);
  }


  /**
   * Returns the next release time of this <code>Timer</code>.
   *
   * @param dest An optional parameter that will be filled with the
   * value and returned.
   *
   * @return An AbsoluteTime with the next time of this timer firing.
   *
   * @exception <code>IllegalStateException</code> The timer is already
   * destroyed or is not currently active.
   */
  public AbsoluteTime getFireTime(AbsoluteTime dest)
  {
    synchronized(lock){
      if(isDestroyed){
        throw new IllegalStateException("Timer has already been destroyed");
      }
      if(!isActive){
        throw new IllegalStateException();
      }
      if(dest == null) {
        return new AbsoluteTime(fireAt, clock_);
      } else {
        dest.setClock(clock_);
        dest.set(fireAt);
        return dest;
      }
    }
  }


  /**
   * Sets the next activation time of this <code>Timer</code> instance.
   * If the timer is active and has not yet fired in the current
   * activation, the pending firing is moved.
   *
   * @param fireTime the new fire time; <code>null</code> is ignored.
   *
   * @exception IllegalStateException If this timer has already been
   * destroyed.
   */
  public void reschedule(HighResolutionTime fireTime)
  {
    synchronized(lock){
      if(isDestroyed){
        throw new IllegalStateException("Timer is already destroyed");
      }
      if(fireTime == null)
        return;
      if(!isActive){
        isAbsolute = fireTime instanceof AbsoluteTime;
        if( isAbsolute ){
          nextTargetTime = (AbsoluteTime)fireTime;
          last_rescheduled_with_AbsoluteTime = true;
        } else if( fireTime instanceof RelativeTime ){
          nextDurationTime = (RelativeTime)fireTime;
          last_rescheduled_with_AbsoluteTime = false;
        } else {
          throw new InternalError("time must be AbsoluteTime or RelativeTime");
        }
      } else { // isActive
        // After firing, the new time is only saved and takes effect at the next start.
        if(fired_or_skipped_in_current_activation){
          if(fireTime instanceof AbsoluteTime){
            // already fired, just save the new fire time
            nextTargetTime = (AbsoluteTime)fireTime;
            last_rescheduled_with_AbsoluteTime = true;
          } else if( fireTime instanceof RelativeTime ){
            nextDurationTime = (RelativeTime)fireTime;
            last_rescheduled_with_AbsoluteTime = false;
          } else {
            throw new InternalError("time must be AbsoluteTime or RelativeTime");
          }
        } else { // activation pending
          // take timer out of the queue
          waitThread().remove(this);
          clock_.getTime(startTime);
          if(fireTime instanceof AbsoluteTime){
            isAbsolute = true;
            nextTargetTime = (AbsoluteTime)fireTime;
            last_rescheduled_with_AbsoluteTime = true;
            // The new absolute time is applied unless it is already past; in that case the timer
            // fires immediately, as in start().
            if( fireTime.compareTo(startTime) >= 0 ){
              fireAt.set(fireTime);
            } else {
              fireAt.set(startTime);
            }
          } else {
            isAbsolute = false;
            nextDurationTime = (RelativeTime)fireTime;
            last_rescheduled_with_AbsoluteTime = false;
            fireAt.set(startTime);
            fireAt.add((RelativeTime)fireTime, fireAt);
          }
          // re-insert with the new fire time
          waitThread().add(this);
        }
      }
    }
  }

  void fireIt ()
  {
    synchronized(lock){
      // the timer may have been stopped meanwhile
      if( isActive ){
        fired_or_skipped_in_current_activation = true;
        if( isEnabled ){
          super.fire();
        }

        if( isPeriodic ){
          // A periodic timer with a zero period would refire without end, so it is stopped like a
          // one-shot timer.
          if(period().isGreaterZero()){
            ((PeriodicTimer)this).checkPeriodic();
          } else {
            stop();
          }
        } else { // aperiodic and one-shot
          stop();
        }
      }
    }
  }


  class WaitThread extends RealtimeThread
  {
    Timer waitingTimers = null;

    //one thread handles the timers. Runs at
    //system priority so that timers get fired
    //as soon as possible.
    public WaitThread ()
    {
      super(SystemPriority.instance,
            new AperiodicParameters(null, null, null, null),
            null, null, null, null);
      setName("TimerThread");
      setDaemon(true);
      // The constructor resets the timer's lock to this thread even when the thread is shared.
      Timer.this.lock = this;
      start();
    }

    void add( Timer newTimer )
    {
      synchronized(Timer.this.lock){
        // A timer may be in only one queue, once. The added field tracks which thread's queue it
        // is in.
        if(newTimer.added != null){
          throw new InternalError();
        }
        // Insert sorted by fire time into the doubly linked list.
        Timer prev = null;
        Timer curr = waitingTimers;
        while((curr != null) && 
              (curr.fireAt.compareTo(newTimer.fireAt) < 0)){
          prev = curr;
          curr = curr.next;
        }
        // Insert between prev and curr
        newTimer.next = curr;
        if(curr != null){
          curr.prev = newTimer;
        }
        newTimer.prev = prev;
        if(prev != null){
          prev.next = newTimer;
        } else {
          // new list head
          waitingTimers = newTimer;
        }
        newTimer.added = this;
        // Wakes the thread so it recomputes its wait when the new timer has become the earliest.
        Timer.this.lock.notify();
      }
    }

    void remove( Timer oldTimer )
    {
      synchronized(Timer.this.lock){
        if(oldTimer.added != this){
          throw new InternalError();
        }
        oldTimer.added = null;
        Timer curNext = oldTimer.next;
        Timer curPrev = oldTimer.prev;
        if(oldTimer.next != null){
          curNext.prev = curPrev;
          oldTimer.next = null;
        }
        if(curPrev != null){
          curPrev.next = curNext;
          oldTimer.prev = null;
        } else {
          // new list head
          waitingTimers = curNext;
        }
      }
    }

    private boolean wantExit=false;
    public void stopThread()
    {
      synchronized(Timer.this.lock){
        wantExit = true;
        Timer.this.lock.notify();
      }
    }

    private AbsoluteTime now = new AbsoluteTime();
    private WaitFunction wait = new WaitFunction (){
        public boolean waiting () throws InterruptedException
        {
          // This is only called when the queue is non-empty, and it waits until the head's fire
          // time or a notify.
          return waitFor(Timer.this.lock, Clock.getRealtimeClock(),
                         waitingTimers.fireAt);
        }
      };

    public void run()
    {
      do {
        synchronized(Timer.this.lock){
          if(waitingTimers == null){
            Wait.wait(Timer.this.lock);
          } else {
            currentRealtimeThread().waitForNotInterruptible(wait);
          }
          Timer x = waitingTimers;
          if( x!=null ){
            Clock.getRealtimeClock().getTime(now);
            // A wakeup may come from notify before the head is due, so the time is checked again
            // before firing.
            if(x.fireAt.compareTo(now) <= 0){ // Time is up
              remove(x);
              synchronized(x.lock){
                if(x.isActive){
                  x.fireIt();
                }
              }
            }
          }
        }
      } while(!wantExit);
    }

  }
}
