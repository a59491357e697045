/*
 * Covers the refusals of the memory API: scope cycles, null logic, unreachable areas, illegal
 * portal stores, constructor access, bad sizes, physical memory, stacked memory limits, bad
 * estimates and bad monitor control values. refusedInside builds the nesting of scopes around a
 * check, so the expected exception is asserted where it is thrown. MemoryRulesTarget supplies a
 * private constructor and a constructor that always throws.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The rules and error paths the memory jobs rest on.
 */
class MemoryRulesTest {

	/** Runs check inside the nested scopes, so that what it throws is not converted on the way. */
	static void refusedInside(Class<? extends Throwable> expected, Executable check, ScopedMemory... scopes) {
		// Builds the nesting from the innermost scope outwards. Each step wraps the previous logic
		// in scope.enter, so scopes[0] ends up entered first. For the scopes lt and vt, the chain
		// is lt.enter(vt.enter(assertThrows…)).
		Runnable logic = () -> assertThrows(expected, check);
		for (int i = scopes.length - 1; i >= 0; i--) {
			ScopedMemory scope = scopes[i];
			// logic is reassigned, so it cannot be captured directly. Each lambda therefore
			// captures its own effectively final copy.
			Runnable inner = logic;
			logic = () -> scope.enter(inner);
		}
		logic.run();
	}

	@Test
	void parentIsTheInnermostScopeOfTheCurrentStack() {
		LTMemory outer = new LTMemory(4096);
		LTMemory middle = new LTMemory(4096);
		LTMemory fromHeap = new LTMemory(4096);
		LTMemory fromOuter = new LTMemory(4096);
		Object[] parents = new Object[2];
		outer.enter(() -> middle.enter(() -> {
			// Entering fromHeap from heap context gives it no scoped parent, so getParent returns
			// null.
			HeapMemory.instance().executeInArea(() -> fromHeap.enter(() -> parents[0] = fromHeap.getParent()));
			// Entered from outer's context, fromOuter gets outer as its parent, not middle.
			outer.executeInArea(() -> fromOuter.enter(() -> parents[1] = fromOuter.getParent()));
		}));
		assertNull(parents[0]);
		assertSame(outer, parents[1]);
	}

	@Test
	void scopesRefuseCyclesNullLogicAndUnreachableAreas() {
		LTMemory lt = new LTMemory(4096);
		VTMemory vt = new VTMemory(4096);
		LTMemory other = new LTMemory(4096);
		// Entering lt again from within lt and vt would make a cycle.
		refusedInside(ScopedCycleException.class, () -> lt.enter(() -> { }), lt, vt);
		assertThrows(IllegalArgumentException.class, () -> lt.enter(null));
		// The refused enter leaves no reference on lt.
		assertEquals(0, lt.getReferenceCount());
		// other is not on the scope stack, so neither its executeInArea nor its newInstance can
		// reach it.
		refusedInside(InaccessibleAreaException.class, () -> other.executeInArea(() -> { }), lt);
		refusedInside(InaccessibleAreaException.class, () -> other.newInstance(Object.class), lt);
		// inside lt's executeInArea, vt is no longer on the stack
		refusedInside(InaccessibleAreaException.class,
			() -> lt.executeInArea(() -> vt.setPortal(vt)), lt, vt);
		// An object allocated in vt, the innermost scope, cannot become the portal of lt, which
		// lies further out.
		refusedInside(IllegalAssignmentError.class, () -> {
			Object inner = new Object();
			MemoryArea.getMemoryArea(inner);
			lt.setPortal(inner);
		}, lt, vt);
	}

	@Test
	void newInstanceChecksArgumentsAndTheCallersAccess() throws Exception {
		MemoryArea heap = HeapMemory.instance();
		// A null class or constructor, a void element type and a negative length are each refused
		// with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> heap.newInstance((Class<?>) null));
		assertThrows(IllegalArgumentException.class, () -> heap.newInstance(null, null));
		assertThrows(IllegalArgumentException.class, () -> heap.newArray(void.class, 1));
		assertThrows(IllegalArgumentException.class, () -> heap.newArray(int.class, -1));
		// The private constructor of MemoryRulesTarget, a class outside the test's nest, gives
		// IllegalAccessException.
		assertThrows(IllegalAccessException.class,
			() -> heap.newInstance(MemoryRulesTarget.class.getDeclaredConstructor(), null));
		// protected constructor of another package: only super() or an anonymous class may use it
		assertThrows(IllegalAccessException.class,
			() -> heap.newInstance(ClassLoader.class.getDeclaredConstructor(), null));
		// A constructor that throws an IOException is reported as InstantiationException.
		assertThrows(InstantiationException.class, () -> heap.newInstance(
			MemoryRulesTarget.class.getDeclaredConstructor(String.class), new Object[] { "refused" }));
	}

