package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Scoped memory jobs: entering, allocating in an area, portals, exceptions leaving a scope,
 * joining. On the stand-in an object belongs to the area that is current when the stand-in first
 * sees it, so the tests show each object to MemoryArea.getMemoryArea where it is made.
 */
class ScopedMemoryTest {

	/**
	 * This is reset by the test that reads it, before the scope is entered.
	 */
	static int finalized;

	static class Finalizable {
		@SuppressWarnings("deprecation")
		protected void finalize() {
			finalized++;
		}
	}

	/**
	 * This turns the checked InterruptedException into an unchecked one, so it can be used inside
	 * Runnable lambdas.
	 */
	static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test
	void enterMakesTheScopeTheAllocationContext() {
		LTMemory lt = new LTMemory(16 * 1024);
		VTMemory vt = new VTMemory(8 * 1024, 8 * 1024);
		int depth = RealtimeThread.getMemoryAreaStackDepth();
		Object[] seen = new Object[5];
		finalized = 0;
		lt.enter(() -> {
			seen[0] = RealtimeThread.getCurrentMemoryArea();
			// The entry at the old depth is the first area pushed, lt.
			seen[1] = RealtimeThread.getOuterMemoryArea(depth);
			seen[2] = MemoryArea.getMemoryArea(new Object());
			vt.enter(() -> seen[3] = vt.getParent());
			// Only this thread is in lt, so the count is 1.
			seen[4] = lt.getReferenceCount();
			new Finalizable();
		});
		assertArrayEquals(new Object[] { lt, lt, lt, lt, 1 }, seen);
		assertEquals(depth, RealtimeThread.getMemoryAreaStackDepth());
		// the last one out cleared both scopes and ran the pending finalizer
		assertEquals(0, lt.getReferenceCount());
		assertNull(vt.getParent());
		// Nothing stays allocated once the scope has been cleared.
		assertEquals(0, lt.memoryConsumed());
		assertEquals(1, finalized);
	}

	/**
	 * Constructors for each newInstance case: public, private, and one that always throws, checked
	 * or unchecked by its argument.
	 */
	public static class Plain {
		public Plain() {
		}

		private Plain(int x) {
		}

		public Plain(boolean checked) throws IOException {
			if (checked) {
				throw new IOException();
			}
			throw new IllegalStateException();
		}
	}

