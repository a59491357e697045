package com.norrerel.jamaica.lang;

/**
 * CPU time used by threads, as measured by the VM. All times are in
 * nanoseconds.
 */
public final class CpuTime
{
    /** Only static methods; there are no instances. */
    private CpuTime() {throw new InternalError("This class must not be instantiated");}

    /**
     * CPU time the thread has spent executing in user mode, that is in its
     * own code and the VM's.
     *
     * @param t the thread
     * @return the time in nanoseconds, 0 for a thread that has not started
     *         or has ended.
     */
    public static long getCpuTime(Thread t)
    {
        // false: user mode only, without operating system time.
        return known(nativeGetCpuTime(t, false));
    }

    /**
     * Total CPU time the thread has used: the time of getCpuTime plus the
     * time the operating system spent on the thread's behalf.
     *
     * @param t the thread
     * @return the time in nanoseconds, 0 for a thread that has not started
     *         or has ended.
     */
    public static long getTotalCpuTime(Thread t)
    {
        // true: includes the time the operating system spent on the thread.
        return known(nativeGetCpuTime(t, true));
    }

    /**
     * The VM answers -1 for a thread it does not measure (not started or
     * ended); such a thread has used no time that can still be counted.
     */
    private static long known(long time)
    {
        // Any negative answer becomes 0, so callers cannot tell an unmeasured thread from one that
        // used no time.
        return time < 0 ? 0 : time;
    }

    /**
     * Method from VM.
     *
     * @param t the thread, must not be null
     * @param total whether to include the time spent in the operating system
     * @return the CPU time in nanoseconds, or -1 if t is not alive
     */
    private static native long nativeGetCpuTime(Thread t, boolean total);
}
