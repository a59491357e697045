/*
 * Exercises real-time threads end to end: each test builds a thread from some mix of priority,
 * release, memory and group parameters, runs it through run, and then checks what its logic
 * recorded against the clock. The static helpers are shared, and ReleaseRulesTest also uses them.
 * ms and now build times, and notBefore and inPeriod check a recorded time against a boundary. run
 * starts a thread if it is still new, joins it for up to 20 s and rethrows anything its logic
 * threw. await polls a condition every 5 ms. Threads write their results into lists or arrays, and
 * the tests read them only after a join or an await.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.norrerel.jamaica.lang.ProcessingGroupParametersExtension;
import com.norrerel.jamaica.lang.Wait;

/** One run per job of real-time threads, on the stand-in. */
class RealtimeThreadTest {

    static RelativeTime ms(long ms) {
        return new RelativeTime(ms, 0);
    }

    static AbsoluteTime now() {
        return Clock.getRealtimeClock().getTime();
    }

    /**
     * An actual time equal to the expected one passes, since the check is compareTo >= 0.
     */
    static void notBefore(AbsoluteTime expected, AbsoluteTime actual) {
        assertTrue(actual.compareTo(expected) >= 0, actual + " is before " + expected);
    }

    /** A release of a period of at least 200 ms: at or after its boundary, before the next one. */
    static void inPeriod(AbsoluteTime boundary, long period, AbsoluteTime actual) {
        notBefore(boundary, actual);
        // Upper end of the window: with boundary 400 and period 200, a release at 599 passes and
        // one at 600 fails.
        AbsoluteTime next = boundary.add(ms(period));
        assertTrue(actual.compareTo(next) < 0, actual + " is not before " + next);
    }

