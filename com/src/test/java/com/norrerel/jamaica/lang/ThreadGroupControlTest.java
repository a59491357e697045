/*
 * Drives ThreadGroupController and SystemElaborator through the Control object the VM uses for a
 * thread group, fetched by reflection. The tests call addAllowed, removingThread, callRun and
 * addChildAllowed on it as the VM would. The first test covers the active-count limit, CPU time
 * charged to the group, priority caps pushed to member threads, interrupting only I/O-blocked
 * threads, and freezing. The second checks that an elaborated group's threads wait in callRun
 * until startMission. The static block sets the enabling property before SystemElaborator is first
 * used; Elaborate, run in its own process without it, shows startElaboration failing.
 */
package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.Pipe;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/** Thread group control and system elaboration; the test calls the group's Control as the VM would. */
class ThreadGroupControlTest {

    static {
        // read once, when SystemElaborator is initialized
        System.setProperty(SystemElaborator.ENABLING_PROPERTY, "true");
    }

    /** The Control the VM's ThreadGroup holds for tg. */
    private static ThreadGroupController.Control control(ThreadGroup tg) throws ReflectiveOperationException {
        // The static accessor field is read by name, so renaming it in ThreadGroupController
        // breaks every test here.
        Field f = ThreadGroupController.class.getDeclaredField("_threadGroupAccessor_");
        f.setAccessible(true);
        return ((ThreadGroupController.ThreadGroupAccessor) f.get(null)).getControl(tg);
    }

    @Test
    void controllerLimitsChargesLowersInterruptsAndFreezesItsGroup() throws Exception {
        ThreadGroup group = new ThreadGroup("controlled");
        ThreadGroupController controller = ThreadGroupController.get(group);
        assertSame(controller, ThreadGroupController.get(group));
        ThreadGroupController.Control control = control(group);
        // addAllowed stands for the VM admitting a thread to the group. With a limit of 2, a
        // further admission after the worker and reader have started is refused.
        controller.setMaxActiveCount(2);
        control.addAllowed();

        CountDownLatch end = new CountDownLatch(1);
        long[] used = new long[1];
        Thread worker = new Thread(group, () -> {
            // The worker burns at least 20,000,000 ns of its own CPU time before waiting on the
            // latch, so its usage is large enough to compare.
            for (long t0 = CpuTime.getTotalCpuTime(Thread.currentThread());
                 CpuTime.getTotalCpuTime(Thread.currentThread()) - t0 < 20_000_000L;) {
                Math.sqrt(t0); // uses CPU
            }
            try {
                end.await();
            } catch (InterruptedException e) {
                return;
            }
            used[0] = CpuTime.getTotalCpuTime(Thread.currentThread());
            // Called from the worker itself, so the CPU time it just read counts toward the group.
            // getCycles must then reach at least that total.
            control.removingThread(Thread.currentThread()); // the VM, as the thread leaves
        }, "worker");
        Pipe pipe = Pipe.open();
        AtomicReference<Throwable> readEnd = new AtomicReference<>();
        Thread reader = new Thread(group, () -> {
            try {
                // Blocks in an interruptible channel read, the kind of wait interruptBlockingIO
                // has to break.
                pipe.source().read(ByteBuffer.allocate(1));
            } catch (Throwable e) {
                readEnd.set(e);
            }
        }, "reader");
        worker.start();
        reader.start();
        assertThrows(ThreadGroupMaxActiveCountExceededError.class, control::addAllowed);

        // Lowering the group's maximum also lowers member threads' priorities. A maximum of 0 is
        // raised to 1, the lowest the group accepts.
        controller.setMaxPriority(3);
        assertEquals(3, group.getMaxPriority());
        assertEquals(3, worker.getPriority());
        controller.setMaxPriority(0);
        assertEquals(1, group.getMaxPriority());
        assertEquals(1, reader.getPriority());
        assertEquals(-1, Scheduler.microAdjustPriority(reader, 0)); // answers the adjustment it had

        // only the thread blocked in I/O is interrupted, once it is blocked
        for (int i = 0; i < 1000 && reader.isAlive(); i++) {
            // Called repeatedly because the reader may not be blocked yet; the loop gives up after
            // 1000 tries of 10 ms each.
            controller.interruptBlockingIO();
            reader.join(10);
        }
        // An interrupted NIO channel read closes the channel and throws
        // ClosedByInterruptException.
        assertInstanceOf(ClosedByInterruptException.class, readEnd.get());
        pipe.sink().close();
        // The worker waits on the latch, not in I/O, so it must keep its interrupt flag clear. Had
        // it been interrupted, it would return without recording its CPU time.
        assertFalse(worker.isInterrupted());

        end.countDown();
        worker.join();
        assertTrue(used[0] >= 20_000_000L);
        assertTrue(controller.getCycles() >= used[0], controller.getCycles() + " < " + used[0]);
        // A frozen group admits no more threads, which addAllowed reports as
        // IllegalThreadStateException.
        controller.freeze();
        assertThrows(IllegalThreadStateException.class, control::addAllowed);
    }

    @Test
    void elaboratedGroupRunsItsThreadsOnlyOnceTheMissionStarts() throws Exception {
        ThreadGroup group = new ThreadGroup("elaborated");
        // Asking again for the same group answers the same elaborator.
        SystemElaborator elaborator = SystemElaborator.startElaboration(group);
        assertSame(elaborator, SystemElaborator.startElaboration(group));
        ThreadGroupController.Control control = control(group);
        boolean[] ran = new boolean[2];
        control.addAllowed();
        // Each thread is admitted by addAllowed before it is created, and its body runs through
        // callRun, which holds it until the mission starts.
        Thread t = new Thread(group, () -> control.callRun(() -> ran[0] = true), "mission");
        control.addAllowed();
        Thread late = new Thread(group, () -> control.callRun(() -> ran[1] = true), "late");
        late.setDaemon(true);
        t.start();
        // Waits until t is parked inside callRun, so ran[0] still being false shows the hold.
        while (t.isAlive() && t.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        assertFalse(ran[0]);
        elaborator.startMission();
        t.join();
        late.start(); // admitted before the mission started, it gets to run only now
        // late is a daemon and the join is bounded to 20 s, so a thread stuck in callRun fails the
        // assertion instead of hanging the JVM.
        late.join(20000);
        assertTrue(ran[0] && ran[1]);
        // Once the mission has started, the group admits no more threads.
        assertThrows(IllegalThreadStateException.class, control::addAllowed);
    }

    /** Child groups are refused, a run wrapper is needed, the VM sets the accessor once. */
    @Test
    void rulesOfControlAndElaboration() throws Exception {
        ThreadGroup group = new ThreadGroup("rules");
        ThreadGroupController controller = ThreadGroupController.get(group);
        assertThrows(ThreadGroupNoChildrenAllowedError.class, control(group)::addChildAllowed);
        assertThrows(IllegalArgumentException.class, () -> controller.setRunWrapper(null));
        assertThrows(UnsupportedOperationException.class, () -> ThreadGroupController.setThreadGroupAccessor(null));
        assertThrows(IllegalArgumentException.class, () -> SystemElaborator.startElaboration(null));
        // Index 1 of the run's result holds the child's output, which must show the
        // IllegalStateException from startElaboration.
        assertTrue(OnStandIn.run(Elaborate.class.getName())[1].contains("java.lang.IllegalStateException"));
    }

    /** Run without the enabling property. */
    public static final class Elaborate {
        public static void main(String[] args) {
            try {
                SystemElaborator.startElaboration();
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
    }
}
