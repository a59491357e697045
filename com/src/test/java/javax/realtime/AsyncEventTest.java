/*
 * Drives asynchronous events, one-shot timers and periodic timers through handlers that record
 * each release, and checks when and where those releases run. In the timer tests, each handler
 * comes from recorder and puts the time of each release into a blocking queue, and the test thread
 * reads that queue through next with a ten-second limit. Timing checks use now() and notBefore
 * from RealtimeThreadTest, so they assert only that a release comes no earlier than its due time
 * and never set an upper bound. The fire test swaps the default uncaught exception handler and
 * restores it in a finally block.
 */
package javax.realtime;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static javax.realtime.RealtimeThreadTest.notBefore;
import static javax.realtime.RealtimeThreadTest.now;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * One run per job of asynchronous events and timers, each from its start on the stand-in.
 */
class AsyncEventTest {

    /**
     * Returns the absolute time ms milliseconds after now. For example, in(60) is now plus a
     * RelativeTime of 60 ms and 0 ns, which is the form the absolute timers and reschedule take.
     */
    static AbsoluteTime in(long ms) {
        return now().add(new RelativeTime(ms, 0));
    }

    /** A handler that puts the time of each release it handles into times. */
    static AsyncEventHandler recorder(BlockingQueue<AbsoluteTime> times) {
        return new AsyncEventHandler(() -> times.add(now()));
    }

    /**
     * Waits up to ten seconds for the next recorded release and fails with "no firing" if none
     * comes, so a lost release shows up as a failure rather than a hang.
     */
    static AbsoluteTime next(BlockingQueue<AbsoluteTime> times) throws InterruptedException {
        AbsoluteTime t = times.poll(10, SECONDS);
        assertNotNull(t, "no firing");
        return t;
    }

