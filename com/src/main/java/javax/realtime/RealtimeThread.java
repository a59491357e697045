/*
 * Implements a thread that carries real-time scheduling, release, memory and processing-group
 * parameters, all kept in one SchedulableObjectParameters object that parameters() creates on
 * first use. The constructors replace null arguments with defaults and record the memory areas the
 * thread inherits. start sets the priority and computes the first release time in adjustStart.
 * Logic, the Runnable given to Thread, then sleeps until that time, enters each inherited memory
 * area in turn, applies memory budgets and runs the user logic. Periodic threads block in
 * waitForNextRelease until nextPeriod, which deschedulePeriodic and schedulePeriodic control;
 * other threads block until release() adds to a pending count guarded by the thread's own monitor.
 */
package javax.realtime;

import com.norrerel.jamaica.lang.LowLevelRTSJ;

public class RealtimeThread extends Thread implements Schedulable {

    /**
     * User code that run() delegates to; may be null, in which case run() does nothing.
     */
    Runnable logic;

    /**
     * Read and written only through parameters(), which creates the object on demand.
     */
    private SchedulableObjectParameters parameters_;

    /**
     * Set only when this thread object was itself allocated in a ScopedMemory; super_start
     * registers the thread with that scope before starting it and unregisters it if starting
     * fails.
     */
    ScopedMemory scopedMemoryHoldingThisThread;

    boolean addedToPriorityScheduler;

    /**
     * Created once when the class is initialised and handed out by getUtilityThreadGroup.
     */
    private static final ThreadGroup _utilityThreadGroup_
        = new ThreadGroup("realtime-utility");

    static ThreadGroup getUtilityThreadGroup() {
        return _utilityThreadGroup_;
    }

    /**
     * Turns each byte limit of the memory parameters into a block count with
     * MemoryArea.bytes2blocks and hands the three counts to MemoryArea.setMemoryBudgets together
     * with the activate flag. Without memory parameters every count is -1. Logic.run calls it with
     * true just before the user code runs.
     */
    synchronized void activateMemoryParameters(boolean activate) {
        int maxMemoryAreaBlocks = -1;
        int maxImmortalBlocks = -1;
        int allocationRateBlocks = -1;
        if (parameters().memory_ != null) {
            maxMemoryAreaBlocks = MemoryArea.bytes2blocks(parameters().memory_.getMaxMemoryArea());
            maxImmortalBlocks = MemoryArea.bytes2blocks(parameters().memory_.getMaxImmortal());
            allocationRateBlocks = MemoryArea.bytes2blocks(parameters().memory_.getAllocationRate());
        }
        MemoryArea.setMemoryBudgets(this, maxMemoryAreaBlocks, maxImmortalBlocks,
            allocationRateBlocks, activate);
    }

    /**
     * One blocking step of waitForNextRelease; its boolean becomes that method's result, and
     * waitForNotInterruptible retries it whenever it throws InterruptedException.
     */
    interface WaitFunction {
        boolean waiting() throws InterruptedException;
    }