	@Test
	void executeInAreaAndNewInstanceAllocateInTheArea() {
		LTMemory lt = new LTMemory(16 * 1024);
		VTMemory vt = new VTMemory(8 * 1024);
		int base = RealtimeThread.getMemoryAreaStackDepth();
		Object[] seen = new Object[9];
		lt.enter(() -> vt.enter(() -> {
			// executeInArea truncates the scope stack to the area, and puts it back afterwards
			lt.executeInArea(() -> {
				seen[0] = RealtimeThread.getCurrentMemoryArea();
				seen[1] = MemoryArea.getMemoryArea(new Object());
				// The stack is the outer stack plus lt, one deeper than base.
				seen[5] = RealtimeThread.getMemoryAreaStackDepth() - base;
			});
			// An absolute depth of 1: only the heap is on the stack.
			HeapMemory.instance().executeInArea(() -> seen[6] = RealtimeThread.getMemoryAreaStackDepth());
			// Both executeInArea calls put vt back as the current area.
			seen[7] = RealtimeThread.getCurrentMemoryArea();
			// The stack holds base + 2 entries, indices 0 to base + 1, so this index gives null
			// rather than throwing.
			seen[8] = RealtimeThread.getOuterMemoryArea(base + 2); // above the top
			try {
				// This is allocated in lt although vt is current.
				seen[2] = MemoryArea.getMemoryArea(lt.newInstance(Plain.class));
				// private, but this class may use it: the access check is the caller's
				seen[3] = MemoryArea.getMemoryArea(
					vt.newInstance(Plain.class.getDeclaredConstructor(int.class), new Object[] { 1 }));
				// a constructor's own exception: a checked one named by its frame, an unchecked one passed on
				Constructor<Plain> failing = Plain.class.getConstructor(boolean.class);
				assertTrue(assertThrows(InstantiationException.class, () -> lt.newInstance(failing, new Object[] { true }))
					.getMessage().contains("Plain.<init>"));
				assertThrows(IllegalStateException.class, () -> lt.newInstance(failing, new Object[] { false }));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			seen[4] = MemoryArea.getMemoryArea(lt.newArray(int.class, 3));
		}));
		assertArrayEquals(new Object[] { lt, lt, lt, vt, lt, 1, 1, vt, null }, seen);
	}

	@Test
	void portalIsSharedWhileTheScopeIsInUse() {
		LTMemory lt = new LTMemory(8 * 1024);
		VTMemory vt = new VTMemory(4 * 1024);
		Object[] seen = new Object[2];
		lt.enter(() -> {
			seen[0] = new Object();
			// Shown first so it counts as allocated in lt, as a portal must be.
			MemoryArea.getMemoryArea(seen[0]);
			lt.setPortal(seen[0]);
			vt.enter(() -> seen[1] = lt.getPortal());
		});
		assertSame(seen[0], seen[1]);
		// The portal went with the scope when the last thread left.
		assertNull(lt.getPortal());
	}

	@Test
	void exceptionMadeInsideLeavesAsThrowBoundaryError() {
		LTMemory lt = new LTMemory(8 * 1024);
		ThrowBoundaryError e = assertThrows(ThrowBoundaryError.class,
			() -> lt.enter(() -> { throw new IllegalStateException("inside"); }));
		// The message carries the inner exception's class, text and the start of its stack trace.
		assertTrue(e.getMessage().startsWith("java.lang.IllegalStateException: inside\n\tat "));
		RuntimeException outside = new RuntimeException("outside");
		// This is made and placed outside the scope, so it leaves unwrapped.
		MemoryArea.getMemoryArea(outside);
		assertSame(outside, assertThrows(RuntimeException.class, () -> lt.enter(() -> { throw outside; })));
	}

	@Test
	void joinWaitsUntilTheScopeIsVacated() throws Exception {
		LTMemory lt = new LTMemory(8 * 1024);
		CountDownLatch in = new CountDownLatch(1);
		CountDownLatch leave = new CountDownLatch(1);
		Thread other = new Thread(() -> lt.enter(() -> {
			in.countDown();
			await(leave);
		}));
		other.start();
		await(in);
		Object[] seen = new Object[3];
		// The other thread and this one are both in lt.
		lt.enter(() -> seen[0] = lt.getReferenceCount());
		long start = System.nanoTime();
		// The other thread is still inside, so the join runs for its full 50 ms.
		lt.join(new RelativeTime(50, 0));
		assertTrue(System.nanoTime() - start >= 50000000L);
		start = System.nanoTime();
		// After the timed wait the logic still runs in lt.
		lt.joinAndEnter(() -> seen[1] = RealtimeThread.getCurrentMemoryArea(), new RelativeTime(50, 0));
		assertTrue(System.nanoTime() - start >= 50000000L);
		long[] released = new long[1];
		// The release time is taken before the latch opens, so a non-negative difference shows the
		// entry came after the other thread left.
		new Thread(() -> {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
			released[0] = System.nanoTime();
			leave.countDown();
		}).start();
		lt.joinAndEnter(() -> seen[2] = System.nanoTime() - released[0]);
		assertArrayEquals(new Object[] { 2, lt }, new Object[] { seen[0], seen[1] });
		assertTrue((Long) seen[2] >= 0);
		// a thread made in the scope keeps it in use until it ends
		CountDownLatch go = new CountDownLatch(1);
		RealtimeThread[] made = new RealtimeThread[1];
		lt.enter(() -> {
			made[0] = new RealtimeThread(null, null, null, null, null, () -> await(go));
			made[0].start();
		});
		// This thread has left, but the started thread still counts.
		assertEquals(1, lt.getReferenceCount());
		go.countDown();
		lt.join();
		assertFalse(made[0].isAlive());
	}

	@Test
	void joinAndEnterReleasesTheScopeAndJoinEndsAndClearsIt() throws Exception {
		LTMemory lt = new LTMemory(8 * 1024);
		// the count taken while joining is released when the entry fails
		assertThrows(IllegalArgumentException.class, lt::joinAndEnter);
		assertEquals(0, lt.getReferenceCount());
		CountDownLatch go = new CountDownLatch(1);
		RealtimeThread[] made = new RealtimeThread[1];
		// Entered from another scope so that lt has a parent to clear.
		new LTMemory(8 * 1024).enter(() -> lt.enter(() -> {
			made[0] = new RealtimeThread(null, null, null, null, null, () -> {
				try {
					// The bound lets the thread end even if go is never counted down.
					go.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			});
			made[0].start();
		}));
		// a timed join returns at its time while a thread made in the scope still runs
		lt.join(new RelativeTime(10, 0));
		assertTrue(made[0].isAlive());
		go.countDown();
		// that thread was the last user: once it has ended, join clears the scope for any parent
		lt.join();
		assertNull(lt.getParent());
		// Once cleared, lt can be joined and entered again.
		lt.joinAndEnter(() -> { });
	}

	@Test
	void scopeSizedByANullEstimatorIsRefused() {
		// The cast selects the SizeEstimator constructor.
		assertThrows(IllegalArgumentException.class, () -> new LTPhysicalMemory("type", (SizeEstimator) null, () -> { }));
	}
}