    @Test
    void fireReleasesEachHandlerOncePerFireOnARealtimeThread() throws Exception {
        // The priority is one below the maximum, and the loop at the end compares it against the
        // thread that ran each release of logic.
        int priority = PriorityScheduler.instance().getMaxPriority() - 1;
        BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
        CountDownLatch firstRuns = new CountDownLatch(1);
        CountDownLatch firesDone = new CountDownLatch(1);
        AsyncEventHandler logic = new AsyncEventHandler(new PriorityParameters(priority),
                null, null, null, null, () -> {
                    seen.add(Thread.currentThread());
                    // Only the first release takes this branch. It holds itself open until all
                    // three fires are made and then throws, so the later fires arrive while a
                    // release is still running, and the throw must reach the uncaught exception
                    // handler.
                    if (firstRuns.getCount() > 0) {
                        firstRuns.countDown();
                        try {
                            firesDone.await();
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                        throw new IllegalStateException("first release fails");
                    }
                });
        // This handler is given by overriding handleAsyncEvent rather than by logic. It records a
        // marker string, so its releases can be counted apart from those of logic.
        AsyncEventHandler overriding = new AsyncEventHandler() {
            public void handleAsyncEvent() {
                seen.add("override");
            }
        };
        AsyncEvent event = new AsyncEvent();
        event.addHandler(logic);
        event.addHandler(overriding);
        BlockingQueue<Throwable> reported = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Collects whatever escapes a release. The old handler is put back in the finally block so
        // later tests see the usual behaviour.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> reported.add(e));
        try {
            event.fire();
            // Waits until the first release of logic is inside its blocking branch, so the next
            // two fires happen while it runs.
            assertTrue(firstRuns.await(10, SECONDS));
            event.fire(); // both come while the first release of logic runs
            event.fire();
            firesDone.countDown();
            List<Object> all = new ArrayList<>();
            // Three fires release each of the two handlers three times, which gives six entries:
            // three markers and three threads.
            for (int i = 0; i < 6; i++) {
                all.add(seen.poll(10, SECONDS));
            }
            assertEquals("first release fails", reported.poll(10, SECONDS).getMessage());
            // A seventh entry must not come within 100 ms, so each fire released each handler
            // once, even though logic's first release failed.
            assertNull(seen.poll(100, MILLISECONDS));
            assertEquals(3, all.stream().filter("override"::equals).count());
            for (Object o : all) {
                if (!"override".equals(o)) {
                    // Every release of logic ran on a RealtimeThread other than the test thread,
                    // at the priority given in its PriorityParameters.
                    assertTrue(o instanceof RealtimeThread && o != Thread.currentThread(), "ran on " + o);
                    assertEquals(priority, ((Thread) o).getPriority());
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    @Test
    void oneShotTimerFiresOnceNotBeforeItsTime() throws Exception {
        BlockingQueue<AbsoluteTime> rel = new LinkedBlockingQueue<>(), abs = new LinkedBlockingQueue<>();
        BlockingQueue<AbsoluteTime> never = new LinkedBlockingQueue<>(), enabled = new LinkedBlockingQueue<>();
        // A negative relative time is refused when the timer is constructed.
        assertThrows(IllegalArgumentException.class,
                () -> new OneShotTimer(new RelativeTime(-1, 0), recorder(never)));
        OneShotTimer relative = new OneShotTimer(new RelativeTime(40, 0), recorder(rel));
        AbsoluteTime at = in(60);
        OneShotTimer absolute = new OneShotTimer(at, recorder(abs));
        // start(true) starts a timer disabled. Here disabled stays so and must not release, while
        // later is enabled right after its start and must release.
        OneShotTimer disabled = new OneShotTimer(new RelativeTime(20, 0), recorder(never));
        OneShotTimer later = new OneShotTimer(new RelativeTime(30, 0), recorder(enabled));
        OneShotTimer stopped = new OneShotTimer(new RelativeTime(30, 0), recorder(never));
        AbsoluteTime started = now();
        relative.start();
        absolute.start();
        disabled.start(true);
        later.start(true);
        later.enable();
        stopped.start();
        // stop returns true for the timer it actually stopped, and the second call finds the timer
        // already stopped and returns false.
        assertTrue(stopped.stop());
        assertFalse(stopped.stop());
        // Starting a timer that is already running throws IllegalStateException.
        assertThrows(IllegalStateException.class, relative::start);
        AbsoluteTime relAt = relative.getFireTime();
        // A relative timer's fire time is fixed at start, so it is no earlier than the start time
        // plus 40 ms. An absolute timer keeps exactly the time it was given.
        notBefore(started.add(new RelativeTime(40, 0)), relAt);
        assertEquals(at, absolute.getFireTime());
        notBefore(relAt, next(rel));
        notBefore(at, next(abs));
        next(enabled);
        // 150 ms after the other timers have fired, the never queue is still empty, so neither the
        // disabled timer nor the stopped timer released.
        assertNull(never.poll(150, MILLISECONDS));
        // Polls with zero wait to check that neither one-shot timer queued a second release.
        assertNull(rel.poll(0, MILLISECONDS));
        assertNull(abs.poll(0, MILLISECONDS));
        // After its single firing, a one-shot timer no longer runs.
        assertFalse(relative.isRunning());
    }

    @Test
    void periodicTimerFiresEveryIntervalUntilStopped() throws Exception {
        BlockingQueue<AbsoluteTime> ticks = new LinkedBlockingQueue<>();
        long interval = 40;
        // The first release is due 30 ms from now, and later ones every 40 ms after that.
        AbsoluteTime start = in(30);
        PeriodicTimer timer = new PeriodicTimer(start, new RelativeTime(interval, 0), recorder(ticks));
        timer.start();
        List<AbsoluteTime> seen = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            seen.add(next(ticks));
        }
        AbsoluteTime stoppedAt = now();
        assertTrue(timer.stop());
        // Gathers any releases still queued or arriving after stop, and ends after a wait of three
        // intervals (120 ms) in which nothing arrives.
        for (AbsoluteTime t; (t = ticks.poll(3 * interval, MILLISECONDS)) != null; ) {
            seen.add(t);
        }
        // A release is never made before its time, so after stop() at most the firings due by then
        // are handled.
        long due = stoppedAt.subtract(start).getMilliseconds() / interval + 1;
        // For example, stopping 115 ms after start gives 115 / 40 + 1 = 3 due releases, at 0, 40
        // and 80 ms, so no more than 3 may be seen.
        assertTrue(seen.size() <= due, seen.size() + " firings, " + due + " due");
        for (int k = 0; k < seen.size(); k++) {
            // Release k must come no earlier than start plus k intervals, so release 2 comes no
            // earlier than start + 80 ms.
            notBefore(start.add(new RelativeTime(k * interval, 0)), seen.get(k));
        }

        // With a null start and a zero interval, the timer releases once and then stops running,
        // as the next three lines check.
        PeriodicTimer once = new PeriodicTimer(null, new RelativeTime(), recorder(ticks));
        once.start();
        next(ticks);
        assertNull(ticks.poll(150, MILLISECONDS));
        assertFalse(once.isRunning());
    }

    @Test
    void rescheduleMovesAPendingFiringOrTheNextStart() throws Exception {
        BlockingQueue<AbsoluteTime> fired = new LinkedBlockingQueue<>();
        OneShotTimer timer = new OneShotTimer(in(40), recorder(fired));
        timer.start();
        // Rescheduling while the firing is pending moves it 10 s out, so nothing arrives at the
        // original 40 ms target.
        timer.reschedule(in(10_000));
        assertNull(fired.poll(100, MILLISECONDS)); // the first target has passed
        AbsoluteTime target = in(60);
        // After this second reschedule, getFireTime reports exactly the new target, and the
        // release comes no earlier than it.
        timer.reschedule(target);
        assertEquals(target, timer.getFireTime());
        notBefore(target, next(fired));

        timer.reschedule(new RelativeTime(30, 0)); // after firing: for the next start
        AbsoluteTime started = now();
        timer.start();
        // The 30 ms given after the firing applies to this start and is counted from it.
        notBefore(started.add(new RelativeTime(30, 0)), next(fired));
        timer.start();
        timer.reschedule(new RelativeTime(10_000, 0)); // while pending: also for the next start
        timer.stop();
        started = now();
        timer.start();
        // The 10 s given while the firing was pending sets the fire time of this restart,
        // replacing the earlier 30 ms.
        notBefore(started.add(new RelativeTime(10_000, 0)), timer.getFireTime());
        timer.stop();

        // Two calls give two different AperiodicParameters objects.
        assertTrue(timer.createReleaseParameters() instanceof AperiodicParameters);
        assertNotSame(timer.createReleaseParameters(), timer.createReleaseParameters());
        // A timer cannot be fired directly, only through start.
        assertThrows(UnsupportedOperationException.class, timer::fire);
        timer.destroy();
        // After destroy, every call listed here throws IllegalStateException, including a second
        // destroy.
        for (Executable call : new Executable[] { timer::start, timer::stop, timer::enable,
                timer::disable, timer::destroy, timer::isRunning, timer::getFireTime, timer::getClock,
                timer::createReleaseParameters, () -> timer.reschedule(in(10)) }) {
            assertThrows(IllegalStateException.class, call);
        }
    }

    @Test
    void scopedTimerHasItsOwnWaitThreadWhichDestroyStops() throws Exception {
        BlockingQueue<AbsoluteTime> fired = new LinkedBlockingQueue<>();
        OneShotTimer heapTimer = new OneShotTimer(new RelativeTime(10, 0), recorder(fired));
        Thread shared = heapTimer.waitThread();
        // A timer made in heap memory waits on the shared static wait thread of Timer.
        assertSame(Timer.staticWaitThread, shared);
        Thread[] own = new Thread[1];
        // A timer made inside a 64 KiB LTMemory gets its own wait thread, and its destroy inside
        // the scope ends that thread, as isAlive shows once the scope is left.
        new LTMemory(64 * 1024).enter(() -> {
            OneShotTimer scoped = new OneShotTimer(new RelativeTime(10, 0), recorder(fired));
            own[0] = scoped.waitThread();
            scoped.start();
            try {
                next(fired);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            scoped.destroy();
        });
        assertNotSame(shared, own[0]);
        assertFalse(own[0].isAlive());
        heapTimer.start();
        next(fired);
        // Destroying a heap timer leaves the shared wait thread alive.
        heapTimer.destroy();
        assertTrue(shared.isAlive());
    }
}
