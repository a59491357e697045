package javax.realtime;

/**
 * An object the real-time scheduler runs: a RealtimeThread or an asynchronous event handler.
 * It holds its scheduling, release, memory and processing group parameters, and it can be taken
 * into or out of the scheduler's feasibility analysis.
 */
public interface Schedulable extends Runnable {

    /**
     * Takes this into the feasibility analysis of its scheduler.
     *
     * @return whether the system with this is feasible.
     */
    boolean addToFeasibility();

    /**
     * Takes this out of the feasibility analysis.
     *
     * @return whether this was in it.
     */
    boolean removeFromFeasibility();

    /**
     * Takes this into the feasibility analysis only if the system stays feasible.
     *
     * @return whether it was taken in.
     */
    boolean addIfFeasible();

    MemoryParameters getMemoryParameters();

    ProcessingGroupParameters getProcessingGroupParameters();

    ReleaseParameters getReleaseParameters();

    Scheduler getScheduler();

    SchedulingParameters getSchedulingParameters();

    void setMemoryParameters(MemoryParameters memory);

    void setProcessingGroupParameters(ProcessingGroupParameters group);

    void setReleaseParameters(ReleaseParameters release);

    /**
     * Replaces all five parameters in one call. The single-parameter setters below change one and
     * keep the rest.
     */
    void setScheduler(Scheduler scheduler, SchedulingParameters scheduling,
        ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters group);

    /**
     * Moves the schedulable to scheduler, keeping its current parameters.
     */
    void setScheduler(Scheduler scheduler);

    void setSchedulingParameters(SchedulingParameters scheduling);

    /**
     * The setIfFeasible forms install the given parameters only if the system with them is
     * feasible; the parameters not named keep their values.
     *
     * @return whether they were installed.
     */
    boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory,
        ProcessingGroupParameters group);

    /**
     * Same rule as above: each unnamed parameter keeps its value.
     */
    boolean setIfFeasible(ReleaseParameters release, ProcessingGroupParameters group);

    boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory);

    boolean setIfFeasible(SchedulingParameters scheduling, ReleaseParameters release,
        MemoryParameters memory);

    boolean setIfFeasible(SchedulingParameters scheduling, ReleaseParameters release,
        MemoryParameters memory, ProcessingGroupParameters group);

    /**
     * Single-parameter forms of setIfFeasible. Each returns whether the value was installed.
     */
    boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group);

    boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling);

    boolean setReleaseParametersIfFeasible(ReleaseParameters release);

    boolean setMemoryParametersIfFeasible(MemoryParameters memory);
}
