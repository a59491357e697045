/*
 * Checks the rules beneath handlers and waits: which handlers a fire releases after addHandler,
 * removeHandler and setHandler, how a signal number reaches the handlers added for it, and how
 * Wait reacts to a plain interrupt compared with an interrupt of a waiting RealtimeThread. Signals
 * are delivered by calling the private static signalReceived of POSIXSignalHandler through
 * reflection.
 */
package javax.realtime;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import com.norrerel.jamaica.lang.AsynchronouslyInterruptedError;
import com.norrerel.jamaica.lang.Wait;

/**
 * The rules events, signals and interruptible waits rest on.
 */
class AsyncRulesTest {

    /**
     * Builds a handler that puts its name into seen on each release, so the test can read back
     * which handlers ran and how often.
     */
    static AsyncEventHandler named(String name, BlockingQueue<String> seen) {
        return new AsyncEventHandler(() -> seen.add(name));
    }

    @Test
    void eachAttachedHandlerIsReleasedOnceByAFire() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        AsyncEventHandler a = named("a", seen), b = named("b", seen);
        AsyncEvent event = new AsyncEvent();
        event.addHandler(a);
        // Adding a handler twice still yields one release per fire, and b, which is removed before
        // the fire, yields none.
        event.addHandler(a);
        event.addHandler(b);
        event.removeHandler(b);
        event.fire();
        assertEquals("a", seen.poll(10, SECONDS));
        event.setHandler(b); // replaces a
        event.fire();
        assertEquals("b", seen.poll(10, SECONDS));
        // A null handler clears the handlers, so the next fire releases nothing within 100 ms.
        event.setHandler(null);
        event.fire();
        assertNull(seen.poll(100, MILLISECONDS));
    }

    @Test
    void aSignalReleasesTheHandlersAddedForIt() throws Exception {
        // signalReceived is private, and setAccessible lets the test deliver a signal number
        // directly.
        Method vm = POSIXSignalHandler.class.getDeclaredMethod("signalReceived", int.class);
        vm.setAccessible(true);
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        AsyncEventHandler usr1 = named("usr1", seen);
        // The signal numbers 0 and 65 and a null handler are each refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(0, usr1));
        assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(65, usr1));
        assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(10, null));
        POSIXSignalHandler.addHandler(10, usr1);
        vm.invoke(null, 12); // no handler for it
        vm.invoke(null, 10);
        assertEquals("usr1", seen.poll(10, SECONDS));
        POSIXSignalHandler.removeHandler(10, usr1);
        // After removeHandler, the same signal releases nothing.
        vm.invoke(null, 10);
        assertNull(seen.poll(100, MILLISECONDS));
    }

    @Test
    void aPlainInterruptEndsTheWaitAndStaysSet() throws Exception {
        Object lock = new Object();
        // With the interrupt already pending, Wait.wait returns instead of blocking and leaves the
        // flag set. Thread.interrupted reads and clears the flag, so Wait.sleep can then be
        // checked the same way.
        Thread.currentThread().interrupt();
        synchronized (lock) {
            Wait.wait(lock);
        }
        assertTrue(Thread.interrupted());
        Thread.currentThread().interrupt();
        Wait.sleep(60_000);
        assertTrue(Thread.interrupted());
    }

    @Test
    void anAsynchronousInterruptEndsTheWaitWithAnError() throws Exception {
        BlockingQueue<Throwable> thrown = new LinkedBlockingQueue<>();
        Object lock = new Object();
        RealtimeThread waiter = new RealtimeThread(null, null, null, null, null, () -> {
            synchronized (lock) {
                try {
                    Wait.wait(lock);
                } catch (Throwable t) {
                    thrown.add(t);
                }
            }
        });
        waiter.start();
        // Polls until the waiter is blocked, so the interrupt hits Wait.wait rather than the
        // thread's start.
        while (waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        // Interrupting a RealtimeThread inside Wait.wait ends the wait with
        // AsynchronouslyInterruptedError, whose cause is the generic
        // AsynchronouslyInterruptedException.
        waiter.interrupt();
        Throwable t = thrown.poll(10, SECONDS);
        assertTrue(t instanceof AsynchronouslyInterruptedError, String.valueOf(t));
        assertSame(AsynchronouslyInterruptedException.getGeneric(), t.getCause());
    }
}
