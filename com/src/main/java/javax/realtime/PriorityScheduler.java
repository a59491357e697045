package javax.realtime;

import java.util.Vector;

import com.norrerel.jamaica.lang.PriorityMap;

/**
 * The fixed priority preemptive scheduler, the only scheduler of the system. Its priorities are
 * the Java priorities of the VM's priority map, so a priority it accepts is a valid Java thread
 * priority.
 * <p>
 * Feasibility analysis: a schedulable can meet its release parameters only if its cost is not
 * above its deadline, and the schedulables in the analysis together must not need more than the
 * processor: the sum of cost/period (periodic) and cost/minimum interarrival (sporadic) must not
 * exceed 1. An aperiodic release has no bound on its arrivals; it runs in the time the others
 * leave, so it adds nothing to the sum. A cost of zero means the cost is not known and adds
 * nothing either.
 */
public class PriorityScheduler extends Scheduler {

    /**
     * Slack for rounding when utilisations are summed up, e.g. three times 1/3.
     */
    private static final double ROUNDING = 1e-9;

    private static final PriorityScheduler _instance_ = new PriorityScheduler();

    private final int minPriority_;

    private final int maxPriority_;

    private final int normPriority_;

    /**
     * The schedulables in the feasibility analysis, guarded by Schedulables.schedulables_lock.
     */
    private final Vector<Schedulable> feasibilitySet_ = new Vector<Schedulable>();

    protected PriorityScheduler() {
        PriorityMap map = PriorityMap.getInstance();
        // The background priority (the lowest Java priority of the map) is for idle work only.
        minPriority_ = map.getBackgroundJavaPriority() + 1;
        maxPriority_ = map.getMaxJavaPriority();
        // Integer division rounds down. For example, min 2 and max 11 give 9 / 3 + 2 = 5.
        normPriority_ = (maxPriority_ - minPriority_) / 3 + minPriority_;
    }

    public static PriorityScheduler instance() {
        return _instance_;
    }

    public int getMaxPriority() {
        return maxPriority_;
    }

    public int getMinPriority() {
        return minPriority_;
    }

    /**
     * A third of the way from the lowest to the highest priority.
     */
    public int getNormPriority() {
        return normPriority_;
    }

    /**
     * The Java priority for scheduling parameters: the priority of PriorityParameters, the normal
     * priority for any others.
     */
    int javaPriority(SchedulingParameters scheduling) {
        // Null parameters fail instanceof, so they also get the normal priority.
        return (scheduling instanceof PriorityParameters)
            ? ((PriorityParameters) scheduling).getPriority()
            : normPriority_;
    }

    /**
     * @throws IllegalArgumentException if scheduling gives a priority outside the range of this
     * scheduler.
     */
    void checkSchedulingParameters(SchedulingParameters scheduling) {
        int priority = javaPriority(scheduling);
        // Both ends are allowed.
        if (priority < minPriority_ || priority > maxPriority_) {
            throw new IllegalArgumentException("priority " + priority + " is not in "
                + minPriority_ + ".." + maxPriority_);
        }
    }

    protected boolean addToFeasibility(Schedulable schedulable) {
        synchronized (Schedulables.schedulables_lock) {
            // The contains test stops a schedulable from being counted twice. It stays in the set
            // even when the result is false.
            if (!feasibilitySet_.contains(schedulable)) {
                feasibilitySet_.addElement(schedulable);
            }
            // Checks the whole set, not only the schedulable just added.
            return feasible(null, null);
        }
    }

    protected boolean removeFromFeasibility(Schedulable schedulable) {
        synchronized (Schedulables.schedulables_lock) {
            // True only if it was in the set. PeriodicParameters uses this to decide whom to add
            // back.
            return feasibilitySet_.removeElement(schedulable);
        }
    }

    public boolean isFeasible() {
        synchronized (Schedulables.schedulables_lock) {
            return feasible(null, null);
        }
    }

