package com.norrerel.jamaica.scheduler;

/**
 * The scheduling states of a thread as the scheduler records them. The VM
 * reports these codes, for example in the thread pool snapshot (see
 * com.norrerel.jamaica.lang.ThreadAttributes). Each code is named after the
 * state of java.lang.Thread.State it corresponds to, and has its ordinal.
 */
public final class ThreadState
{
    /** Created, not yet started. */
    public static final int NEW = 0;

    /** Ready to run: running on a processor or waiting for one. */
    public static final int RUNNABLE = 1;

    /** Waiting to enter a monitor. */
    public static final int BLOCKED = 2;

    /** Waiting without a timeout (wait, join, or parked). */
    public static final int WAITING = 3;

    /** Waiting with a timeout (sleep, or wait, join or park with a timeout). */
    public static final int TIMED_WAITING = 4;

    /**
     * Run to its end. The scheduling data of such a thread is no longer
     * updated, so it is not checked for consistency.
     */
    public static final int TERMINATED = 5;

    /** Names indexed by state code. */
    private static final String[] _names_ =
    {
        "NEW", "RUNNABLE", "BLOCKED", "WAITING", "TIMED_WAITING", "TERMINATED"
    };

    /** Only static members; there are no instances. */
    private ThreadState() {throw new InternalError("This class must not be instantiated");}

    /**
     * Printable name of a state code.
     *
     * @param state a state code
     * @return the name of state, for example "BLOCKED" for 2; a code that is
     *         not a state gives "UNKNOWN(" + state + ")".
     */
    public static String threadStateToString(int state)
    {
        // The code is the index, so _names_ must list the names in code order. A negative code or
        // one past TERMINATED gives, for example, "UNKNOWN(6)".
        return (0 <= state && state < _names_.length) ? _names_[state]
                                                      : "UNKNOWN(" + state + ")";
    }
}