    /**
     * Runs on the new thread: it waits for the computed start time, nests into the inherited
     * memory areas, and then runs the thread's own run() with memory budgets and the no-heap flag
     * in force.
     */
    static class Logic implements Runnable {
        @Override
        public void run() {
            RealtimeThread realtimeThread = RealtimeThread.currentRealtimeThread();
            // start_ and currentTime were both filled in by adjustStart when start was called. If
            // the start lies later, the thread sleeps until then; interruptions are swallowed and
            // the sleep repeated, so the thread never begins early.
            if (realtimeThread.start_.compareTo(realtimeThread.currentTime) > 0) {
                boolean cont = true;
                do {
                    try {
                        RealtimeThread.sleep(realtimeThread.start_);
                        cont = false;
                    } catch (InterruptedException e) {
                    }
                } while (cont);
            }            

            // Threads whose scheduling parameters are the SystemPriority instance get a priority
            // adjustment of 1 from the low-level scheduler before anything else runs.
            if (realtimeThread.getSchedulingParameters() == SystemPriority.instance) {
                com.norrerel.jamaica.lang.Scheduler.microAdjustPriority(1);
            }
            
            // Only the first pass, before any inherited area has been entered, resets the scope
            // stack to depth 0; the nested passes keep the areas already entered.
            if (realtimeThread.parameters().enteredInherited_ == 0) {
                MemoryArea.resetScopeStack(0);
            }

            MemoryArea[] inheritedAreas = realtimeThread.parameters().inheritedAreas_;
            // The counter selects the pass. With two inherited areas: pass 0 enters area 0, pass 1
            // enters area 1, and pass 2 finds the counter equal to the length and runs the user
            // code inside both areas. No inherited areas means the user code runs at once.
            if (inheritedAreas == null || realtimeThread.parameters().enteredInherited_ >= inheritedAreas.length) {
                realtimeThread.activateMemoryParameters(true);
                try {
                    // The no-heap flag is set only in strict RTSJ mode and only for a
                    // NoHeapRealtimeThread; the finally block clears it again.
                    LowLevelRTSJ.setIsNoHeapThread(
                        MemoryArea.strictRTSJ() &&
                        realtimeThread instanceof NoHeapRealtimeThread);
                    realtimeThread.run();
                } finally {
                    // terminated is written under the thread's own monitor, under which
                    // schedulePeriodic checks it, so that it sees a consistent value.
                    synchronized (realtimeThread) {
                        realtimeThread.terminated = true;
                    }
                    // Once the user code has ended, normally or by an exception, the deadline-miss
                    // and overrun handlers are stopped and then destroyed.
                    realtimeThread.parameters().stopMissAndOverrunHandlers();
                    realtimeThread.parameters().destroyMissAndOverrunHandlers();
                    LowLevelRTSJ.setIsNoHeapThread(false);
                }
            } else {
                // enter the next inherited area, which re-runs this logic inside it
                try {
                    inheritedAreas[realtimeThread.parameters().enteredInherited_++].enterInternal(this);
                } finally {
                    // The decrement runs whether enterInternal returns or throws, so when this
                    // pass unwinds the counter again matches the areas still entered.
                    --realtimeThread.parameters().enteredInherited_;
                }
            }
        }
    }

    /**
     * Builds the thread name from the kind and the priority, e.g.
     * "RealtimeThread[pri=5,periodic]". A release kind that is none of the three leaves nothing
     * after the comma, e.g. "RealtimeThread[pri=5,]".
     */
    private String makeName() {

        StringBuffer buffer = new StringBuffer();

        buffer.append(this instanceof NoHeapRealtimeThread
            ? "NoHeapRealtimeThread[pri="
            : "RealtimeThread[pri=");

        buffer.append(getPriority());
        buffer.append(",");

        ReleaseParameters release = parameters().release_;

        if (release instanceof PeriodicParameters) {
            buffer.append("periodic");
        } else if (release instanceof SporadicParameters) {
            buffer.append("sporadic");
        } else if (release instanceof AperiodicParameters) {
            buffer.append("aperiodic");
        }

        buffer.append("]");

        return buffer.toString();
    }

    public RealtimeThread(SchedulingParameters scheduling,
        ReleaseParameters release, MemoryParameters memory,
        MemoryArea area, ProcessingGroupParameters group,
        Runnable logic) {
        // A null thread group is passed on, so Thread chooses the group the way it does for a null
        // group.
        this(scheduling, release, memory, area, group, logic, null);
    }

