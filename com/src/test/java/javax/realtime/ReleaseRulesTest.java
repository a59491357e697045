/*
 * Checks the rules that releases, sleeps and waits depend on. It covers how a periodic thread
 * whose absolute start is already past gets phased under each PhasingPolicy, and which arguments
 * to sleep and to the low-level timed wait are refused. It also covers how periodic and sporadic
 * parameters validate values and copy on clone. Times, thread runs and release windows all go
 * through the RealtimeThreadTest helpers.
 */
package javax.realtime;

import static javax.realtime.RealtimeThreadTest.ms;
import static javax.realtime.RealtimeThreadTest.notBefore;
import static javax.realtime.RealtimeThreadTest.now;
import static javax.realtime.RealtimeThreadTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.norrerel.jamaica.lang.LowLevelRTSJ;

/**
 * The rules and refusals that releases, sleeps and waits rest on.
 */
class ReleaseRulesTest {

    /** The release after the first one falls in the period from start + from (start 250 ms ago). */
    private static void secondRelease(PhasingPolicy policy, long from) throws Throwable {
        // The start lies 250 ms in the past with a 200 ms period, so the thread begins one and a
        // quarter periods late.
        AbsoluteTime start = now().subtract(ms(250), null);
        AbsoluteTime[] at = new AbsoluteTime[1];
        RealtimeThread t = RealtimeThreadTest.periodic(start, 200, () -> {
            RealtimeThread.waitForNextPeriod();
            at[0] = now();
        });
        // Started here with the policy, so run only joins the thread.
        t.start(policy);
        run(t);
        RealtimeThreadTest.inPeriod(start.add(ms(from)), 200, at[0]);
    }

    @Test
    void pastAbsoluteStartFollowsThePhasingPolicy() throws Throwable {
        AbsoluteTime start = now().subtract(ms(25), null);
        RealtimeThread strict = RealtimeThreadTest.periodic(start, 20, () -> { });
        // A start 25 ms in the past is refused under strict phasing, and the thread stays NEW.
        assertThrows(IllegalArgumentException.class, () -> strict.start(PhasingPolicy.STRICT_PHASING));
        assertEquals(Thread.State.NEW, strict.getState());
        // start 0, period 200, now 250: forward releases at 400 and 600, backward at 200 and 400,
        // immediate at 250 and 450
        secondRelease(PhasingPolicy.ADJUST_FORWARD, 600);
        secondRelease(PhasingPolicy.ADJUST_BACKWARD, 400);
        secondRelease(PhasingPolicy.ADJUST_IMMEDIATE, 450);
    }

    @Test
    void refusedWaitsAndSleeps() throws Throwable {
        // Asked from inside a thread that has no release parameters, waitForNextPeriod is refused.
        run(new RealtimeThread(null, null, null, null, null, () -> assertThrows(
            IllegalThreadStateException.class, RealtimeThread::waitForNextPeriod)));
        assertThrows(IllegalArgumentException.class, () -> RealtimeThread.sleep(null));
        // A negative nanosecond part is refused as well.
        assertThrows(IllegalArgumentException.class, () -> RealtimeThread.sleep(new RelativeTime(0, -1)));
        // A clock whose epoch offset cannot be read; a relative sleep on it is refused.
        Clock undated = new Clock() {
            public AbsoluteTime getTime() {
                return getTime(null);
            }

            public AbsoluteTime getTime(AbsoluteTime dest) {
                return Clock.getRealtimeClock().getTime(dest);
            }

            public RelativeTime getEpochOffset() {
                throw new UnsupportedOperationException();
            }
        };
        assertThrows(IllegalArgumentException.class, () -> RealtimeThread.sleep(undated, ms(1)));
        // an interrupted sleep on another clock gives the time its own clock back
        RelativeTime minute = new RelativeTime(60000, 0, undated);
        // The interrupt flag is set first, so the sleep throws at once instead of waiting a
        // minute.
        Thread.currentThread().interrupt();
        assertThrows(InterruptedException.class, () -> RealtimeThread.sleep(Clock.getRealtimeClock(), minute));
        assertSame(undated, minute.getClock());
        Object o = new Object();
        synchronized (o) {
            // Negative milliseconds, negative nanoseconds and a nanosecond part of one million are
            // each refused.
            for (long[] bad : new long[][] { { -1, 0 }, { 0, -1 }, { 0, 1000000 } }) {
                assertThrows(IllegalArgumentException.class,
                    () -> LowLevelRTSJ.wait(o, Clock.getRealtimeClock(), bad[0], (int) bad[1], true));
            }
            AbsoluteTime at = now().add(ms(20));
            // With no one notifying, the wait ends by time; it returns true and no earlier than
            // at.
            assertTrue(LowLevelRTSJ.wait(o, Clock.getRealtimeClock(), at.getMilliseconds(), at.getNanoseconds(), false));
            notBefore(at, now());
        }
    }

    @Test
    void releaseParametersValidateAndCopy() {
        PeriodicParameters p = new PeriodicParameters(ms(20));
        assertEquals(ms(20), p.getDeadline());
        // A null period, a zero period and a negative start are each refused, and the period stays
        // 20 ms.
        assertThrows(IllegalArgumentException.class, () -> p.setPeriod(null));
        assertThrows(IllegalArgumentException.class, () -> p.setPeriod(ms(0)));
        assertThrows(IllegalArgumentException.class, () -> p.setStart(ms(-1)));
        assertEquals(ms(20), p.getPeriod());
        p.setStart(ms(5));
        PeriodicParameters c = (PeriodicParameters) p.clone();
        // The clone holds its own copy of the start time, equal to the original but not the same
        // object.
        assertNotSame(p.getStart(), c.getStart());
        assertEquals(p.getStart(), c.getStart());
        assertEquals(p.getPeriod(), c.getPeriod());
        SporadicParameters s = new SporadicParameters(ms(10));
        assertThrows(IllegalArgumentException.class, () -> s.setMinimumInterarrival(ms(0)));
        assertEquals(ms(10), ((SporadicParameters) s.clone()).getMinimumInterarrival());
        s.setMitViolationBehavior(SporadicParameters.mitViolationIgnore);
        // A freshly made string is refused, and the earlier IGNORE setting stays in place.
        assertThrows(IllegalArgumentException.class, () -> s.setMitViolationBehavior(new String("SAVE")));
        assertEquals("IGNORE", s.getMitViolationBehavior());
    }
}
