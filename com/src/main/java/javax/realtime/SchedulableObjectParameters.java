package javax.realtime;

import java.util.Vector;

import com.norrerel.jamaica.lang.CpuTime;
import com.norrerel.jamaica.lang.ProcessingGroupParametersExtension;

/**
 * The parameters of one schedulable and the bookkeeping that goes with them: the schedulable is
 * registered with each parameter object it uses (so that a change of the parameters reaches
 * it), its memory areas, and the miss and overrun handling of its releases.
 * <p>
 * Miss and overrun, for each release the thread waits for: when it is due, the miss timer is
 * armed for its deadline; if the release has not ended when it fires, the timer releases the miss
 * handler. When the release ends, the CPU time it used is compared with the cost, and the overrun
 * handler is released if it used more. A cost of zero is not known and is not checked.
 */
class SchedulableObjectParameters {

    Scheduler scheduler_;

    SchedulingParameters scheduling_;

    ReleaseParameters release_;

    MemoryParameters memory_;

    ProcessingGroupParameters group_;

    /**
     * The area the schedulable was created for; the user logic runs in it.
     */
    MemoryArea originalArea_;

    /**
     * The areas RealtimeThread.Logic enters, outermost first, before the user logic runs; the
     * last one is originalArea_.
     */
    MemoryArea[] inheritedAreas_;

    /**
     * Index of the next area of inheritedAreas_ to enter.
     */
    int enteredInherited_;

    private final Schedulable owner_;

    /**
     * Fires at the deadline of a release that has not ended by then; null without a miss handler.
     */
    private OneShotTimer missTimer_;

    /**
     * The deadline the miss timer is armed for.
     */
    private final AbsoluteTime missAt_ = new AbsoluteTime();

    /**
     * Set when the release parameters or their handlers change; the timers are rebuilt at the next
     * release, on the schedulable's own thread.
     */
    private volatile boolean timersStale_ = true;

    /**
     * CPU time of the thread when the current release began.
     */
    private long releaseCpuTime_;

    /**
     * Whether a release is being accounted. The code before the first wait for a release is not
     * one: like the deadline, the cost is watched from the first release the thread waited for.
     */
    private boolean releaseRunning_;

    SchedulableObjectParameters(Schedulable owner) {
        owner_ = owner;
    }

    // -----------------------------------------------------------------------
    // defaults and memory areas
    // -----------------------------------------------------------------------

    /**
     * The area the schedulable object itself is allocated in. A scoped area must be on the
     * current thread's scope stack, as it is when the object is created inside it.
     *
     * @throws InaccessibleAreaException if the object is in a scoped area the current thread has
     * not entered.
     */
    static MemoryArea getAndCheckMemoryArea(Schedulable owner) {
        MemoryArea area = MemoryArea.getMemoryArea(owner);
        // Only scoped areas are checked. Heap and immortal areas are always accessible.
        if (area instanceof ScopedMemory && indexOnScopeStack(area) < 0) {
            throw new InaccessibleAreaException(area + " is not on the scope stack of "
                + Thread.currentThread().getName());
        }
        return area;
    }