    RealtimeThread(SchedulingParameters scheduling, ReleaseParameters release,
        MemoryParameters memory, MemoryArea area,
        ProcessingGroupParameters group, Runnable logic,
        ThreadGroup threadGroup)
    {
        // Logic is the Thread target. The empty name is a placeholder that makeName replaces once
        // the parameters are set.
        super(threadGroup, new Logic(), "");
        
        // The memory area that holds this thread object itself, not the area the thread will run
        // in.
        MemoryArea ma = MemoryArea.getMemoryArea(this);
        if (ma instanceof ScopedMemory) {
            scopedMemoryHoldingThisThread = (ScopedMemory) ma;
        }

        addedToPriorityScheduler = false;
        descheduled = false;
        terminated = false;
        doInterruptibleNestingLevel = 0;
        pending_count_ = 0;
        waitingForNextPeriod = false;
        // These AbsoluteTime objects are allocated once here and later updated in place through
        // set, add and subtract with a destination argument.
        nextPeriod = new AbsoluteTime();
        start_ = new AbsoluteTime();
        currentTime = new AbsoluteTime();
        
        // The checked area serves as the fallback memory area and as the base for the inherited
        // areas.
        MemoryArea checkedArea = SchedulableObjectParameters.getAndCheckMemoryArea(this);
        
        // Each null argument is replaced by its default before the parameters are stored.
        scheduling = SchedulableObjectParameters.getDefaultSchedulingIfNull(scheduling);
        release = SchedulableObjectParameters.getDefaultReleaseIfNull(release);
        memory = SchedulableObjectParameters.getDefaultMemoryIfNull(memory);
        area = SchedulableObjectParameters.getDefaultAreaIfNull(area, checkedArea);
        group = SchedulableObjectParameters.getDefaultGroupIfNull(group);

        this.logic = logic;

        Scheduler scheduler = SchedulableObjectParameters.getDefaultScheduler();
        // The first call to parameters() creates the parameter object at this point.
        parameters().setScheduler(scheduler, scheduling, release, memory, group);
        
        parameters().originalArea_ = area;
        parameters().getInheritedMemoryAreas(checkedArea);
        // Comes last because makeName reads the release parameters stored just above.
        setName(makeName());
    }
    
    /**
     * Every accessor goes through here, so the parameter object always exists and stays bound to
     * this thread after the first call.
     */
    SchedulableObjectParameters parameters() {
        SchedulableObjectParameters params = parameters_;
        if (params == null) {
            params = new SchedulableObjectParameters(this);
            parameters_ = params;
        }
        return params;
    }
    
    public RealtimeThread() {
        this(null);
    }
    
    public RealtimeThread(SchedulingParameters scheduling) {
        this(scheduling, null);
    }

    public RealtimeThread(SchedulingParameters scheduling,
        ReleaseParameters release) {
        this(scheduling, release, null, null, null, null);
    }

    @Override
    public void run() {
        // Skipping logic == this keeps a thread that was given itself as logic from calling this
        // method again without end.
        if (logic != null && logic != this) {
            logic.run();
        }
    }

    @Override
    public boolean addToFeasibility() {
        return parameters().addToFeasibility();
    }

    public static RealtimeThread currentRealtimeThread()
        throws ClassCastException
    {
        // Throws ClassCastException when the caller runs on a plain Thread; the strict-mode checks
        // elsewhere call it only for that effect.
        return (RealtimeThread) Thread.currentThread();
    }

    private boolean descheduled;

    private boolean terminated;

    /**
     * Affects only periodic threads: the flag makes waitForNextRelease block before its next
     * release until schedulePeriodic clears it.
     */
    public void deschedulePeriodic() {
        if (parameters().release_ instanceof PeriodicParameters) {
            descheduled = true;
        }
    }

    @Override
    public MemoryParameters getMemoryParameters() {
        return parameters().memory_;
    }

    public MemoryArea getMemoryArea() {
        return parameters().originalArea_;
    }

    @Override
    public ProcessingGroupParameters getProcessingGroupParameters() {
        return parameters().group_;
    }

    @Override
    public ReleaseParameters getReleaseParameters() {
        return parameters().release_;
    }

    @Override
    public Scheduler getScheduler() {
        return parameters().scheduler_;
    }

    @Override
    public SchedulingParameters getSchedulingParameters() {
        return parameters().scheduling_;
    }

    @Override
    public void interrupt() {
        // Marks the interruption with the generic AsynchronouslyInterruptedException rather than
        // with Thread's own interrupt.
        interrupt(this, AsynchronouslyInterruptedException.getGeneric());
    }

