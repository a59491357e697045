package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The library on the VM stand-in: natives answer from it, and the scope stack follows the rules
 * the memory areas rest on (ScopedMemoryJobsTest's portal shows the object handles).
 */
class StandInTest {

	@Test
	void realtimeThreadRunsItsLogicInTheHeap() throws InterruptedException {
		List<Object> seen = new ArrayList<>();
		RealtimeThread t = new RealtimeThread(new PriorityParameters(PriorityScheduler.instance().getMaxPriority()),
				null, null, null, null, () -> {
					seen.add(RealtimeThread.getCurrentMemoryArea());
					// getMemoryArea asks the native getMA where the new object lives
					seen.add(MemoryArea.getMemoryArea(new Object()));
				});
		t.start();
		t.join();
		assertEquals(Arrays.asList(HeapMemory.instance(), HeapMemory.instance()), seen);
	}

	@Test
	void scopeStackFollowsEnterAndExecuteInArea() {
		LTMemory outer = new LTMemory(4096, 4096);
		LTMemory inner = new LTMemory(4096, 4096);
		int base = RealtimeThread.getMemoryAreaStackDepth();
		List<Object> seen = new ArrayList<>();
		outer.enter(() -> inner.enter(() -> {
			seen.add(RealtimeThread.getMemoryAreaStackDepth() - base);
			seen.add(RealtimeThread.getOuterMemoryArea(base));
			seen.add(RealtimeThread.getCurrentMemoryArea());
			seen.add(RealtimeThread.getOuterMemoryArea(base + 2)); // above the top
			// executeInArea truncates the stack to the area, and puts it back afterwards
			outer.executeInArea(() -> seen.add(RealtimeThread.getMemoryAreaStackDepth() - base));
			HeapMemory.instance().executeInArea(() -> {
				seen.add(RealtimeThread.getMemoryAreaStackDepth());
				seen.add(RealtimeThread.getCurrentMemoryArea());
			});
			seen.add(RealtimeThread.getCurrentMemoryArea());
		}));
		assertEquals(Arrays.asList(2, outer, inner, null, 1, 1, HeapMemory.instance(), inner), seen);
		assertEquals(base, RealtimeThread.getMemoryAreaStackDepth());
	}
}
