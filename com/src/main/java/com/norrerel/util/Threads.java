package com.norrerel.util;

import com.norrerel.jamaica.lang.LowLevelRTSJ;

import javax.realtime.AsynchronouslyInterruptedException;

/**
 * Waiting, sleeping and joining without checked exceptions. When one of these is interrupted, the
 * installed InterruptHandler gets the InterruptedException, or the pending
 * AsynchronouslyInterruptedException if there is one; the handler may throw an unchecked
 * exception. If it returns, the thread keeps its interrupt status and the call returns early.
 */
public final class Threads
{
    /**
     * Called with the exception when a wait, sleep or join of this class is interrupted.
     */
    public interface InterruptHandler
    {
        void handle(InterruptedException e);
    }

    /**
     * Volatile, so a handler installed by one thread is seen by all others; null means no handler
     * is called.
     */
    private static volatile InterruptHandler _interruptHandler_;

    private Threads()
    {
    }

    /**
     * Installs the handler for interrupted waits; it replaces any handler installed before.
     */
    public static void setInterruptHandler(InterruptHandler handler)
    {
        _interruptHandler_ = handler;
    }

    /**
     * Like Object.wait(long, int); the caller must hold the monitor of obj.
     */
    public static void wait(Object obj, long millis, int nanos)
    {
        try {
            obj.wait(millis, nanos);
        } catch (InterruptedException e) {
            // Once this returns, the wait ends early, and the caller cannot tell that from a
            // timeout or notify by the return alone.
            interrupted(e);
        }
    }

    /**
     * Like Object.wait(long); the caller must hold the monitor of obj.
     */
    public static void wait(Object obj, long millis)
    {
        try {
            obj.wait(millis);
        } catch (InterruptedException e) {
            interrupted(e);
        }
    }

    /**
     * Like Object.wait(); the caller must hold the monitor of obj.
     */
    public static void wait(Object obj)
    {
        try {
            obj.wait();
        } catch (InterruptedException e) {
            interrupted(e);
        }
    }

    /**
     * Like Thread.sleep(long, int).
     */
    public static void sleep(long millis, int nanos)
    {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
            interrupted(e);
        }
    }

    /**
     * Like Thread.sleep(long).
     */
    public static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            interrupted(e);
        }
    }

    /**
     * Like t.join().
     */
    public static void join(Thread t)
    {
        try {
            t.join();
        } catch (InterruptedException e) {
            interrupted(e);
        }
    }

    /**
     * The JDK clears the interrupt status when it throws InterruptedException, so after a plain
     * interrupt it is set again once the handler has returned. An asynchronous interrupt is taken
     * from the VM (which clears it) and goes to the handler alone.
     */
    private static void interrupted(InterruptedException e)
    {
        InterruptedException delivered = e;
        // The VM keeps an asynchronous interrupt apart from the interrupt status; the handler gets
        // it in place of the plain exception.
        try {
            // Throws only when an asynchronous interrupt is pending; otherwise delivered stays e.
            LowLevelRTSJ.throwPendingAsynchronouslyInterruptedException();
        } catch (AsynchronouslyInterruptedException aie) {
            delivered = aie;
        }
        // Read once, so a concurrent setInterruptHandler cannot change the handler between the
        // null test and the call.
        InterruptHandler handler = _interruptHandler_;
        if (handler != null) {
            handler.handle(delivered);
        }
        // Skipped when the handler throws, so the interrupt status then stays clear; after an
        // asynchronous interrupt it also stays clear.
        if (delivered == e) {
            Thread.currentThread().interrupt();
        }
    }
}