    /** Runs t to its end and rethrows what its logic threw. */
    static void run(RealtimeThread t) throws Throwable {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        // Set before start so that an exception from the logic is captured here and fails the test
        // with its own error, rather than going to the default handler.
        t.setUncaughtExceptionHandler((th, e) -> thrown.set(e));
        // Lets a caller start the thread itself, for instance with a phasing policy or to wait for
        // it while it runs, and still use run to join it.
        if (t.getState() == Thread.State.NEW) {
            t.start();
        }
        // The join is bounded, so a thread that never ends fails the test rather than hanging it.
        t.join(20000);
        assertFalse(t.isAlive(), "still running");
        if (thrown.get() != null) {
            throw thrown.get();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 2000 polls of 5 ms, so the wait is bounded at roughly 10 s plus the time the
        // checks take.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
        // Checked once more, so a condition that turns true during the last sleep still passes.
        assertTrue(condition.getAsBoolean(), "condition not reached");
    }

    static RealtimeThread periodic(HighResolutionTime start, long period, Runnable logic) {
        // Only release parameters are given; scheduling, memory and group parameters stay null.
        return new RealtimeThread(null, new PeriodicParameters(start, ms(period)), null, null, null, logic);
    }

    @Test
    void startRunsLogicAtItsPriorityAndStartTime() throws Throwable {
        List<Object> seen = new ArrayList<>();
        RealtimeThread t = new RealtimeThread(new PriorityParameters(7), null, null, null, null,
            () -> Collections.addAll(seen, RealtimeThread.currentRealtimeThread(),
                Thread.currentThread().getPriority()));
        // The generated name carries the priority and whether the release is periodic.
        assertEquals("RealtimeThread[pri=7,aperiodic]", t.getName());
        run(t);
        // Inside its logic, the thread saw itself as the current real-time thread and ran at
        // priority 7.
        assertEquals(List.of(t, 7), seen);
        AbsoluteTime[] ran = new AbsoluteTime[1];
        AbsoluteTime before = now();
        // A subclass that overrides run instead of passing logic; its relative start of 60 ms must
        // delay the first run at least 60 ms past the time taken just before.
        RealtimeThread sub = new RealtimeThread(new PriorityParameters(6),
            new PeriodicParameters(ms(60), ms(1000))) {
            @Override
            public void run() {
                ran[0] = now();
            }
        };
        assertEquals("RealtimeThread[pri=6,periodic]", sub.getName());
        run(sub);
        notBefore(before.add(ms(60)), ran[0]);
        AbsoluteTime at = now().add(ms(60));
        run(periodic(at, 1000, () -> ran[0] = now()));
        notBefore(at, ran[0]);
    }

    @Test
    void periodicReleasesFallOnThePeriodBoundaries() throws Throwable {
        // The start lies 100 ms ahead, so release k for k from 0 to 3 is expected in [start +
        // 200k, start + 200(k + 1)).
        AbsoluteTime start = now().add(ms(100));
        List<AbsoluteTime> releases = new ArrayList<>();
        run(periodic(start, 200, () -> {
            releases.add(now());
            for (int i = 0; i < 3; i++) {
                // Each of the three waits must return true, including the one right after the
                // overlong sleep.
                assertTrue(RealtimeThread.waitForNextPeriod());
                releases.add(now());
                if (i == 0) {
                    // longer than a period: the next release is already due, the phase stays
                    try {
                        RealtimeThread.sleep(ms(240));
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    // descheduled and scheduled again within a release: no period is skipped
                    RealtimeThread.currentRealtimeThread().deschedulePeriodic();
                    RealtimeThread.currentRealtimeThread().schedulePeriodic();
                }
            }
        }));
        // Release 1 comes at about start + 200, and the 240 ms sleep ends near start + 440.
        // Release 2 is then taken at once and still lies in [start + 400, start + 600), so the
        // late release shifts no later window.
        for (int k = 0; k < 4; k++) {
            inPeriod(start.add(ms(200 * k)), 200, releases.get(k));
        }
    }

    @Test
    void descheduledThreadWaitsUntilScheduledAgain() throws Throwable {
        List<AbsoluteTime> releases = Collections.synchronizedList(new ArrayList<>());
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // The 20 ms period keeps releases coming until done is set.
        RealtimeThread t = periodic(null, 20, () -> {
            while (!done.get()) {
                RealtimeThread.waitForNextPeriod();
                releases.add(now());
            }
        });
        t.start();
        await(() -> releases.size() >= 1);
        // Descheduled from outside; the next line waits until the thread is seen WAITING before
        // counting releases.
        t.deschedulePeriodic();
        await(() -> t.getState() == Thread.State.WAITING);
        int n = releases.size();
        // 80 ms spans four periods, and no release may be recorded while the thread is
        // descheduled.
        Thread.sleep(80);
        assertEquals(n, releases.size());
        // Taken before schedulePeriodic, so the first release after resuming must come at or after
        // it.
        AbsoluteTime resumed = now();
        t.schedulePeriodic();
        await(() -> releases.size() > n);
        // Set only after a release has been recorded since resuming, so the loop ends after at
        // most one more wait.
        done.set(true);
        run(t);
        notBefore(resumed, releases.get(n));
    }

    @Test
    void releasesArePendingUntilConsumedOneByOne() throws Throwable {
        List<Boolean> blocked = Collections.synchronizedList(new ArrayList<>());
        // Aperiodic, with all parameters null; the logic consumes three releases and records
        // whether each wait blocked.
        RealtimeThread t = new RealtimeThread(null, new AperiodicParameters(null, null, null, null),
            null, null, null, () -> {
                for (int i = 0; i < 3; i++) {
                    try {
                        blocked.add(RealtimeThread.waitForNextRelease());
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
        // Two releases are queued before the thread has even started.
        t.release();
        t.release();
        t.start();
        // The two queued releases are taken without blocking, so both record false; the thread
        // must then be blocked on the third.
        await(() -> blocked.size() == 2 && t.getState() == Thread.State.WAITING);
        // This release wakes a wait that did block, so it records true.
        t.release();
        run(t);
        assertEquals(List.of(false, false, true), blocked);
    }

    @Test
    void sleepWaitsForRelativeAndAbsoluteTimes() throws Exception {
        AbsoluteTime before = now();
        RealtimeThread.sleep(ms(30));
        notBefore(before.add(ms(30)), now());
        AbsoluteTime at = now().add(ms(30));
        RealtimeThread.sleep(Clock.getRealtimeClock(), at);
        notBefore(at, now());
    }

    @Test
    void interruptMakesTheGenericAsynchronousInterruptPending() throws Throwable {
        List<Object> got = Collections.synchronizedList(new ArrayList<>());
        // Every interrupt in this test is expected to surface as this one generic instance.
        AsynchronouslyInterruptedException generic = AsynchronouslyInterruptedException.getGeneric();
        // A 60 s period means no release falls due during the test, so only interrupts end the
        // waits.
        RealtimeThread t = periodic(null, 60000, () -> {
            try {
                RealtimeThread.waitForNextPeriodInterruptible();
            } catch (InterruptedException e) {
                got.add(e);
            }
            try {
                RealtimeThread.sleep(ms(60000));
            } catch (InterruptedException e) {
                got.add(e);
            }
            // not interruptible: it keeps waiting, then the interrupt is pending again
            RealtimeThread.currentRealtimeThread().setReleaseParameters(new PeriodicParameters(ms(400)));
            RealtimeThread.waitForNextPeriod();
            got.add(now());
            try {
                // The first call throws the pending generic exception. With nothing left pending,
                // the second call returns a plain InterruptedException, and its class is recorded.
                Wait.newInterruptedException();
            } catch (InterruptedException e) {
                got.add(e);
                try {
                    got.add(Wait.newInterruptedException().getClass());
                } catch (InterruptedException none) {
                }
            }
            try {
                // The fourth interrupt reaches this sleep as an error whose cause is the generic
                // exception.
                Wait.sleep(60000);
            } catch (com.norrerel.jamaica.lang.AsynchronouslyInterruptedError e) {
                got.add(e.getCause());
            }
        });
        t.start();
        AbsoluteTime first = null;
        for (int i = 0; i < 4; i++) {
            // Interrupt i waits for the log to hold 0, 1, 2 and 5 entries. The count of 5 covers
            // two caught interrupts, the time and the two entries from the Wait calls, so the
            // fourth interrupt lands in Wait.sleep.
            int n = new int[] { 0, 1, 2, 5 }[i];
            // A state other than RUNNABLE shows the thread has reached its blocking call, and the
            // 20 ms sleep lets it settle there.
            await(() -> got.size() >= n && t.getState() != Thread.State.RUNNABLE);
            Thread.sleep(20);
            // Only the time of the first interrupt is kept.
            first = first == null ? now() : first;
            t.interrupt();
        }
        run(t);
        // the interrupted period was re-anchored after the first interrupt
        notBefore(first.add(ms(400)), (AbsoluteTime) got.remove(2));
        assertEquals(List.of(generic, generic, generic, InterruptedException.class, generic), got);
    }

    @Test
    void parameterChangesReachTheThreadAndTheVm() throws Throwable {
        AbsoluteTime[] ran = new AbsoluteTime[1];
        // With all parameters null, the thread starts without periodic release and is reconfigured
        // while it blocks in waitForNextRelease.
        RealtimeThread t = new RealtimeThread(null, null, null, null, null, () -> {
            try {
                RealtimeThread.waitForNextRelease();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            RealtimeThread.waitForNextPeriod(); // periodic by now
            ran[0] = now();
        });
        t.start();
        // Parameters are changed only once the thread is blocked.
        await(() -> t.getState() == Thread.State.WAITING);
        t.setSchedulingParameters(new PriorityParameters(3));
        assertEquals(3, t.getPriority());
        ReleaseParameters old = t.getReleaseParameters();
        SporadicParameters sporadic = new SporadicParameters(ms(40));
        t.setReleaseParameters(sporadic);
        // Changing release parameters moves the thread from the old object's schedulables to the
        // new one's.
        assertFalse(old.schedulables().v.contains(t));
        assertTrue(sporadic.schedulables().v.contains(t));
        t.setMemoryParameters(new MemoryParameters(64 * 100, 64 * 7));
        // The immortal budget reaches the VM counted in blocks, and MemoryControlTest.vmBudget
        // reads the VM's side of it.
        assertEquals(MemoryArea.bytes2blocks(64 * 7), MemoryControlTest.vmBudget(t, "maxImmortalBlocks"));
        ProcessingGroupParameters group = new ProcessingGroupParameters(null, ms(100), ms(10), null, null, null);
        t.setProcessingGroupParameters(group);
        // With null scheduling and group parameters, the priority returns to the scheduler's norm
        // and the group no longer holds the thread; the old release parameters are restored.
        t.setScheduler(PriorityScheduler.instance(), null, old, null, null);
        assertSame(old, t.getReleaseParameters());
        assertEquals(PriorityScheduler.instance().getNormPriority(), t.getPriority());
        // removeThread returns false here because the thread was already detached; after it is
        // added again, it returns true.
        assertFalse(ProcessingGroupParametersExtension.getInstance(group).removeThread(t));
        t.setProcessingGroupParameters(group);
        assertTrue(ProcessingGroupParametersExtension.getInstance(group).removeThread(t));
        AbsoluteTime periodic = now();
        // Made periodic while still blocked. The release then lets the logic reach
        // waitForNextPeriod, whose release is expected in the period that begins 200 ms after the
        // time taken here.
        t.setReleaseParameters(new PeriodicParameters(ms(200)));
        t.release();
        run(t);
        inPeriod(periodic.add(ms(200)), 200, ran[0]);
    }

    @Test
    void missAndOverrunHandlersFireOnlyForLateOrCostlyReleases() throws Throwable {
        AtomicInteger misses = new AtomicInteger();
        AtomicInteger overruns = new AtomicInteger();
        List<Integer> seen = new ArrayList<>();
        // Period 200 ms, cost 5 ms and deadline 100 ms; the overrun handler comes first, the miss
        // handler second.
        PeriodicParameters release = new PeriodicParameters(null, ms(200), ms(5), ms(100),
            new AsyncEventHandler(overruns::incrementAndGet), new AsyncEventHandler(misses::incrementAndGet));
        run(new RealtimeThread(null, release, null, null, null, () -> {
            try {
                RealtimeThread.waitForNextPeriod(); // release 1 ends in time
                RealtimeThread.waitForNextPeriod();
                RealtimeThread.sleep(ms(150)); // release 2 passes its deadline
                RealtimeThread.waitForNextPeriod();
                await(() -> misses.get() > 0);
                // Recorded before the costly release: one miss and no overrun yet.
                Collections.addAll(seen, misses.get(), overruns.get());
                long cpu = com.norrerel.jamaica.lang.CpuTime.getCpuTime(Thread.currentThread());
                // Busy-waits on the thread's own CPU time instead of sleeping, since only CPU the
                // thread uses counts against its cost.
                while (com.norrerel.jamaica.lang.CpuTime.getCpuTime(Thread.currentThread()) - cpu < 10000000L) {
                    // release 3 uses more than its cost
                }
                RealtimeThread.waitForNextPeriod();
                // The overrun handler fires asynchronously, so the thread waits for it before
                // ending.
                await(() -> overruns.get() > 0);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }));
        assertEquals(List.of(1, 0), seen);
    }

    @Test
    void noHeapThreadRunsInImmortalOrScopedMemory() throws Throwable {
        List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        LTMemory scope = new LTMemory(4096, 4096);
        // The same logic runs once in immortal memory and once in a scoped area, and each run
        // records the area that is current inside the thread.
        for (MemoryArea area : new MemoryArea[] { ImmortalMemory.instance(), scope }) {
            run(new NoHeapRealtimeThread(null, null, null, area, null,
                () -> seen.add(RealtimeThread.getCurrentMemoryArea())));
        }
        // a real-time thread given no area runs in the heap, and allocates there
        run(new RealtimeThread(null, null, null, null, null,
            () -> seen.add(MemoryArea.getMemoryArea(new Object()))));
        assertEquals(List.of(ImmortalMemory.instance(), scope, HeapMemory.instance()), seen);
        // Under strict mode a no-heap thread may not be given the heap; the property is cleared in
        // finally so later tests see the default.
        System.setProperty("jamaica.strictRTSJ", "true");
        try {
            org.junit.jupiter.api.Assertions.assertThrows(IllegalArgumentException.class,
                () -> new NoHeapRealtimeThread(null, HeapMemory.instance()));
        } finally {
            System.clearProperty("jamaica.strictRTSJ");
        }
    }
}
