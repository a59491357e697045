package javax.realtime;

/**
 * A scheduler decides which schedulable runs, and it keeps the feasibility analysis: the set of
 * schedulables whose release parameters it has promised to meet.
 */
public abstract class Scheduler {

    /**
     * Subclasses supply the feasibility set and its analysis; this base class keeps no state, so
     * construction has nothing to set up.
     */
    protected Scheduler() {
    }

    /**
     * Takes schedulable into the feasibility analysis, even if the result is not feasible.
     *
     * @return whether the system is feasible with it.
     */
    protected abstract boolean addToFeasibility(Schedulable schedulable);

    /**
     * @return whether schedulable was in the feasibility analysis.
     */
    protected abstract boolean removeFromFeasibility(Schedulable schedulable);

    /**
     * @return whether every schedulable in the feasibility analysis can meet its parameters.
     */
    public abstract boolean isFeasible();

    /**
     * Installs release, memory and group parameters on schedulable if the system with them is
     * feasible; otherwise leaves everything as it was.
     *
     * @return whether they were installed.
     */
    public abstract boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release,
        MemoryParameters memory, ProcessingGroupParameters group);

    /**
     * Like the form above, with scheduling parameters as well.
     */
    public abstract boolean setIfFeasible(Schedulable schedulable,
        SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
        ProcessingGroupParameters group);
}
