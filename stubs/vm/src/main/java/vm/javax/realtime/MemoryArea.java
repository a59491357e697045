// Stands in for the VM: the natives of javax.realtime.MemoryArea on the JDK.
package vm.javax.realtime;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import vm.Agent;
import vm.Fields;
import vm.ThreadState;
import vm.WeakIdentityMap;

/**
 * Memory areas as the VM keeps them, on the JDK's one heap: the two primordial areas, the number
 * of each area, each thread's scope stack, int handles for objects, the area each object belongs
 * to, each scope's finalizer list, block accounting against a fixed scoped-memory pool (the heap's
 * from the JDK's heap use), monitor control values and per-thread budgets.
 * <p>
 * System properties: jamaica.scopedMemorySize (bytes of the scoped-memory pool, default 4 MiB),
 * jamaica.immortalMemorySize (bytes of immortal memory, default the JDK's maximum heap),
 * jamaica.strictRTSJ (default false).
 */
public final class MemoryArea {

	/** Bytes per block. */
	static final int BLOCK_SIZE = 64;

	/** Result codes of alloc, as MemoryArea reads them. */
	static final int ALLOCATION_OK = 0;
	static final int ALLOCATION_NOT_IN_HEAP = 1;
	static final int OUT_OF_MEMORY = 3;

	private static final Object lock_ = new Object();

	/** The primordial areas by index (0 heap, 1 immortal). */
	private static final Object[] primordial_ = new Object[2];

	/** int handles: index = handle; 0 is null. */
	private static final ArrayList<java.lang.ref.WeakReference<Object>> handles_ = new ArrayList<>();
	private static final WeakIdentityMap<Integer> handleOf_ = new WeakIdentityMap<>();

	/** The area (null = heap) that was current when the stand-in first saw each object. */
	private static final WeakIdentityMap<Object> areaOf_ = new WeakIdentityMap<>();
	/**
	 * The objects seen in each scoped or immortal area: they live as long as the area's contents,
	 * as on the VM, where only the heap is collected (a scope's, when it is cleared).
	 */
	private static final WeakIdentityMap<ArrayList<Object>> contents_ = new WeakIdentityMap<>();

	/** Scoped-memory pool: free ranges, first block to length, and the areas holding blocks. */
	private static final TreeMap<Integer, Integer> free_ = new TreeMap<>();
	private static final WeakIdentityMap<Integer> holding_ = new WeakIdentityMap<>();

	/** The number the next area gets (0 and 1 are the primordial areas). */
	private static int nextIndex_ = 2;

