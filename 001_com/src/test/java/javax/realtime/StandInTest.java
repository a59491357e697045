package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The library on the VM stand-in: natives answer from it, and the scope stack and object handles
 * follow the rules the memory areas rest on.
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
					seen.add(Thread.currentThread().getPriority());
				});
		t.start();
		t.join();
		assertEquals(Arrays.asList(HeapMemory.instance(), HeapMemory.instance(),
				PriorityScheduler.instance().getMaxPriority()), seen);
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

	@Test
	void objectsBelongToTheAreaTheyWereMadeInAndHandlesFindThem() {
		LTMemory scope = new LTMemory(4096, 4096);
		Object[] made = new Object[1];
		scope.enter(() -> {
			made[0] = new StringBuilder("portal");
			assertSame(scope, MemoryArea.getMemoryArea(made[0]));
			// the portal is kept only as an int handle, since it is not in the heap
			scope.setPortal(made[0]);
			assertSame(made[0], scope.getPortal());
			assertEquals(1, scope.getReferenceCount());
		});
		// leaving the last reference clears the scope and drops its portal
		assertNull(scope.getPortal());
		assertEquals(0, scope.getReferenceCount());
		assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(scope));
	}
}