    static void interrupt(Thread thread, AsynchronouslyInterruptedException aie) {
        // A thread that is not alive is ignored; otherwise the exception is recorded as pending
        // through MemoryArea.setPendingAIE.
        if (thread.isAlive()) {
            MemoryArea.setPendingAIE(thread, aie);
        }
    }

    @Override
    public boolean removeFromFeasibility() {
        return parameters().removeFromFeasibility();
    }

    public void schedulePeriodic() {
        ReleaseParameters release = parameters().release_;
        
        if (release instanceof PeriodicParameters) {
            PeriodicParameters params = (PeriodicParameters) release;
            
            synchronized (this) {
                // Rescheduling takes effect only for a live thread that was descheduled. The cost
                // is reset and the next release moves to the first period boundary after now, so
                // periods missed while descheduled are skipped.
                if ( !terminated && descheduled) {
                    descheduled = false;
                    parameters().resetCost();
                    Clock.getRealtimeClock().getTime(currentTime);
                    if (!waitingForNextPeriod) {
                        // a thread still in its release: waitForNextRelease adds the period
                        currentTime.subtract(params.getPeriod(), currentTime);
                    }
                    // Example with a period of 10 ms, nextPeriod 100 and now 135: a waiting thread
                    // gets nextPeriod 140. A running thread works from 125 and gets 130, and its
                    // next waitForNextRelease adds 10, so it also waits until 140.
                    nextPeriod.addPeriodsUntilAfter(params.getPeriod(), currentTime);
                    if (waitingForNextPeriod) {
                        // Wakes the thread held in waitForNextRelease's loop that waits while
                        // descheduled.
                        notify();
                    }
                }
            }
        }
    }

    @Override
    public void setMemoryParameters(MemoryParameters memory)
        throws IllegalThreadStateException {
        synchronized (this) {
            // Passing the object already in use changes nothing.
            if (memory != parameters().memory_ ) {
                parameters().setMemoryParameters(memory);
            }
        }
    }

    @Override
    public void setProcessingGroupParameters(
        ProcessingGroupParameters group) {
        parameters().setProcessingGroupParameters(group);
    }

    @Override
    public void setReleaseParameters(ReleaseParameters release)
        throws IllegalThreadStateException {
        parameters().setReleaseParameters(release);
    }

    @Override
    public void setScheduler(Scheduler sched, SchedulingParameters scheduling,
        ReleaseParameters release, MemoryParameters memory,
        ProcessingGroupParameters group)
        throws IllegalArgumentException, IllegalAssignmentError,
            IllegalThreadStateException, SecurityException {
        // The security check runs before any parameter is changed, so a refused caller leaves the
        // thread as it was.
        RealtimeSystem.getSecurityManager().checkSetScheduler();
        parameters().setScheduler(sched, scheduling, release, memory, group);
    }

    @Override
    public void setScheduler(Scheduler sched)
        throws IllegalArgumentException,
            IllegalAssignmentError,
            SecurityException {

        RealtimeSystem.getSecurityManager().checkSetScheduler();
        parameters().setScheduler(sched);
    }

    @Override
    public void setSchedulingParameters(SchedulingParameters scheduling)
        throws IllegalThreadStateException {
        synchronized (this) {
            parameters().setSchedulingParameters(scheduling);
            // The Thread priority is recomputed under the same monitor so that it matches the
            // scheduling parameters just stored.
            setPriority();
        }
    }

    private synchronized void setPriority() {
        SchedulingParameters scheduling = parameters().scheduling_;
        // Scheduling parameters that are not PriorityParameters fall back to the normal priority
        // of the PriorityScheduler.
        int priority = (scheduling instanceof PriorityParameters) ? 
            ((PriorityParameters) scheduling).getPriority() : 
            PriorityScheduler.instance().getNormPriority();
        setPriority(priority);
    }

    /**
     * Waits on the current thread's monitor until the absolute time nextPeriod on the realtime
     * clock. It is called from waitForNextRelease with that monitor already held.
     */
    private static final WaitFunction TIMED_WAIT = new WaitFunction() {
        @Override
        public boolean waiting() throws InterruptedException {
            RealtimeThread rt = RealtimeThread.currentRealtimeThread();
            return RealtimeThread.waitFor(rt, Clock.getRealtimeClock(), rt.nextPeriod);
        }
    };