    /**
     * The index of area on the current thread's scope stack, or -1.
     */
    private static int indexOnScopeStack(MemoryArea area) {
        // Index 0 is the outermost area. The first match is returned.
        for (int i = 0, depth = MemoryArea.getMemoryAreaStackDepth(); i < depth; i++) {
            if (MemoryArea.getOuterMemoryArea(i) == area) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The default is the normal priority.
     */
    static SchedulingParameters getDefaultSchedulingIfNull(SchedulingParameters scheduling) {
        return scheduling != null
            ? scheduling
            : new PriorityParameters(PriorityScheduler.instance().getNormPriority());
    }

    /**
     * The default is aperiodic with unknown cost and no deadline, a new object each time, so
     * that a change of one schedulable's defaults does not reach others.
     */
    static ReleaseParameters getDefaultReleaseIfNull(ReleaseParameters release) {
        return release != null ? release : new AperiodicParameters(null, null, null, null);
    }

    /**
     * There are no default memory parameters: null means no budgets.
     */
    static MemoryParameters getDefaultMemoryIfNull(MemoryParameters memory) {
        return memory;
    }

    static MemoryArea getDefaultAreaIfNull(MemoryArea area, MemoryArea checkedArea) {
        return area != null ? area : checkedArea;
    }

    /**
     * There is no default processing group: null means the schedulable is in none.
     */
    static ProcessingGroupParameters getDefaultGroupIfNull(ProcessingGroupParameters group) {
        return group;
    }

    static Scheduler getDefaultScheduler() {
        return PriorityScheduler.instance();
    }

    /**
     * The creating thread's scope stack up to checkedArea, where the schedulable object lives,
     * then originalArea_ if that is not already among them. An area that is not on the stack
     * starts the list by itself. For example, a thread created inside scope B entered from
     * immortal memory, with scope C as its area, gets [immortal, B, C].
     */
    void getInheritedMemoryAreas(MemoryArea checkedArea) {
        Vector<MemoryArea> areas = new Vector<MemoryArea>();
        int at = indexOnScopeStack(checkedArea);
        // When at is -1 nothing is copied, and the next step starts the list with checkedArea
        // alone.
        for (int i = 0; i <= at; i++) {
            areas.addElement(MemoryArea.getOuterMemoryArea(i));
        }
        if (at < 0) {
            areas.addElement(checkedArea);
        }
        // If originalArea_ is already in the list, the list is cut after it so it stays last. For
        // example, with stack [immortal, B, C], checkedArea C and original B, the list becomes
        // [immortal, B].
        int original = areas.indexOf(originalArea_);
        if (original >= 0) {
            areas.setSize(original + 1);
        } else {
            areas.addElement(originalArea_);
        }
        inheritedAreas_ = areas.toArray(new MemoryArea[areas.size()]);
    }

    // -----------------------------------------------------------------------
    // parameters
    // -----------------------------------------------------------------------

    /**
     * Installs all parameters, null ones replaced by their defaults, and moves the registration
     * of the schedulable from the old parameter objects to the new ones. A thread gets the
     * priority at once, and an alive thread its new memory budgets. If the scheduler changes,
     * the schedulable moves into the new scheduler's feasibility analysis if it was in the old.
     *
     * @throws IllegalArgumentException if scheduler is null or the priority is not in its range.
     */
    void setScheduler(Scheduler scheduler, SchedulingParameters scheduling,
        ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters group) {
        if (scheduler == null) {
            throw new IllegalArgumentException("scheduler must not be null");
        }
        scheduling = getDefaultSchedulingIfNull(scheduling);
        release = getDefaultReleaseIfNull(release);
        memory = getDefaultMemoryIfNull(memory);
        group = getDefaultGroupIfNull(group);
        // The check runs before any field is written, so a priority out of range leaves the old
        // parameters in place.
        if (scheduler instanceof PriorityScheduler) {
            ((PriorityScheduler) scheduler).checkSchedulingParameters(scheduling);
        }
        boolean memoryChanged;
        synchronized (Schedulables.schedulables_lock) {
            Scheduler oldScheduler = scheduler_;
            // removeFromFeasibility reports whether the schedulable was in. Only then is it added
            // to the new scheduler, so one that was outside stays outside.
            if (oldScheduler != null && oldScheduler != scheduler
                && oldScheduler.removeFromFeasibility(owner_)) {
                scheduler.addToFeasibility(owner_);
            }
            scheduler_ = scheduler;
            scheduling_ = scheduling;
            // Identity comparison: passing the same object keeps its registration and does not
            // mark the timers stale.
            if (release_ != release) {
                // Releases that become periodic count from now, the current one included.
                if (release instanceof PeriodicParameters && !(release_ instanceof PeriodicParameters)
                    && owner_ instanceof RealtimeThread) {
                    // nextPeriod is set to now, so the first periodic release is the current one.
                    Clock.getRealtimeClock().getTime(((RealtimeThread) owner_).nextPeriod);
                }
                if (release_ != null) {
                    release_.schedulables().remove(owner_);
                }
                release.schedulables().add(owner_);
                release_ = release;
                createTimers();
            }
            // Computed inside the lock and used after it, to push budgets only when the object
            // actually changed.
            memoryChanged = memory_ != memory;
            if (memoryChanged) {
                if (memory_ != null) {
                    memory_.schedulables.remove(owner_);
                }
                if (memory != null) {
                    memory.schedulables.add(owner_);
                }
                memory_ = memory;
            }
            // Only threads are added to or removed from a group's thread set. group_ is still
            // recorded for other schedulables.
            if (group_ != group && owner_ instanceof Thread) {
                if (group_ != null) {
                    ProcessingGroupParametersExtension.getInstance(group_).removeThread((Thread) owner_);
                }
                if (group != null) {
                    ProcessingGroupParametersExtension.getInstance(group).addThread((Thread) owner_);
                }
            }
            group_ = group;
        }
        // Done after the lock is released. The priority is applied again even if it did not
        // change.
        if (owner_ instanceof Thread) {
            Thread thread = (Thread) owner_;
            thread.setPriority(PriorityScheduler.instance().javaPriority(scheduling_));
            if (memoryChanged && thread.isAlive()) {
                pushMemoryBudgets(thread);
            }
        }
    }

    /**
     * Hands the budgets of memory_ to the VM as RealtimeThread does when the thread starts, but
     * without taking the thread's monitor, since this may run under the parameter lock.
     */
    private void pushMemoryBudgets(Thread thread) {
        MemoryParameters memory = memory_;
        // -1 is passed for each budget when there are no memory parameters, which means no budget.
        int maxMemoryAreaBlocks = -1;
        int maxImmortalBlocks = -1;
        int allocationRateBlocks = -1;
        if (memory != null) {
            maxMemoryAreaBlocks = MemoryArea.bytes2blocks(memory.getMaxMemoryArea());
            maxImmortalBlocks = MemoryArea.bytes2blocks(memory.getMaxImmortal());
            allocationRateBlocks = MemoryArea.bytes2blocks(memory.getAllocationRate());
        }
        MemoryArea.setMemoryBudgets(thread, maxMemoryAreaBlocks, maxImmortalBlocks,
            allocationRateBlocks, true);
    }

    void setScheduler(Scheduler scheduler) {
        setScheduler(scheduler, scheduling_, release_, memory_, group_);
    }

    void setSchedulingParameters(SchedulingParameters scheduling) {
        setScheduler(scheduler_, scheduling, release_, memory_, group_);
    }

    boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling) {
        return scheduler_.setIfFeasible(owner_, scheduling, release_, memory_, group_);
    }

    void setReleaseParameters(ReleaseParameters release) {
        setScheduler(scheduler_, scheduling_, release, memory_, group_);
    }

    void setMemoryParameters(MemoryParameters memory) {
        setScheduler(scheduler_, scheduling_, release_, memory, group_);
    }

    void setProcessingGroupParameters(ProcessingGroupParameters group) {
        setScheduler(scheduler_, scheduling_, release_, memory_, group);
    }

    // -----------------------------------------------------------------------
    // feasibility
    // -----------------------------------------------------------------------

    boolean addToFeasibility() {
        return scheduler_.addToFeasibility(owner_);
    }

    boolean removeFromFeasibility() {
        return scheduler_.removeFromFeasibility(owner_);
    }

    /**
     * Takes the schedulable into the analysis only if the result is feasible; otherwise the
     * analysis stays as it was, with or without the schedulable.
     */
    boolean addIfFeasible() {
        synchronized (Schedulables.schedulables_lock) {
            // The schedulable is taken out first, so that the next add re-checks the whole system.
            boolean wasIn = scheduler_.removeFromFeasibility(owner_);
            // addToFeasibility takes the schedulable in even when the result is infeasible. On
            // failure it is removed again only if it was out before, which restores the earlier
            // state.
            if (scheduler_.addToFeasibility(owner_)) {
                return true;
            }
            if (!wasIn) {
                scheduler_.removeFromFeasibility(owner_);
            }
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // releases: deadline miss and cost overrun
    // -----------------------------------------------------------------------

    /**
     * Marks the timers for rebuilding after the release parameters or their handlers changed.
     * They are rebuilt by the schedulable's thread at its next release, not here: this runs under
     * the parameter lock, and the timer thread may need that lock while it holds a timer's lock.
     */
    void createTimers() {
        timersStale_ = true;
    }

    private void rebuildTimers() {
        // The flag is cleared before rebuilding, so a change made during the rebuild marks the
        // timers stale again.
        timersStale_ = false;
        destroyTimer();
        ReleaseParameters release = release_;
        if (release != null && release.missHandler != null) {
            // The timer holds missAt_ itself. Arming it means writing missAt_ and restarting the
            // timer.
            missTimer_ = new OneShotTimer(missAt_, release.missHandler);
        }
    }

    private void destroyTimer() {
        OneShotTimer timer = missTimer_;
        missTimer_ = null;
        if (timer != null) {
            // Stopped before destroyed, so a pending firing is dropped.
            timer.stop();
            timer.destroy();
        }
    }

    /**
     * Arms the miss timer for one release. A periodic release passes its release time and the
     * deadline is counted from it; RealtimeThread.release() passes the absolute deadline of an
     * aperiodic release itself (now + deadline). No deadline arms nothing.
     */
    synchronized void activateMissAndOverrunHandlers(AbsoluteTime time) {
        if (timersStale_) {
            rebuildTimers();
        }
        ReleaseParameters release = release_;
        // Without a miss handler no timer exists, and no deadline is watched.
        if (missTimer_ == null || release == null) {
            return;
        }
        if (release instanceof PeriodicParameters) {
            // The deadline counts from the release time. For example, a release at 1000 ms with a
            // deadline of 200 ms gives missAt_ = 1200 ms.
            time.add(release.deadline, missAt_);
        } else {
            missAt_.set(time);
        }
        // The no-deadline value leaves the timer unarmed.
        if (missAt_.getMilliseconds() == Long.MAX_VALUE) {
            return;
        }
        // Stopping first makes start() count to the new missAt_, even if the previous release left
        // the timer running.
        missTimer_.stop();
        missTimer_.start();
    }

    /**
     * Ends the current release: the miss timer is disarmed, and the overrun handler is released
     * if the release used more CPU time than its cost.
     */
    void stopMissAndOverrunHandlers() {
        AsyncEventHandler overrun = null;
        synchronized (this) {
            if (missTimer_ != null) {
                missTimer_.stop();
            }
            // False before the first release the thread waited for, so that code is never checked
            // for overruns. Cleared here, so a second stop does not check again.
            if (releaseRunning_) {
                releaseRunning_ = false;
                ReleaseParameters release = release_;
                if (release != null && release.overrunHandler != null
                    && release.cost.isGreaterZero() && owner_ instanceof Thread) {
                    long used = CpuTime.getCpuTime((Thread) owner_) - releaseCpuTime_;
                    // For example, CPU time of 5,000,000 ns at the start and 8,000,000 ns now
                    // gives used = 3,000,000 ns. That exceeds a 2 ms cost of 2,000,000 ns, so the
                    // overrun handler is released.
                    if (used > release.cost.toNanos()) {
                        overrun = release.overrunHandler;
                    }
                }
            }
        }
        // released outside this object's lock: the handler may need to start a thread
        if (overrun != null) {
            overrun.releaseHandler();
        }
    }

    /**
     * At the end of the schedulable: the timer is given up.
     */
    synchronized void destroyMissAndOverrunHandlers() {
        destroyTimer();
        // Marked stale so that a later release would build a new timer rather than use the
        // destroyed one.
        timersStale_ = true;
    }

    /**
     * A new release begins: its CPU time is counted from now.
     */
    synchronized void checkStartRelease() {
        // Set before the CPU time is sampled, so the stop that follows is accounted against this
        // sample.
        releaseRunning_ = true;
        resetCost();
    }

    /**
     * Forgets the CPU time used so far in the current release, e.g. when a descheduled periodic
     * thread is scheduled again.
     */
    synchronized void resetCost() {
        if (owner_ instanceof Thread) {
            // Schedulables that are not threads keep their old sample.
            releaseCpuTime_ = CpuTime.getCpuTime((Thread) owner_);
        }
    }
}
