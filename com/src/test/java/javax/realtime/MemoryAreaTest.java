package javax.realtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Memory area jobs: the primordial areas, physical areas, stacked memory and size estimates.
 */
class MemoryAreaTest {

	/**
	 * The two primordial areas are singletons. Allocation inside an entered or executeInArea'd
	 * area lands in that area, and immortal use is counted in whole blocks.
	 */
	@Test
	void primordialAreasAreSingletonsWithBlockAccounting() throws Exception {
		HeapMemory heap = HeapMemory.instance();
		ImmortalMemory im = ImmortalMemory.instance();
		assertSame(heap, HeapMemory.instance());
		assertSame(im, ImmortalMemory.instance());
		long consumed = im.memoryConsumed();
		// Slots hold an allocation under enter, the current area inside heap.executeInArea, and a
		// newInstance made from outside enter.
		Object[] seen = new Object[3];
		im.enter(() -> {
			seen[0] = MemoryArea.getMemoryArea(new long[64]);
			heap.executeInArea(() -> seen[1] = RealtimeThread.getCurrentMemoryArea());
		});
		seen[2] = MemoryArea.getMemoryArea(im.newInstance(Object.class));
		assertArrayEquals(new Object[] { im, heap, im }, seen);
		// long[64] takes 528 bytes: 9 blocks of 64
		assertTrue(im.memoryConsumed() - consumed >= 9 * MemoryArea.blockSize());
		// For the immortal area, size stays exactly consumed plus remaining after the allocations
		// above.
		assertEquals(im.size(), im.memoryConsumed() + im.memoryRemaining());
		// the heap's use is the JDK's, so it holds at least a live 8 MiB array
		byte[] big = new byte[8 << 20];
		assertTrue(heap.memoryConsumed() >= big.length && heap.memoryRemaining() <= heap.size() - big.length);
	}

	@Test
	void physicalAreasWithLogicAreOrdinaryAreas() {
		Object[] seen = new Object[3];
		// With logic given and a null type, these areas are built; without logic the same calls
		// are refused in MemoryRulesTest.
		LTPhysicalMemory lt = new LTPhysicalMemory(null, 4096, () -> seen[0] = RealtimeThread.getCurrentMemoryArea());
		VTPhysicalMemory vt = new VTPhysicalMemory(null, 2048, () -> seen[1] = RealtimeThread.getCurrentMemoryArea());
		ImmortalPhysicalMemory ip = new ImmortalPhysicalMemory(null, 1024,
			() -> seen[2] = MemoryArea.getMemoryArea(new Object()));
		// enter() with no argument runs the logic passed to the constructor, with that area
		// current.
		lt.enter();
		vt.enter();
		ip.enter();
		assertArrayEquals(new Object[] { lt, vt, ip }, seen);
		assertArrayEquals(new long[] { 4096, 2048, 1024 }, new long[] { lt.size(), vt.size(), ip.size() });
	}