    /**
     * Releases signalled by release() and not yet consumed by RELEASE_WAIT; guarded by this
     * thread's monitor.
     */
    private int pending_count_;

    private static final WaitFunction RELEASE_WAIT = new WaitFunction() {

        @Override
        public boolean waiting() throws InterruptedException {
            // Gives true if it had to block at least once and false if a release was already
            // pending. Example: after two release() calls, the next two waits return false at once
            // and the third blocks.
            boolean interrupted = false;
            RealtimeThread rt = RealtimeThread.currentRealtimeThread();
            synchronized (rt) {
                while (rt.pending_count_ == 0) {
                    interrupted = true;
                    rt.wait();
                }
                rt.pending_count_--;
            }

            return interrupted;
        }

    };

    /**
     * Absolute times are waited for directly, with false as the last argument; positive relative
     * times are passed with true. A zero relative time returns false without waiting, and a
     * negative one throws.
     */
    static boolean waitFor(Object waitobj, Clock clock, HighResolutionTime time)
        throws InterruptedException {
        long ms = time.getMilliseconds();
        int ns = time.getNanoseconds();
        if (time instanceof AbsoluteTime) {
            return LowLevelRTSJ.wait(waitobj, clock, ms, ns, false);
        } else if (time instanceof RelativeTime) {
            if (ms < 0 || (ms == 0 && ns < 0)) {
                throw new IllegalArgumentException(
                    "sleep called with negative relative time argument");
            } else if (ms > 0 || (ms == 0 && ns > 0)) {
                return LowLevelRTSJ.wait(waitobj, clock, ms, ns, true);
            }
        } else {
            throw new IllegalArgumentException(
                "sleep called with a time argument that is neither AbsoluteTime nor RelativeTime");
        }
        return false;
    }

    /**
     * All calls to sleep wait on this one shared object.
     */
    static Object globalSleepObject = new Object();
    
    public static void sleep(Clock clock, HighResolutionTime time)
        throws InterruptedException {
        synchronized (globalSleepObject) {
            if (MemoryArea.strictRTSJ()) {
                // In strict mode this throws ClassCastException for callers that are not realtime
                // threads.
                currentRealtimeThread();
            }
            if (time == null) {
                throw new IllegalArgumentException("time mustn't be null");
            }
            // A relative time with a negative millisecond or nanosecond part is rejected before
            // any waiting starts.
            if (time instanceof RelativeTime &&
                (time.getMilliseconds() < 0 || time.getNanoseconds() < 0))
            {
                throw new IllegalArgumentException("time mustn't be negative");
            }
            if (clock == null) {
                clock = Clock.getRealtimeClock();
            }
            try {
                // A clock whose getEpochOffset is unsupported is rejected with an
                // IllegalArgumentException that keeps the original exception as its cause.
                clock.getEpochOffset();
            } catch (UnsupportedOperationException uoe) {
                throw new IllegalArgumentException("given clock doesn't "
                    + "support the concept of date", uoe);
            }

            // The time's clock is swapped temporarily so the wait uses the given clock; it is
            // given back however the wait ends.
            Clock originalClock = time.getClock();
            if (clock != originalClock) {
                time.setClock(clock);
            }

            try {
                waitFor(globalSleepObject, clock, time);
            } finally {
                time.setClock(originalClock);
            }
        }
    }
    
    public static void sleep(HighResolutionTime time)
        throws InterruptedException {
        if (time == null) {
            throw new IllegalArgumentException("time mustn't be null");
        }
        // Sleeps on the time's own clock; the null check must come first because the line here
        // reads that clock.
        sleep(time.getClock(), time);
    }