    /**
     * Whether the feasibility set can be met when schedulable (if not null) is counted with
     * release instead of its own release parameters. schedulable counts even if it is not in
     * the set: a change is checked as if it were taken in.
     */
    private boolean feasible(Schedulable schedulable, ReleaseParameters release) {
        double utilisation = 0.0;
        for (int i = 0; i < feasibilitySet_.size(); i++) {
            Schedulable s = feasibilitySet_.elementAt(i);
            // Compared by identity, so the schedulable's own entry is skipped and release replaces
            // its old parameters.
            if (s != schedulable) {
                double load = load(s.getReleaseParameters());
                // One member whose cost is above its deadline makes the whole set infeasible.
                if (load < 0.0) {
                    return false;
                }
                utilisation += load;
            }
        }
        if (schedulable != null) {
            double load = load(release);
            if (load < 0.0) {
                return false;
            }
            utilisation += load;
        }
        // For example, 5 ms every 10 ms plus 3 ms every 6 ms gives 1.0, which is feasible. 6 ms
        // every 10 ms plus 3 ms every 6 ms gives 1.1, which is not.
        return utilisation <= 1.0 + ROUNDING;
    }

    /**
     * The share of the processor that releases with these parameters need, or -1 if a single
     * release cannot be met (cost above deadline).
     */
    private static double load(ReleaseParameters release) {
        if (release == null) {
            return 0.0;
        }
        // A cost of zero is never above the deadline, so an unknown cost always passes.
        if (release.cost.compareTo(release.deadline) > 0) {
            return -1.0;
        }
        RelativeTime interval = null;
        if (release instanceof PeriodicParameters) {
            interval = ((PeriodicParameters) release).getPeriod();
        } else if (release instanceof SporadicParameters) {
            interval = ((SporadicParameters) release).getMinimumInterarrival();
        }
        // Only periodic and sporadic releases give an interval. Any other kind adds nothing.
        return interval == null ? 0.0 : nanos(release.cost) / nanos(interval);
    }

    private static double nanos(RelativeTime time) {
        // For example, 2 ms and 500000 ns give 2500000. Working in double keeps the millisecond
        // part from overflowing a long.
        return time.getMilliseconds() * 1e6 + time.getNanoseconds();
    }

    /**
     * Memory parameters are feasible for a thread if what it has already allocated fits in each
     * limit that changes.
     */
    private static boolean memoryFeasible(Schedulable schedulable, MemoryParameters memory) {
        // Null memory parameters and schedulables that are not threads are always accepted.
        if (memory == null || !(schedulable instanceof Thread)) {
            return true;
        }
        Thread thread = (Thread) schedulable;
        MemoryParameters old = schedulable.getMemoryParameters();
        // A thread without memory parameters counts as having no limit before the change.
        long oldMaxMemoryArea = old == null ? MemoryParameters.NO_MAX : old.getMaxMemoryArea();
        long oldMaxImmortal = old == null ? MemoryParameters.NO_MAX : old.getMaxImmortal();
        return memory.checkFeasibility(thread, false, memory.getMaxMemoryArea(), oldMaxMemoryArea)
            && memory.checkFeasibility(thread, true, memory.getMaxImmortal(), oldMaxImmortal);
    }

    public boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release,
        MemoryParameters memory, ProcessingGroupParameters group) {
        // Keeps the current scheduling parameters.
        return setIfFeasible(schedulable, schedulable.getSchedulingParameters(), release, memory,
            group);
    }

    /**
     * The check and the change happen under the lock of all parameter changes, so no other
     * change can come in between.
     *
     * @throws IllegalArgumentException if scheduling gives a priority outside the range.
     */
    public boolean setIfFeasible(Schedulable schedulable, SchedulingParameters scheduling,
        ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters group) {
        if (schedulable == null) {
            throw new IllegalArgumentException("schedulable must not be null");
        }
        // Checked before the lock, so a bad priority throws rather than returning false.
        checkSchedulingParameters(scheduling);
        synchronized (Schedulables.schedulables_lock) {
            // Both checks come before any change, so false leaves every parameter as it was. The
            // schedulable counts with release even if it is not yet in the set.
            if (!feasible(schedulable, release) || !memoryFeasible(schedulable, memory)) {
                return false;
            }
            if (schedulable instanceof RealtimeThread) {
                ((RealtimeThread) schedulable).parameters()
                    .setScheduler(this, scheduling, release, memory, group);
            } else {
                schedulable.setScheduler(this, scheduling, release, memory, group);
            }
            return true;
        }
    }
}
