/*
 * Exercises the feasibility analysis of PriorityScheduler with RealtimeThreads built from
 * periodic, sporadic and aperiodic release parameters. The analysis is shared across tests, so
 * every thread made here is recorded in made and removed again after each test. The if-feasible
 * methods are checked to leave the old values when a change would overload the processor. The
 * utilisation figures used below are cost divided by period or by minimum interarrival.
 */
package javax.realtime;

import static javax.realtime.RealtimeThreadTest.ms;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The feasibility analysis of the priority scheduler: a release whose cost is above its deadline
 * is refused, and the schedulables taken in must not need more than the processor.
 */
class FeasibilityRulesTest {

    /**
     * Holds every thread a test makes, so that leaveTheAnalysis can remove each one whether or not
     * it was added.
     */
    private final java.util.List<RealtimeThread> made = new java.util.ArrayList<>();

    /**
     * Builds a thread with periodic release. A deadline of 0 passes null as the deadline argument.
     */
    private RealtimeThread periodic(long period, long cost, long deadline) {
        RealtimeThread t = new RealtimeThread(null, new PeriodicParameters(null, ms(period),
            ms(cost), deadline == 0 ? null : ms(deadline), null, null));
        made.add(t);
        return t;
    }

    @AfterEach
    void leaveTheAnalysis() {
        // Removing a thread that is not in the analysis returns false, as the last loop of
        // parameterChangesPutBackOnlyTheSchedulablesThatWereIn shows, so this loop can run over
        // all of made.
        for (RealtimeThread t : made) {
            t.removeFromFeasibility();
        }
    }

    @Test
    void costAboveDeadlineIsNeverFeasible() {
        // The cost of 30 ms exceeds the deadline of 20 ms, within a period of 100 ms.
        RealtimeThread t = periodic(100, 30, 20);
        assertFalse(t.addIfFeasible());
        // addToFeasibility takes it in anyway and reports the result
        assertFalse(t.addToFeasibility());
        assertFalse(PriorityScheduler.instance().isFeasible());
        // Taking the thread out makes the set feasible again, which shows that this thread alone
        // made it infeasible.
        assertTrue(t.removeFromFeasibility());
        assertTrue(PriorityScheduler.instance().isFeasible());
    }

    @Test
    void utilisationOfTheSetMustNotExceedTheProcessor() {
        // The utilisations are a = 60/100 = 0.6, b = 4/10 = 0.4 and c = 40/100 = 0.4.
        RealtimeThread a = periodic(100, 60, 0);
        RealtimeThread b = periodic(10, 4, 0);
        // sporadic: cost / minimum interarrival
        RealtimeThread c = new RealtimeThread(null,
            new SporadicParameters(ms(100), ms(40), null, null, null));
        made.add(c);
        assertTrue(a.addIfFeasible());
        assertTrue(b.addIfFeasible()); // 0.6 + 0.4 is exactly the processor
        // Adding c would give 0.6 + 0.4 + 0.4 = 1.4 and is refused. Once a is removed, 0.4 + 0.4 =
        // 0.8 fits.
        assertFalse(c.addIfFeasible());
        assertTrue(a.removeFromFeasibility());
        assertTrue(c.addIfFeasible());
        // an aperiodic release has no bound on its arrivals and adds nothing
        RealtimeThread d = new RealtimeThread(null, new AperiodicParameters(ms(5), ms(10), null, null));
        made.add(d);
        assertTrue(d.addIfFeasible());
    }