	/** Runs the finalizer of area once more, as the JDK does when it collects the area. */
	static void finalizeAgain(MemoryArea area) {
		try {
			Field f = MemoryArea.class.getDeclaredField("finalizer_");
			f.setAccessible(true);
			// getDeclaredMethod looks only at the finalizer's own class, so finalize must be
			// declared there.
			Method finalize = f.get(area).getClass().getDeclaredMethod("finalize");
			finalize.setAccessible(true);
			finalize.invoke(f.get(area));
		} catch (ReflectiveOperationException e) {
			// Reflection failures are wrapped unchecked so lambdas calling this need no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}

	@Test
	void stackedMemoryHasRootHostAndGuest() {
		int b = MemoryArea.blockSize();
		// Root holds 10 blocks and may grow to 100; a host made inside it takes its container from
		// the root's maximum, 100 - 20 = 80 blocks.
		StackedMemory root = new StackedMemory(10 * b, 100 * b);
		String[] names = new String[3];
		long[] sizes = new long[12];
		StackedMemory[] guest = new StackedMemory[1];
		root.enter(() -> {
			StackedMemory host = new StackedMemory(5 * b, 20 * b);
			sizes[0] = root.getMaximumSize();
			host.resize(6 * b);
			sizes[1] = host.size();
			sizes[2] = host.getMaximumSize();
			host.enter(() -> {
				guest[0] = new StackedMemory(3 * b);
				sizes[3] = guest[0].size();
				guest[0].enter(() -> {
					MemoryArea.getMemoryArea(new long[4]);
					sizes[9] = guest[0].memoryConsumed();
					sizes[10] = guest[0].memoryRemaining();
				});
				// entered and left, the guest still knows its host
				sizes[4] = guest[0].getMaximumSize();
				sizes[5] = host.getMaximumSize();
				names[2] = guest[0].toString();
			});
			// leaving the host ran the guest's finalizer, which gave its blocks back once
			finalizeAgain(guest[0]);
			sizes[6] = host.getMaximumSize();
			names[1] = host.toString();
		});
		names[0] = root.toString();
		// leaving the root gave the host's container back
		sizes[7] = root.getMaximumSize();
		root.resize(20 * b);
		sizes[8] = root.size();
		// The second word of toString is the area's number; "#-1" is dropped, and the three areas
		// must give 3 distinct numbers.
		sizes[11] = Stream.of(names).map(n -> n.split(" ")[1]).filter(n -> !n.equals("#-1")).distinct().count();
		// the host's container is the top 20 blocks of the root's 100; its guests start after its
		// own 6 blocks, and a guest pins the host at its size; a long[4] takes one block; each
		// area has a number of its own
		assertArrayEquals(new long[] { 80 * b, 6 * b, 20 * b, 3 * b, 14 * b, 6 * b, 20 * b, 100 * b, 20 * b, b, 2 * b, 3 },
			sizes);
		assertTrue(names[0].contains("type: root") && names[1].contains("type: host")
			&& names[2].contains("type: guest"), String.join(", ", names));
	}

	@Test
	void sizeEstimatorCountsBlocksAndSizesAreas() {
		int b = MemoryArea.blockSize();
		SizeEstimator se = new SizeEstimator();
		se.reserve(Object.class, 3);
		assertEquals(3L * MemoryArea.numBlocks(Object.class) * b, se.getEstimate());
		se.reserveArray(10);
		se.reserveArray(100, int.class);
		// Array reserves are rounded to whole blocks, so the estimate stays a multiple of the
		// block size.
		assertEquals(0, se.getEstimate() % b);
		SizeEstimator twice = new SizeEstimator();
		twice.reserve(se, 2);
		assertEquals(2 * se.getEstimate(), twice.getEstimate());
		// An LTMemory built from an estimator is sized to exactly the estimate.
		assertEquals(se.getEstimate(), new LTMemory(se).size());
		SizeEstimator many = new SizeEstimator();
		many.reserve(Object.class, Integer.MAX_VALUE);
		SizeEstimator tooMany = new SizeEstimator();
		// (2^31 - 1)^2 is about 2^62, and times the object's bytes it exceeds Long.MAX_VALUE; the
		// estimate saturates instead of wrapping.
		tooMany.reserve(many, Integer.MAX_VALUE);
		assertEquals(Long.MAX_VALUE, tooMany.getEstimate());
	}

	@Test
	void areasHoldTheWholeSizeAsked() {
		int b = MemoryArea.blockSize();
		// Sizes that are not whole blocks must round up: b + 1 bytes needs 2 blocks, b / 2 needs
		// 1.
		MemoryArea[] areas = { new LTMemory(b / 2), new VTMemory(b + 1), new StackedMemory(b + 1, 10 * b) };
		long[] asked = { b / 2, b + 1, b + 1 };
		for (int i = 0; i < areas.length; i++) {
			assertTrue(areas[i].memoryRemaining() >= asked[i], areas[i] + " holds " + areas[i].memoryRemaining());
		}
	}
}