	@Test
	void sizesAreCheckedAndPhysicalMemoryIsRefused() {
		// A negative size and an initial size above the maximum are refused. With an initial size
		// of 1024 and a maximum of 4096, size reports 4096.
		assertThrows(IllegalArgumentException.class, () -> new LTMemory(-1));
		assertThrows(IllegalArgumentException.class, () -> new LTMemory(2048, 1024));
		assertThrows(IllegalArgumentException.class, () -> new VTMemory(2048, 1024));
		assertEquals(4096, new LTMemory(1024, 4096).size());
		// Each physical memory constructor called here throws UnsupportedPhysicalMemoryException.
		assertThrows(UnsupportedPhysicalMemoryException.class, () -> new LTPhysicalMemory(null, 1024));
		assertThrows(UnsupportedPhysicalMemoryException.class, () -> new VTPhysicalMemory(null, 0, 1024));
		assertThrows(UnsupportedPhysicalMemoryException.class, () -> new ImmortalPhysicalMemory(null, 1024));
		assertThrows(UnsupportedPhysicalMemoryException.class,
			() -> new ImmortalPhysicalMemory(null, 0, 1024, () -> { }));
	}

	@Test
	void stackedMemoryRefusesResizeAndGuestsItCannotHold() {
		int b = MemoryArea.blockSize();
		StackedMemory root = new StackedMemory(10 * b, 100 * b);
		// root may grow to 100 blocks, so a resize to 101 is refused.
		assertThrows(OutOfMemoryError.class, () -> root.resize(101 * b));
		root.enter(() -> {
			// A root cannot be resized while it is entered.
			assertThrows(IllegalStateException.class, () -> root.resize(11 * b));
			StackedMemory host = new StackedMemory(5 * b, 20 * b);
			// host has a maximum of 20 blocks and uses 5 itself, which leaves 15 for a guest, so a
			// guest of 16 is refused.
			refusedInside(OutOfMemoryError.class, () -> new StackedMemory(16 * b), host);
			host.enter(() -> {
				// leaving the host gives its guest back: one guest at a time while inside
				new StackedMemory(3 * b);
				// A second guest is refused while the first is held, and so is resizing the host
				// that holds it.
				assertThrows(IllegalStateException.class, () -> new StackedMemory(2 * b));
				assertThrows(IllegalStateException.class, () -> host.resize(6 * b));
			});
		});
	}

	@Test
	void guestOfAGuestGivesItsSpaceBackToTheHost() {
		int b = MemoryArea.blockSize();
		// root starts at one block and may grow to 40.
		StackedMemory root = new StackedMemory(b, 40 * b);
		long[] max = new long[2];
		root.enter(() -> {
			max[0] = root.getMaximumSize();
			StackedMemory guest = new StackedMemory(3 * b);
			guest.enter(() -> new StackedMemory(2 * b));
		});
		max[1] = root.getMaximumSize();
		// The guest made within a guest leaves root's maximum the same after the scope as before
		// it.
		assertEquals(max[0], max[1]);
	}

	@Test
	void estimatesAndMemoryParametersRefuseBadValues() {
		SizeEstimator se = new SizeEstimator();
		assertThrows(IllegalArgumentException.class, () -> se.reserve((Class<?>) null, 1));
		assertThrows(IllegalArgumentException.class, () -> se.reserve(Object.class, -1));
		assertThrows(IllegalArgumentException.class, () -> se.reserve((SizeEstimator) null, 1));
		assertThrows(IllegalArgumentException.class, () -> se.reserveArray(-1));
		// reserveArray with a reference element type is refused.
		assertThrows(IllegalArgumentException.class, () -> se.reserveArray(1, Object.class));
		// None of the refused calls changed the estimate.
		assertEquals(0, se.getEstimate());
		// -2 and -5 are refused as limits.
		assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(-2, 0));
		assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(0, 0, -5));
		MemoryParameters mp = new MemoryParameters(100, 100);
		assertThrows(IllegalArgumentException.class, () -> mp.setMaxImmortalIfFeasible(-3));
		// The refused negative limit leaves the earlier 100 in place.
		assertEquals(100, mp.getMaxImmortal());
	}

	@Test
	void monitorControlRefusesNullMonitorsAndUnknownPolicies() {
		PriorityScheduler ps = PriorityScheduler.instance();
		// A policy of an unknown kind, made directly from MonitorControl.
		MonitorControl unknown = new MonitorControl() { };
		assertThrows(IllegalArgumentException.class, () -> MonitorControl.getMonitorControl(null));
		assertThrows(IllegalArgumentException.class,
			() -> MonitorControl.setMonitorControl(null, PriorityInheritance.instance()));
		assertThrows(IllegalArgumentException.class, () -> MonitorControl.setMonitorControl(new Object(), unknown));
		assertThrows(IllegalArgumentException.class, () -> MonitorControl.setMonitorControl(unknown));
		// Ceilings below the minimum priority or above the maximum priority are refused.
		assertThrows(IllegalArgumentException.class, () -> PriorityCeilingEmulation.instance(ps.getMinPriority() - 1));
		assertThrows(IllegalArgumentException.class, () -> PriorityCeilingEmulation.instance(ps.getMaxPriority() + 1));
	}
}

/** A class of another nest: its private constructor is out of the tests' reach. */
class MemoryRulesTarget {
	/**
	 * Private, so code outside this class cannot call it.
	 */
	private MemoryRulesTarget() {
	}

	public MemoryRulesTarget(String reason) throws IOException {
		// This constructor always throws, so every newInstance through it fails.
		throw new IOException(reason);
	}
}
