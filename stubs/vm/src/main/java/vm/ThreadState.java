// Stands in for the VM: the per-thread data the VM keeps beside each Java thread.
package vm;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the stand-in keeps for each thread: its scope stack (a slot array and a depth; null
 * stands for the heap), its pending asynchronous interrupt, its memory budgets and what it was
 * charged, its no-heap flag, allocation handler and scheduling settings. A thread starts with the heap as its only
 * scope.
 */
public final class ThreadState {

	private static final Map<Thread, ThreadState> states_ =
		Collections.synchronizedMap(new WeakHashMap<>());
	private static final ThreadLocal<ThreadState> current_ =
		ThreadLocal.withInitial(() -> of(Thread.currentThread()));

	/** Scope stack slots; entries at and above depth keep what pop puts back. */
	public Object[] slots = new Object[8];
	public int depth = 1;

	public volatile Object pendingAIE;
	public boolean noHeap;
	public Object allocationHandler;

	/** Scheduling as Scheduler sets it: strict priority, micro adjustment, least eligible. */
	public boolean strictPriority;
	public int microAdjustment;
	public boolean leastEligible;

	/** Budgets in blocks as the library passed them (-1 = none), and whether they are active. */
	public int maxAreaBlocks = -1;
	public int maxImmortalBlocks = -1;
	public int allocationRateBlocks = -1;
	public boolean budgetsActive;

	/** Bytes of the objects the stand-in first saw in immortal, resp. in scoped, memory. */
	public long immortalBytes;
	public long scopedBytes;

	/** Thread.interrupt() itself, not an override of it (RealtimeThread's calls back into the VM). */
	private static MethodHandle interrupt_;

	private ThreadState() {
	}

	/** Wakes t from a wait, sleep or join, as Thread.interrupt() does. */
	public static void wake(Thread t) {
		try {
			if (interrupt_ == null) {
				interrupt_ = MethodHandles.privateLookupIn(Thread.class, MethodHandles.lookup())
					.findSpecial(Thread.class, "interrupt", MethodType.methodType(void.class), Thread.class);
			}
			interrupt_.invoke(t);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}

	public static ThreadState of(Thread t) {
		synchronized (states_) {
			return states_.computeIfAbsent(t, k -> new ThreadState());
		}
	}

	public static ThreadState current() {
		return current_.get();
	}

	/** Makes room for slot index i. */
	public void ensure(int i) {
		if (i >= slots.length) {
			Object[] bigger = new Object[Math.max(i + 1, slots.length * 2)];
			System.arraycopy(slots, 0, bigger, 0, slots.length);
			slots = bigger;
		}
	}

	/** The current allocation area (null = heap). */
	public Object top() {
		return depth > 0 && depth <= slots.length ? slots[depth - 1] : null;
	}
}
