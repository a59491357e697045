/*
 * Checks the time value rules: millisecond and nanosecond parts are normalised to one sign, and
 * add and subtract write into a destination. Sums past the range stop at the largest time, and
 * addPeriodsUntilAfter steps a start past a given time. Each test builds values and compares both
 * parts through assertTime.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The rules of time values: normalised parts, arithmetic into a destination, saturation, and the
 * period arithmetic that periodic releases rest on.
 */
class TimeRulesTest {

    private static void assertTime(long ms, int ns, HighResolutionTime t) {
        // Both parts go into one string, so a failure message shows the expected and actual
        // milliseconds and nanoseconds together.
        assertEquals(ms + " ms " + ns + " ns", t.getMilliseconds() + " ms " + t.getNanoseconds() + " ns");
    }

    @Test
    void partsAreNormalisedWithOneSign() {
        assertTime(6, 500000, new RelativeTime(5, 1500000));
        // A negative nanosecond part borrows a millisecond: 1 ms and -1 ns become 0 ms and 999999
        // ns.
        assertTime(0, 999999, new RelativeTime(1, -1));
        assertTime(0, -999999, new RelativeTime(-1, 1));
        assertTime(-1, -500000, new RelativeTime(0, -1500000));
        AbsoluteTime t = new AbsoluteTime(10, 0);
        // The parts given to set are normalised too: 2 ms and -3000001 ns come to -1 ms and -1 ns.
        t.set(2, -3000001);
        assertTime(-1, -1, t);
    }

    @Test
    void addAndSubtractWriteIntoDestinationThatMayBeThis() {
        AbsoluteTime t = new AbsoluteTime(100, 999999);
        assertSame(t, t.add(new RelativeTime(0, 2), t));
        assertTime(101, 1, t);
        assertSame(t, t.subtract(new RelativeTime(0, 2), t));
        assertTime(100, 999999, t);
        AbsoluteTime dest = new AbsoluteTime();
        assertSame(dest, t.subtract(new RelativeTime(200, 0), dest));
        // 100 ms 999999 ns minus 200 ms is -99.000001 ms, so both parts are negative. The
        // unchanged t below shows that only dest is written.
        assertTime(-99, -1, dest);
        assertTime(100, 999999, t);
        assertTime(101, 999999, t.add(new RelativeTime(1, 0)));
        assertTime(0, 1, new AbsoluteTime(1, 0).subtract(new AbsoluteTime(0, 999999)));
    }

    @Test
    void sumsBeyondTheRangeStayAtTheLargestTime() {
        // Adding 5 ms 5 ns to Long.MAX_VALUE - 1 ms would overflow, so the sum stays at
        // Long.MAX_VALUE ms and 999999 ns.
        AbsoluteTime t = new AbsoluteTime(Long.MAX_VALUE - 1, 999999).add(new RelativeTime(5, 5));
        assertTime(Long.MAX_VALUE, 999999, t);
    }

    @Test
    void periodsAreAddedUntilAfterTheGivenTime() {
        AbsoluteTime start = new AbsoluteTime(5, 0);
        // a boundary equal to the time is not after it
        start.addPeriodsUntilAfter(new RelativeTime(10, 0), new AbsoluteTime(45, 0));
        assertTime(55, 0, start);
        // already after: unchanged
        start.addPeriodsUntilAfter(new RelativeTime(10, 0), new AbsoluteTime(1, 0));
        assertTime(55, 0, start);
        AbsoluteTime fine = new AbsoluteTime(0, 1);
        // Steps of 0.3 ms from 1 ns give 0.300001, 0.600001, 0.900001 and then 1.200001 ms, the
        // first value past 1 ms.
        fine.addPeriodsUntilAfter(new RelativeTime(0, 300000), new AbsoluteTime(1, 0));
        assertTime(1, 200001, fine);
        // A zero period could never pass the bound, so it is rejected.
        assertThrows(IllegalArgumentException.class,
            () -> start.addPeriodsUntilAfter(new RelativeTime(), new AbsoluteTime(99, 0)));
    }

    @Test
    void absoluteAndRelativeTimesDoNotMix() {
        assertThrows(ClassCastException.class,
            () -> new AbsoluteTime(1, 0).compareTo(new RelativeTime(1, 0)));
        assertThrows(ClassCastException.class, () -> new RelativeTime().set(new AbsoluteTime()));
        assertEquals(-1, new AbsoluteTime(1, 5).compareTo(new AbsoluteTime(1, 6)));
    }
}
