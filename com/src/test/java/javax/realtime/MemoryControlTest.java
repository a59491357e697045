/*
 * Checks memory parameters, monitor control policies and LowLevelRTSJ's view of allocation
 * contexts. The memory parameter test runs a RealtimeThread that allocates in a scoped area and
 * then blocks on a latch, so the limits are changed while that use is still counted. The finally
 * block releases the thread and joins it. vmBudget reads the block budget the VM holds for a
 * thread, so the RTSJ limit can be compared with what the VM keeps.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import com.norrerel.jamaica.lang.LowLevelRTSJ;

/**
 * Jobs that control memory and monitors: memory parameters, monitor control policies, and the
 * low-level view of allocation contexts.
 */
class MemoryControlTest {

	/** A budget in blocks that the VM holds for t: maxAreaBlocks (scoped memory) or maxImmortalBlocks. */
	static int vmBudget(Thread t, String budget) throws Exception {
		// Loads vm.ThreadState with the bootstrap loader (null), calls its static of(Thread), and
		// reads the named public int field of the result.
		Class<?> state = Class.forName("vm.ThreadState", true, null);
		return state.getField(budget).getInt(state.getMethod("of", Thread.class).invoke(null, t));
	}

	@Test
	void memoryParametersLimitTheThreadsThatUseThem() throws Exception {
		MemoryParameters mp = new MemoryParameters(MemoryParameters.NO_MAX, MemoryParameters.NO_MAX);
		LTMemory lt = new LTMemory(16 * 1024);
		CountDownLatch allocated = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);
		// Allocates ten 200-byte arrays in the scope, then signals allocated and stays inside
		// until done, so that use stays counted.
		RealtimeThread rt = new RealtimeThread(null, null, mp, null, null, () -> lt.enter(() -> {
			for (int i = 0; i < 10; i++) {
				MemoryArea.getMemoryArea(new byte[200]);
			}
			allocated.countDown();
			ScopedMemoryTest.await(done);
		}));
		rt.start();
		try {
			ScopedMemoryTest.await(allocated);
			// the thread already holds more than 2000 bytes of scoped memory
			assertFalse(mp.setMaxMemoryAreaIfFeasible(2000));
			// The refused limit leaves NO_MAX in place.
			assertEquals(MemoryParameters.NO_MAX, mp.getMaxMemoryArea());
			assertTrue(mp.setMaxMemoryAreaIfFeasible(64 * 1024));
			// 64 KiB in blocks of 64 bytes is 1024 blocks, which is the budget the VM now holds
			// for rt.
			assertEquals(1024, vmBudget(rt, "maxAreaBlocks"));
			// The clone has no users, so a 2000-byte limit on it is accepted, and neither the
			// original's limit nor rt's VM budget changes.
			MemoryParameters copy = (MemoryParameters) mp.clone();
			assertTrue(copy.setMaxMemoryAreaIfFeasible(2000));
			assertEquals(64 * 1024, mp.getMaxMemoryArea());
			assertEquals(1024, vmBudget(rt, "maxAreaBlocks"));
		} finally {
			// Lets rt leave the scope and end even if an assertion failed, then waits for it.
			done.countDown();
			rt.join();
		}
	}

	@Test
	void monitorControlSetsPoliciesForNewAndSingleMonitors() {
		PriorityScheduler ps = PriorityScheduler.instance();
		// instance returns the same object for the same ceiling.
		PriorityCeilingEmulation top = PriorityCeilingEmulation.instance(ps.getMaxPriority());
		assertSame(top, PriorityCeilingEmulation.instance(ps.getMaxPriority()));
		Object earlier = new Object();
		MonitorControl initial = MonitorControl.getMonitorControl(earlier);
		// Called with only a policy, setMonitorControl changes the default for monitors made later
		// and returns the old default. A monitor made earlier keeps the policy it had.
		MonitorControl old = MonitorControl.setMonitorControl(top);
		try {
			assertSame(initial, old);
			assertSame(top, MonitorControl.getMonitorControl());
			assertSame(top, MonitorControl.getMonitorControl(new Object()));
			assertSame(initial, MonitorControl.getMonitorControl(earlier));
		} finally {
			MonitorControl.setMonitorControl(old);
		}
		Object monitor = new Object();
		PriorityCeilingEmulation low = PriorityCeilingEmulation.instance(ps.getMinPriority());
		// Setting one monitor's policy returns its previous one. Here that is the restored
		// default, since monitor was made after the restore.
		assertSame(old, MonitorControl.setMonitorControl(monitor, low));
		assertEquals(ps.getMinPriority(),
			((PriorityCeilingEmulation) MonitorControl.getMonitorControl(monitor)).getCeiling());
		// Replacing the policy again returns low.
		assertSame(low, MonitorControl.setMonitorControl(monitor, PriorityInheritance.instance()));
		assertSame(PriorityInheritance.instance(), MonitorControl.getMonitorControl(monitor));
	}

	@Test
	void lowLevelViewOfAllocationContextAndAssignability() {
		LTMemory outer = new LTMemory(8 * 1024);
		LTMemory inner = new LTMemory(4 * 1024);
		Object inHeap = new Object();
		MemoryArea.getMemoryArea(inHeap);
		Object[] areas = new Object[2];
		boolean[] ok = new boolean[6];
		// Outside any scope, the allocation context is the heap.
		areas[0] = LowLevelRTSJ.getMemoryArea();
		outer.enter(() -> {
			Object o = new Object();
			MemoryArea.getMemoryArea(o);
			areas[1] = LowLevelRTSJ.getMemoryArea();
			ok[0] = LowLevelRTSJ.isAssignable(inHeap);
			inner.enter(() -> {
				Object i = new Object();
				MemoryArea.getMemoryArea(i);
				ok[1] = LowLevelRTSJ.isAssignable(o);
				ok[2] = LowLevelRTSJ.isAssignable(i);
				// Inside outer's executeInArea, an object of inner is not assignable, since inner
				// lies further in than outer.
				outer.executeInArea(() -> ok[3] = LowLevelRTSJ.isAssignable(i));
			});
			// In heap context, the scoped object o is not assignable.
			HeapMemory.instance().executeInArea(() -> ok[4] = LowLevelRTSJ.isAssignable(o));
			ok[5] = LowLevelRTSJ.isAssignable(o);
		});
		assertArrayEquals(new Object[] { HeapMemory.instance(), outer }, areas);
		// an object may be stored where it lives or further in, never further out
		assertArrayEquals(new boolean[] { true, true, true, false, false, true }, ok);
	}
}