    /**
     * Repeats the wait until it finishes without an InterruptedException, ORing the results of all
     * attempts, and afterwards marks the interruption again through this class's interrupt(),
     * which posts a generic AsynchronouslyInterruptedException.
     */
    boolean waitForNotInterruptible(WaitFunction wf) {
        boolean completed = false;
        boolean interruptedExceptionWasThrown = false;
        boolean result = false;

        do {
            try {
                result |= wf.waiting();
                completed = true;
            } catch (InterruptedException e) {
                interruptedExceptionWasThrown = true;
            }
        } while (!completed);
        /*
         * When a thread has actually been awoken due to an exception, the
         * interrupted status is cleared before an InterruptedException is
         * thrown. Hence, when InterruptedException is thrown, the interrupted
         * status is false.
         */
        if (interruptedExceptionWasThrown) {
            interrupt();
        }

        return result;
    }

    @Override
    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory,
        ProcessingGroupParameters group)
        throws IllegalArgumentException,
            IllegalAssignmentError,
            IllegalThreadStateException {
        return getScheduler().setIfFeasible(this, release, memory, group);
    }

    @Override
    public boolean setIfFeasible(ReleaseParameters release, ProcessingGroupParameters group)
        throws IllegalArgumentException,
            IllegalAssignmentError,
            IllegalThreadStateException {
        // Each overload that lacks a parameter fills it with the thread's current value before
        // asking the scheduler.
        return getScheduler().
            setIfFeasible(this, release, getMemoryParameters(), group);
    }

    @Override
    public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory)
        throws IllegalArgumentException,
            IllegalAssignmentError,
            IllegalThreadStateException {
        return getScheduler().
              setIfFeasible(this, release, memory, getProcessingGroupParameters());
    }

    @Override
    public boolean setIfFeasible(SchedulingParameters scheduling, ReleaseParameters release,
        MemoryParameters memory)
        throws IllegalArgumentException,
            IllegalAssignmentError,
            IllegalThreadStateException {
        // Same as the full form, with the current processing-group parameters filled in.
        return getScheduler().
              setIfFeasible(this, scheduling, release, memory,
                  getProcessingGroupParameters());
    }

    @Override
    public boolean setIfFeasible(SchedulingParameters scheduling, ReleaseParameters release,
        MemoryParameters memory, ProcessingGroupParameters group)
        {
        return getScheduler().
              setIfFeasible(this, scheduling, release, memory, group);
    }

    @Override
    public boolean addIfFeasible() {
        return parameters().addIfFeasible();
    }

    @Deprecated
    public static boolean waitForNextPeriod()
        throws IllegalThreadStateException {
        try {
            // Non-interruptible and restricted to periodic threads; an InterruptedException, which
            // the descheduled wait can still raise, is wrapped in an IllegalStateException.
            return waitForNextRelease(false, true);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Deprecated
    public static boolean waitForNextPeriodInterruptible()
        throws IllegalThreadStateException, InterruptedException {
        return waitForNextRelease(true, true);
    }

    public synchronized void release() {
        ReleaseParameters release = parameters().release_;
        if (release instanceof AperiodicParameters) {
            // For aperiodic threads the miss and overrun handlers are armed at now plus the
            // deadline, e.g. now 200 ms with a 5 ms deadline gives 205 ms.
            AbsoluteTime time = Clock.getRealtimeClock().getTime().add(release.deadline);
            parameters().activateMissAndOverrunHandlers(time);
        }
        pending_count_++;
        // Counts the release and wakes a thread blocked in RELEASE_WAIT.
        notify();
    }

    public static boolean waitForNextRelease()
        throws IllegalThreadStateException, InterruptedException {
        // Interruptible, and accepts any kind of release parameters.
        return waitForNextRelease(true, false);
    }

    /**
     * Runs entirely under the thread's monitor. Periodic threads advance nextPeriod and wait for
     * it; other threads wait for a pending release. The finally block always clears
     * waitingForNextPeriod, which schedulePeriodic reads.
     */
    private static boolean waitForNextRelease(boolean interruptible, boolean releaseMustBePeriodic)
        throws IllegalThreadStateException, InterruptedException {

        RealtimeThread thread = currentRealtimeThread();

        synchronized (thread) {
            // The handlers of the release that is ending are stopped before the thread waits.
            thread.parameters().stopMissAndOverrunHandlers();
            thread.waitingForNextPeriod = true;
            boolean result = false;

            try {
                ReleaseParameters release = thread.parameters().release_;
                if (release instanceof PeriodicParameters) {

                    PeriodicParameters pp = (PeriodicParameters) release;

                    // Example: a start of 1000 ms with a period of 50 ms makes the first call wait
                    // until 1050, the second until 1100.
                    thread.nextPeriod.add(pp.getPeriod(), thread.nextPeriod);

                    while (thread.descheduled) {
                        // wait releases the monitor, so schedulePeriodic can take it, clear the
                        // flag and notify.
                        thread.wait();
                    }

                    // The handlers are armed for the coming period only after any descheduled
                    // wait, so they use the final nextPeriod.
                    thread.parameters().activateMissAndOverrunHandlers(thread.nextPeriod);
                    if (interruptible) {
                        try {
                            result = TIMED_WAIT.waiting();
                        } catch (AsynchronouslyInterruptedException a) {
                            // After an asynchronous interruption nextPeriod is set to now, so the
                            // following period is counted from the interruption.
                            Clock.getRealtimeClock().getTime(thread.nextPeriod);
                            throw a;
                        }
                    } else {
                        result = thread.waitForNotInterruptible(TIMED_WAIT);
                    }

                } else if (releaseMustBePeriodic) {
                    throw new IllegalThreadStateException(
                        "ReleaseParameters must be PeriodicParameters");
                } else {
                    if (interruptible) {
                        result = RELEASE_WAIT.waiting();
                    } else {
                        result = thread.waitForNotInterruptible(RELEASE_WAIT);
                    }

                }
            }finally {
                thread.parameters().checkStartRelease();
                thread.waitingForNextPeriod = false;
            }

            return result;
        }

    }

    public static MemoryArea getCurrentMemoryArea() {
        // The current area is the top entry of the memory area stack, at depth minus one.
        return MemoryArea.getOuterMemoryArea(MemoryArea.getMemoryAreaStackDepth() - 1);
    }

    /**
     * The thread is registered with its holding scope before it starts; if starting throws an
     * Error or RuntimeException it is unregistered and the exception rethrown, so the scope never
     * keeps a thread that did not start.
     */
    private void super_start() {
        try {
            if (scopedMemoryHoldingThisThread != null) {
                scopedMemoryHoldingThisThread.addThread(this);
            }
            super.start();
        } catch (Error e) {
            if (scopedMemoryHoldingThisThread != null) {
                scopedMemoryHoldingThisThread.removeThread(this);
            }
            throw e;
        } catch (RuntimeException e) {
            if (scopedMemoryHoldingThisThread != null) {
                scopedMemoryHoldingThisThread.removeThread(this);
            }
            throw e;
        }
    }

    @Override
    public void start() {
        start(PhasingPolicy.ADJUST_IMMEDIATE);
    }

    public void start(PhasingPolicy policy) {
        synchronized (this) {
            setPriority();
            // Resetting the counter makes Logic begin with the first inherited area.
            parameters().enteredInherited_ = 0;
            // The start time is fixed before the thread starts, because Logic reads start_ right
            // away.
            adjustStart(policy);
            super_start();
        }
    }

    /**
     * Absolute time of the next periodic release; moved forward by waitForNextRelease and
     * schedulePeriodic.
     */
    final AbsoluteTime nextPeriod;

    private final AbsoluteTime start_;

    private final AbsoluteTime currentTime;

    /**
     * Fixes start_ and nextPeriod for periodic threads. Example with a 10 ms period, a start of
     * 103 and now 127: ADJUST_FORWARD gives 133, ADJUST_BACKWARD gives 123, ADJUST_IMMEDIATE gives
     * 127, and STRICT_PHASING throws.
     */
    private void adjustStart(PhasingPolicy phasing) {

        ReleaseParameters release = parameters().release_;
        if (release instanceof PeriodicParameters) {
            PeriodicParameters params = (PeriodicParameters) parameters().release_;
            HighResolutionTime start = params.getStart();

            Clock.getRealtimeClock().getTime(currentTime);
            if (start instanceof RelativeTime) {
                if (start.isNegativeRelativeTime()) {
                    throw new IllegalArgumentException("Cannot start in the past!");
                }
                // A relative start is an offset from now, e.g. now 127 plus 20 gives a first
                // release at 147.
                currentTime.add((RelativeTime) start, start_);
                nextPeriod.set(start_);
            } else if (start instanceof AbsoluteTime) {
                // An absolute start that is now or later is used unchanged, whatever the phasing
                // policy.
                if (start.compareTo(currentTime) >= 0) {
                    nextPeriod.set((AbsoluteTime) start);
                    start_.set((AbsoluteTime) start);
                } else {
                    switch (phasing) {
                        case STRICT_PHASING:
                            throw new IllegalArgumentException(
                                "Cannot start in the past!");
                        case ADJUST_BACKWARD: {
                            RelativeTime period = params.getPeriod();
                            start_.set(start);
                            start_.addPeriodsUntilAfter(period, currentTime);
                            start_.subtract(period, start_);
                            nextPeriod.set(start_);
                            break;
                        }
                        case ADJUST_FORWARD: {
                            RelativeTime period = params.getPeriod();
                            start_.set(start);
                            start_.addPeriodsUntilAfter(period, currentTime);
                            nextPeriod.set(start_);
                            break;
                        }
                        case ADJUST_IMMEDIATE:
                            nextPeriod.set(currentTime);
                            start_.set(currentTime);
                    }
                }
            } else {
                // A start that is neither relative nor absolute means release immediately.
                nextPeriod.set(currentTime);
                start_.set(currentTime);
            }
        } else {
            start_.set(currentTime);
        }
    }

    /**
     * True while the thread is inside waitForNextRelease; schedulePeriodic reads it under the
     * monitor to choose its arithmetic and whether to notify.
     */
    boolean waitingForNextPeriod;

    @Override
    public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group) {
        return getScheduler().
            setIfFeasible(this, getReleaseParameters(), 
                            getMemoryParameters(), group);
    }

    @Override
    public boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling) {
        synchronized (this) {
            // The priority changes only if the scheduler accepted the new parameters as feasible.
            if (parameters().setSchedulingParametersIfFeasible(scheduling)) {
                setPriority();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean setReleaseParametersIfFeasible(ReleaseParameters release)
        throws IllegalThreadStateException {
        return getScheduler().
           setIfFeasible(this, release, getMemoryParameters(),
                          getProcessingGroupParameters());
    }

    @Override
    public boolean setMemoryParametersIfFeasible(MemoryParameters memory) {
        return getScheduler().
            setIfFeasible(this, getReleaseParameters(), memory, getProcessingGroupParameters());
    }

    public static int getMemoryAreaStackDepth() {
        if (MemoryArea.strictRTSJ()) {
            currentRealtimeThread();
        }
        return MemoryArea.getMemoryAreaStackDepth();
    }

    public static MemoryArea getOuterMemoryArea(int index) {
        if (MemoryArea.strictRTSJ()) {
            currentRealtimeThread();
        }
        // An index outside the stack gives null instead of an exception.
        if (index < 0 || index >= getMemoryAreaStackDepth()) {
            return null;
        } else {
            return MemoryArea.getOuterMemoryArea(index);
        }
    }

    public static int getInitialMemoryAreaIndex() {
        RealtimeThread current = currentRealtimeThread();
        MemoryArea original = current.parameters().originalArea_;

        // Searches from the bottom of the stack for the area the thread was created with, and
        // returns the first matching index.
        for (int index = 0, size = getMemoryAreaStackDepth(); index < size; ++index) {
            if (getOuterMemoryArea(index) == original) {
                return index;
            }
        }

        // This should never happen.
        throw new InternalError("getInitialMemoryAreaIndex could not find initial memory area" +
               " on the scope stack");
    }

    RealtimeThread prevInScope;
    RealtimeThread nextInScope;
    
    int doInterruptibleNestingLevel;
}
