/*
 * Checks the VM's snapshots of its threads and of its Java-to-native priority mapping. A
 * ThreadPool snapshot taken while a thread waits must show it, with native id, priority, policy
 * and state, in every view. The PriorityMap must cover Java priorities 0 to 11 with matching list,
 * map and string views. ThreadAttributes.checkIfConsistent must reject a native priority outside
 * the range allowed by its active priority.
 */
package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.norrerel.jamaica.scheduler.ThreadState;

/** Thread pool and priority map snapshots, as the VM reports them. */
class SnapshotTest {

    @Test
    void threadPoolHoldsEveryLiveThreadWithItsSchedulingData() throws InterruptedException {
        Object lock = new Object();
        Thread waiter = new Thread(() -> {
            synchronized (lock) {
                Wait.wait(lock);
            }
        }, "waiter");
        waiter.setPriority(7);
        waiter.start();
        // Polls until the waiter is parked in wait, so the snapshot records state WAITING; the
        // isAlive check ends the loop if the thread dies first.
        while (waiter.isAlive() && waiter.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        // Taken before the waiter is released, the snapshot still holds its attributes after the
        // thread has ended.
        ThreadPool pool = ThreadPool.getSnapshot();
        synchronized (lock) {
            lock.notifyAll();
        }
        waiter.join();

        List<ThreadAttributes> list = pool.getListView();
        assertEquals(pool.getSize(), list.size());
        assertEquals(pool.getSize(), pool.getNativeMapView().size());
        assertEquals(pool.getSize(), pool.getJavaMapView().size());
        // The pool holds at least this thread and the waiter, and never more than the VM's thread
        // limit.
        assertTrue(pool.getSize() >= 2 && pool.getSize() <= ThreadPool.getMaxNumThreads());
        ThreadAttributes a = pool.getThreadAttributes(waiter);
        assertSame(a, pool.getThreadAttributes(a.getNativeThreadId()));
        assertSame(waiter, a.getJavaThread());
        // The native id is expected to equal the Java thread id, printed in decimal and hex.
        // Native priority 7 follows from the Java priority set above.
        assertEquals("nativeId:" + waiter.getId() + "[0x" + Long.toHexString(waiter.getId()) + "], "
                     + "nativePriority:7, nativePolicy:SCHED_OTHER, javaName:waiter, "
                     + "baseJavaPriority:7, activeJavaPriority:7, state:WAITING", a.toString());
        assertTrue(pool.getStringView().contains(a + "\n"));
        assertTrue(pool.getThreadAttributes(Thread.currentThread()).toString().endsWith("state:RUNNABLE"));
        pool.checkIfConsistent();
    }

    @Test
    void priorityMapMapsEachJavaPriorityOfItsDomain() {
        PriorityMap map = PriorityMap.getInstance();
        List<NativeSchedulingAttributes> list = map.getListView();
        Map<Integer, NativeSchedulingAttributes> byPriority = map.getMapView();
        assertEquals(12, list.size());
        assertEquals(list.size(), byPriority.size());
        for (int p = 0; p < list.size(); p++) {
            // The list index and the map key are both the Java priority.
            assertSame(list.get(p), byPriority.get(p));
            assertSame(list.get(p), map.getSchedulingAttributes(p));
        }
        // A priority just outside either end answers null rather than throwing.
        assertNull(map.getSchedulingAttributes(-1));
        assertNull(map.getSchedulingAttributes(list.size()));
        assertEquals(0, map.getMinJavaPriority());
        assertEquals(10, map.getMaxJavaPriority());
        assertEquals(1, map.getMinNativePriority());
        assertEquals(10, map.getMaxNativePriority());
        assertEquals(0, map.getBackgroundJavaPriority());
        assertEquals("nativePriority:5, nativePolicy:SCHED_OTHER", map.getSchedulingAttributes(5).toString());
        String[] lines = map.getStringView().split("\n");
        assertEquals(list.size(), lines.length);
        // The priority column is padded to the width of "11", and only the background priority
        // line carries a note after the braces.
        assertEquals("0  -> { nativePriority:1, nativePolicy:SCHED_OTHER } background priority", lines[0]);
        assertEquals("11 -> { nativePriority:10, nativePolicy:SCHED_OTHER } ", lines[11]);
    }

    /** A thread's native priority must lie between the mapping of its active priority and the maximum. */
    @Test
    void consistencyRulesOfThreadAttributes() {
        Thread t = Thread.currentThread();
        new ThreadAttributes(5, 0, "SCHED_OTHER", 1, t, 5, 5, ThreadState.RUNNABLE).checkIfConsistent();
        ThreadAttributes low = new ThreadAttributes(4, 0, "SCHED_OTHER", 1, t, 5, 5, ThreadState.RUNNABLE);
        InternalError e = assertThrows(InternalError.class, low::checkIfConsistent);
        // With active priority 5 the native priority must lie between priMap(5)=5 and
        // priMap(10)=10, so 5 passes and 4 is rejected.
        assertTrue(e.getMessage().contains("priMap(5)==5, priMap(10)==10"), e.getMessage());
        // A native priority of 11 is above the native maximum of 10, so a live thread's data fails
        // the check.
        assertThrows(InternalError.class,
                     new ThreadAttributes(11, 0, "SCHED_OTHER", 1, null, 1, 1, ThreadState.BLOCKED)::checkIfConsistent);
        // a terminated thread's data is not checked
        new ThreadAttributes(11, 0, "SCHED_OTHER", 1, null, 1, 1, ThreadState.TERMINATED).checkIfConsistent();
    }
}
