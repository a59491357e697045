package com.norrerel.jamaica.lang;

import com.norrerel.util.Threads;

import javax.realtime.AsynchronouslyInterruptedException;

/** Provides methods to wait for a specified Object, Time, or Thread termination.
 *  In contrast to the similar methods in Object or Thread, respectively,
 *  all these methods may throw AsynchronouslyInterruptedError if
 *  the waiting is interrupted by an AsynchronouslyInterruptedException.
 */
public class Wait
{
    static
    {
        // Installs a handler, when this class is loaded, that turns an
        // AsynchronouslyInterruptedException seen by Threads into an
        // AsynchronouslyInterruptedError.
        Threads.setInterruptHandler(new Threads.InterruptHandler()
        {
            public void handle(InterruptedException e)
              throws AsynchronouslyInterruptedError
            {
                checkForAsynchronouslyInterruptedException(e);
            }
        });
    }

/**
 * Wait on the specified object, with an optional nanosecond resolution.
 * See java.lang.Object.wait(...) for details.
 *
 * @param obj  Object to wait on.
 * @param millis number of milliseconds to wait for a notification
 * @param nanos additional number of nanoseconds to wait
 *
 * @exception AsynchronouslyInterruptedError
 *  The current Thread has been interrupted by an AsynchronouslyInterruptedException.
 */
    public static void wait(Object obj, long millis, int nanos)
    {
        Threads.wait(obj, millis, nanos);
    }

/**
 * Wait on the specified object, defaulting to millisecond resolution.
 * See java.lang.Object.wait(...) for details.
 *
 * @param obj  Object to wait on.
 * @param millis number of milliseconds to wait
 *
 * @exception AsynchronouslyInterruptedError
 */
     public static void wait(Object obj, long millis)
    {
        Threads.wait(obj, millis);
    }

/**
 * Wait indefinitely on the specified object.
 * See java.lang.Object.wait(...) for details.
 *
 * @param obj  Object to wait on.
 *
 * @exception AsynchronouslyInterruptedError
 */
     public static void wait(Object obj)
    {
        Threads.wait(obj);
    }

/**
 * Cause the current Thread to sleep.
 * See java.lang.Thread.sleep(...) for details.
 *
 * @param millis number of milliseconds to sleep
 * @param nanos additional number of nanoseconds to sleep
 *
 * @exception AsynchronouslyInterruptedError
 */
    public static void sleep(long millis, int nanos)
    {
        Threads.sleep(millis, nanos);
    }

/**
 * Cause the current Thread to sleep.
 * See java.lang.Thread.sleep(...) for details.
 *
 * @param millis number of milliseconds to sleep
 *
 * @exception AsynchronouslyInterruptedError
 */
     public static void sleep(long millis)
    {
        Threads.sleep(millis);
    }

/**
 * Join a Thread (see java.lang.Thread.join for details)
 *
 * @param t the Thread
 *
 * @exception AsynchronouslyInterruptedError
 */
     public static void join(Thread t)
    {
        Threads.join(t);
    }

    public static InterruptedException newInterruptedException()
      throws AsynchronouslyInterruptedException
    {
        // Throws first if an AsynchronouslyInterruptedException is pending, so a plain
        // InterruptedException is returned only when none is pending.
        LowLevelRTSJ.throwPendingAsynchronouslyInterruptedException();
        return new InterruptedException();
    }

    public static void throwInterruptedException()
      throws InterruptedException
    {
        throw newInterruptedException();
    }

    /** Conditionally throw an AsynchronouslyInterruptedError.
     *  If e is AsynchronouslyInterruptedException, a new AsynchronouslyInterruptedError
     *  is created and thrown, otherwise, this method has no effect.
     */
    public static void checkForAsynchronouslyInterruptedException(InterruptedException e)
      throws AsynchronouslyInterruptedError
    {
        // Wraps the exception in an unchecked Error so it can pass through code that does not
        // declare InterruptedException.
        if (e instanceof AsynchronouslyInterruptedException) throw new AsynchronouslyInterruptedError(e);
    }

    /** Conditionally throw an AsynchronouslyInterruptedError.
     *  Checks, if an AsynchronouslyInterruptedException is pending for the current Thread,
     *  and if so, throws a corresponding AsynchronouslyInterruptedError.
     */
    public static void checkPendingAsynchronouslyInterruptedException()
      throws AsynchronouslyInterruptedError
    {
        // Catches the checked exception only to rethrow it as an AsynchronouslyInterruptedError;
        // nothing happens when none is pending.
        try {LowLevelRTSJ.throwPendingAsynchronouslyInterruptedException();}
        catch (AsynchronouslyInterruptedException e) {checkForAsynchronouslyInterruptedException(e);}
    }
}