    @Test
    void infeasibleChangesLeaveTheOldValues() {
        // Together, a at 0.5 and b at 0.4 use 0.9 of the processor.
        RealtimeThread a = periodic(100, 50, 0);
        RealtimeThread b = periodic(100, 40, 0);
        assertTrue(a.addToFeasibility());
        assertTrue(b.addToFeasibility());
        PeriodicParameters pb = (PeriodicParameters) b.getReleaseParameters();
        // Raising b's cost to 60 would give 0.5 + 0.6 = 1.1, so the change is refused and the cost
        // stays at 40.
        assertFalse(pb.setIfFeasible(ms(100), ms(60), null));
        assertEquals(40, pb.getCost().getMilliseconds());
        PeriodicParameters heavy = new PeriodicParameters(null, ms(100), ms(70), null, null, null);
        // Switching b to parameters costing 70 is also refused. b keeps pb, and heavy gets no
        // user.
        assertFalse(b.setReleaseParametersIfFeasible(heavy));
        assertSame(pb, b.getReleaseParameters());
        assertTrue(pb.schedulables().v.contains(b));
        assertTrue(heavy.schedulables().v.isEmpty());
        PeriodicParameters light = new PeriodicParameters(null, ms(100), ms(50), null, null, null);
        // light costs 50, giving 0.5 + 0.5 = 1.0, which fits. b moves from pb's schedulables to
        // light's.
        assertTrue(b.setReleaseParametersIfFeasible(light));
        assertSame(light, b.getReleaseParameters());
        assertFalse(pb.schedulables().v.contains(b));
    }

    @Test
    void parameterChangesPutBackOnlyTheSchedulablesThatWereIn() {
        PeriodicParameters pp = (PeriodicParameters) periodic(100, 10, 0).getReleaseParameters();
        SporadicParameters sp = new SporadicParameters(ms(100), ms(10), null, null, null);
        AperiodicParameters ap = new AperiodicParameters(ms(10), ms(100), null, null);
        made.add(new RealtimeThread(null, sp));
        made.add(new RealtimeThread(null, ap));
        // cost above deadline, but no user of them is in the analysis
        assertTrue(pp.setIfFeasible(ms(100), ms(100), ms(90)));
        // A change to a period, an interarrival or aperiodic values must not put the users of
        // those parameters into the analysis.
        pp.setPeriod(ms(50));
        sp.setMinimumInterarrival(ms(50));
        ap.set(ms(100), ms(90), null, null, true);
        // A fresh thread still fits, and for each of the first three threads removeFromFeasibility
        // returns false, which shows none of them was added.
        assertTrue(periodic(100, 10, 0).addIfFeasible());
        for (RealtimeThread t : made.subList(0, 3)) {
            assertFalse(t.removeFromFeasibility());
        }
    }

    @Test
    void sporadicAndMemoryChangesAreCheckedToo() throws Throwable {
        // a uses 0.5 of the processor, and b's sporadic parameters add 40/100 = 0.4.
        RealtimeThread a = periodic(100, 50, 0);
        assertTrue(a.addToFeasibility());
        SporadicParameters sp = new SporadicParameters(ms(100), ms(40), null, null, null);
        MemoryParameters mp = new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX);
        RealtimeThread b = new RealtimeThread(null, sp, mp, null, null, () -> {
            ImmortalMemory.instance().enter(() -> MemoryArea.getMemoryArea(new long[1000]));
            // it has 8000 bytes in immortal memory: a limit of 800 is refused, 80000 is not
            assertFalse(mp.setMaxImmortalIfFeasible(800));
            assertEquals(MemoryParameters.NO_MAX, mp.getMaxImmortal());
            assertTrue(mp.setMaxImmortalIfFeasible(80000));
        });
        made.add(b);
        assertTrue(b.addToFeasibility());
        // A cost of 60 per 100 ms would make 1.1, so it is refused and the cost stays at 40. A
        // cost of 40 per 80 ms is 0.5, which makes exactly 1.0 and is accepted.
        assertFalse(sp.setIfFeasible(ms(100), ms(60), null));
        assertEquals(40, sp.getCost().getMilliseconds());
        assertTrue(sp.setIfFeasible(ms(80), ms(40), null));
        // Passes b to RealtimeThreadTest.run so the memory checks in its logic take place while b
        // is in the analysis.
        RealtimeThreadTest.run(b);
    }
}