	/** Whether objects of a class have a finalizer of their own (not Object's). */
	private static final ClassValue<Boolean> finalizable_ = new ClassValue<>() {
		@Override
		protected Boolean computeValue(Class<?> c) {
			for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
				try {
					k.getDeclaredMethod("finalize");
					return true;
				} catch (NoSuchMethodException e) {
					// look in the superclass
				}
			}
			return false;
		}
	};

	/** Monitor control: the ceiling per monitor (0 = priority inheritance), and the default. */
	private static final WeakIdentityMap<Integer> ceiling_ = new WeakIdentityMap<>();
	private static int defaultCeiling_ = 0;

	static {
		handles_.add(null);
		int poolBlocks = blocks(Long.getLong("jamaica.scopedMemorySize", 4L << 20));
		if (poolBlocks > 0) {
			free_.put(0, poolBlocks);
		}
	}

	private MemoryArea() {
	}

	private static int blocks(long bytes) {
		return (int) Math.min(Integer.MAX_VALUE, Math.max(0, bytes / BLOCK_SIZE));
	}

	// ---------------------------------------------------------------- primordial areas, sizes

	/** The primordial area of index i, created once without running a constructor. */
	public static Object getMemoryAreaFromIndex(int i, Object clazz) throws Exception {
		if (i < 0 || i >= primordial_.length) {
			throw new IllegalArgumentException("no primordial memory area " + i);
		}
		synchronized (lock_) {
			if (primordial_[i] == null) {
				Object area = Fields.unsafe().allocateInstance((Class<?>) clazz);
				long bytes = i == 0 ? Runtime.getRuntime().maxMemory()
					: Long.getLong("jamaica.immortalMemorySize", Runtime.getRuntime().maxMemory());
				Fields.setInt(area, "numBlocks", blocks(bytes));
				primordial_[i] = area;
			}
			return primordial_[i];
		}
	}

	public static int blockSize() {
		return BLOCK_SIZE;
	}

	/** Bytes of array elements that fit into the block holding the array header. */
	public static int arrayElementsInHeaderInBytes() {
		return BLOCK_SIZE - Fields.unsafe().arrayBaseOffset(byte[].class);
	}

	public static int arrayWidthInBytes() {
		return BLOCK_SIZE;
	}

	public static int sizeOfReferenceInBytes() {
		return Fields.unsafe().arrayIndexScale(Object[].class);
	}

	public static long sizeOfImmortalMemory() throws Exception {
		Object immortal = getMemoryAreaFromIndex(1, Agent.project("javax.realtime.ImmortalMemory"));
		return (long) Fields.getInt(immortal, "numBlocks") * BLOCK_SIZE;
	}

	/** Blocks one instance of clazz takes: its field layout on this JDK, in whole blocks. */
	public static int numBlocks(Object clazz) {
		Class<?> c = (Class<?>) clazz;
		long end = Agent.instrumentation().getObjectSize(new Object());
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					long size = f.getType().isPrimitive() ? primitiveSize(f.getType()) : sizeOfReferenceInBytes();
					long offset;
					try {
						offset = Fields.unsafe().objectFieldOffset(f);
					} catch (UnsupportedOperationException e) {
						offset = end; // hidden class or record: append
					}
					end = Math.max(end, offset + size);
				}
			}
		}
		return (int) Math.max(1, (end + BLOCK_SIZE - 1) / BLOCK_SIZE);
	}

	private static int primitiveSize(Class<?> t) {
		if (t == long.class || t == double.class) {
			return 8;
		}
		if (t == int.class || t == float.class) {
			return 4;
		}
		return t == short.class || t == char.class ? 2 : 1;
	}

	public static boolean strictRTSJ() {
		return Boolean.getBoolean("jamaica.strictRTSJ");
	}

	// ---------------------------------------------------------------- block accounting

	/** Brings the heap area's used blocks up to the JDK's heap use (called as they are read). */
	public static void heapUse(Object self) {
		if (self == primordial_[0]) {
			Runtime r = Runtime.getRuntime();
			Fields.setInt(self, "allocatedBlocks", blocks(r.totalMemory() - r.freeMemory()));
		}
	}

	/** Takes numblocks blocks of the scoped-memory pool for self (first fit), and numbers self. */
	public static int alloc(Object self, int numblocks) {
		if (ThreadState.current().top() != null) {
			return ALLOCATION_NOT_IN_HEAP;
		}
		synchronized (lock_) {
			for (Map.Entry<Integer, Integer> range : free_.entrySet()) {
				if (range.getValue() >= numblocks) {
					int first = range.getKey();
					free_.remove(first);
					if (range.getValue() > numblocks) {
						free_.put(first + numblocks, range.getValue() - numblocks);
					}
					holding_.put(self, first);
					Fields.set(self, "firstBlock", first);
					Fields.setInt(self, "numBlocks", numblocks);
					Fields.setInt(self, "allocatedBlocks", 0);
					Fields.setInt(self, "index", nextIndex_++);
					return ALLOCATION_OK;
				}
			}
			return OUT_OF_MEMORY;
		}
	}

	/** Gives self's blocks back to the pool, merging free neighbours. */
	public static void free(Object self) {
		synchronized (lock_) {
			Integer first = holding_.remove(self);
			if (first != null) {
				int length = Fields.getInt(self, "numBlocks");
				Map.Entry<Integer, Integer> before = free_.lowerEntry(first);
				if (before != null && before.getKey() + before.getValue() == first) {
					free_.remove(before.getKey());
					first = before.getKey();
					length += before.getValue();
				}
				Integer after = free_.get(first + length);
				if (after != null) {
					free_.remove(first + length);
					length += after;
				}
				free_.put(first, length);
			}
			forget(self);
			Fields.set(self, "firstBlock", null);
			Fields.setInt(self, "numBlocks", 0);
			Fields.setInt(self, "allocatedBlocks", 0);
		}
	}

	/**
	 * A stacked area lives in blocks its root already holds: it takes none, starts empty and gets
	 * its number.
	 */
	public static void createStackedMemory(Object self) {
		synchronized (lock_) {
			Fields.setInt(self, "allocatedBlocks", 0);
			Fields.setInt(self, "index", nextIndex_++);
		}
	}

	public static void freeStacked(Object self) {
		synchronized (lock_) {
			forget(self);
			Fields.setInt(self, "allocatedBlocks", 0);
			Fields.setInt(self, "allocatedBlocksInBackingMemory", 0);
		}
	}

	/** Empties the area: nothing allocated in it any more. */
	public static void clearMemoryArea(Object ma) {
		synchronized (lock_) {
			forget(ma);
			Fields.setInt(ma, "allocatedBlocks", 0);
			Fields.setInt(ma, "allocatedBlocksInBackingMemory", 0);
		}
	}

	/** Drops the records of the objects that were in area. */
	private static void forget(Object area) {
		areaOf_.removeIf(a -> a == area);
		contents_.remove(area);
	}

	// ---------------------------------------------------------------- handles and areas of objects

	public static int obj2int(Object o) {
		if (o == null) {
			return 0;
		}
		synchronized (lock_) {
			see(o);
			Integer h = handleOf_.get(o);
			if (h == null) {
				h = handles_.size();
				handles_.add(new java.lang.ref.WeakReference<>(o));
				handleOf_.put(o, h);
			}
			return h;
		}
	}

	public static Object int2obj(int i) {
		synchronized (lock_) {
			java.lang.ref.WeakReference<Object> ref = i > 0 && i < handles_.size() ? handles_.get(i) : null;
			return ref == null ? null : ref.get();
		}
	}

	/** The area o was first seen in (null = heap). */
	public static Object getMA(Object obj) {
		synchronized (lock_) {
			return see(obj);
		}
	}

	/**
	 * Records o, on first sight, as allocated in the current thread's current area, charging its
	 * blocks to the area (a stacked area's to its backing memory) and its bytes to the thread, and
	 * linking o into the area's finalizer list when the area is a scope and o has a finalizer;
	 * answers o's area.
	 */
	private static Object see(Object o) {
		if (areaOf_.containsKey(o)) {
			return areaOf_.get(o);
		}
		Object area = isPrimordial(o) ? null : ThreadState.current().top();
		areaOf_.put(o, area);
		if (area != null) {
			ArrayList<Object> contents = contents_.get(area);
			if (contents == null) {
				contents = new ArrayList<>();
				contents_.put(area, contents);
			}
			contents.add(o);
			long bytes = Agent.instrumentation().getObjectSize(o);
			String used = Fields.getInt(area, "isStacked") != 0 ? "allocatedBlocksInBackingMemory"
				: "allocatedBlocks";
			Fields.setInt(area, used, Fields.getInt(area, used) + (int) ((bytes + BLOCK_SIZE - 1) / BLOCK_SIZE));
			ThreadState me = ThreadState.current();
			if (area == primordial_[1]) {
				me.immortalBytes += bytes;
			} else {
				me.scopedBytes += bytes;
			}
			if (finalizable_.get(o.getClass()) && isScoped(area)) {
				linkFinalizer(area, o);
			}
		}
		return area;
	}

	/** Puts a FinalizeNode for o in front of the scope's list (its head is an int handle). */
	private static void linkFinalizer(Object scope, Object o) {
		Object node;
		try {
			node = Fields.unsafe().allocateInstance(
				Class.forName("javax.realtime.FinalizeNode", false, scope.getClass().getClassLoader()));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Fields.set(node, "object", o);
		Fields.set(node, "next", int2obj(Fields.getInt(scope, "finalize")));
		// seen in the scope, the node lives with its contents until the list has run
		Fields.setInt(scope, "finalize", obj2int(node));
	}

	private static boolean isScoped(Object area) {
		for (Class<?> c = area.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().equals("javax.realtime.ScopedMemory")) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPrimordial(Object o) {
		return o == primordial_[0] || o == primordial_[1];
	}

	// ---------------------------------------------------------------- scope stack (null = heap)

	/** Puts ma in the slot at the current depth, one deeper; answers what the slot held. */
	public static Object pushScopeOnScopeStack0(Object ma) {
		ThreadState me = ThreadState.current();
		me.ensure(me.depth);
		Object previous = me.slots[me.depth];
		me.slots[me.depth++] = ma;
		return previous;
	}

	/** One less deep, putting ma back into the slot left; answers the area popped. */
	public static Object popScopeStack0(Object ma) {
		ThreadState me = ThreadState.current();
		if (me.depth <= 0) {
			throw new InternalError("scope stack underflow");
		}
		Object popped = me.slots[--me.depth];
		me.slots[me.depth] = ma;
		return popped;
	}

	/** Moves the depth to position only; answers the old depth. */
	public static int resetScopeStack(int position) {
		ThreadState me = ThreadState.current();
		me.ensure(position);
		int old = me.depth;
		me.depth = position;
		return old;
	}

	public static int getMemoryAreaStackDepth() {
		return ThreadState.current().depth;
	}

	/** The slot at index; outside the slot array, the heap. */
	public static Object getOuterMemoryArea0(int index) {
		ThreadState me = ThreadState.current();
		return index >= 0 && index < me.slots.length ? me.slots[index] : null;
	}

	// ---------------------------------------------------------------- budgets and interrupts

	public static void setMemoryBudgets(Object t, int maxAreaBlocks, int maxImmortalBlocks,
					    int allocationRateBlocks, boolean activate) {
		ThreadState s = ThreadState.of((Thread) t);
		synchronized (s) {
			s.maxAreaBlocks = maxAreaBlocks;
			s.maxImmortalBlocks = maxImmortalBlocks;
			s.allocationRateBlocks = allocationRateBlocks;
			s.budgetsActive = activate;
		}
	}

	/** Bytes the stand-in charged to t in immortal memory (immortal) or in scoped memory. */
	public static int getAllocatedMemory(Object t, boolean immortal) {
		ThreadState s = ThreadState.of((Thread) t);
		synchronized (lock_) {
			return (int) Math.min(Integer.MAX_VALUE, immortal ? s.immortalBytes : s.scopedBytes);
		}
	}

	/** Makes aie pending for the thread and wakes it from a wait or sleep. */
	public static void setPendingAIE(Object schedulable, Object aie) {
		Thread t = (Thread) schedulable;
		ThreadState.of(t).pendingAIE = aie;
		if (aie != null) {
			ThreadState.wake(t);
		}
	}

	// ---------------------------------------------------------------- monitor control

	/** The ceiling of o's monitor; a monitor first seen gets the default of that time. */
	public static int getMonitorControl(Object o) {
		synchronized (lock_) {
			Integer c = ceiling_.get(o);
			if (c == null) {
				c = defaultCeiling_;
				ceiling_.put(o, c);
			}
			return c;
		}
	}

	public static boolean setMonitorControl(Object o, int type) {
		synchronized (lock_) {
			ceiling_.put(o, type);
			return true;
		}
	}

	public static void setDefaultMonitorCeilingPri(int priority) {
		synchronized (lock_) {
			defaultCeiling_ = priority;
		}
	}
}
