// Stands in for the VM: the natives of com.norrerel.jamaica.lang.LowLevelRTSJ on the JDK.
package vm.com.norrerel.jamaica.lang;

import vm.Agent;
import vm.Fields;
import vm.ThreadState;

/**
 * Allocation context, no-heap flag, allocation handler, object sizes, timed waits against a
 * clock, and the delivery of pending asynchronous interrupts.
 */
public final class LowLevelRTSJ {

	private LowLevelRTSJ() {
	}

	/** The current thread's allocation context: the top of its scope stack. */
	public static Object getMemoryArea() throws Exception {
		Object top = ThreadState.current().top();
		return top != null ? top
			: vm.javax.realtime.MemoryArea.getMemoryAreaFromIndex(0, Agent.project("javax.realtime.HeapMemory"));
	}

	public static boolean setIsNoHeapThread(boolean newValue) {
		ThreadState me = ThreadState.current();
		boolean old = me.noHeap;
		me.noHeap = newValue;
		return old;
	}

	/** Records m as t's allocation handler (null removes it). */
	public static void setAllocationHandler0(Object t, Object m) {
		ThreadState.of((Thread) t).allocationHandler = m;
	}

	public static long getObjectSize(Object o) {
		return Agent.instrumentation().getObjectSize(o);
	}

	/**
	 * As waitOn; a wait ended by an asynchronous interrupt throws that interrupt (and clears it),
	 * not a plain InterruptedException.
	 */
	public static boolean wait0(Object o, Object clock, long ms, int ns, boolean relative)
		throws Exception {
		try {
			return waitOn(o, clock, ms, ns, relative);
		} catch (InterruptedException e) {
			throwPendingAsynchronouslyInterruptedException();
			throw e;
		}
	}

	/**
	 * Waits on o until notified or until the timeout, relative to now or an absolute time of the
	 * clock; answers true for a timeout. A relative timeout of zero waits until notified.
	 */
	private static boolean waitOn(Object o, Object clock, long ms, int ns, boolean relative)
		throws InterruptedException {
		long timeout = ms > Long.MAX_VALUE / 4000000L ? Long.MAX_VALUE / 4 : ms * 1000000L + ns;
		if (!relative) {
			timeout -= nowNanos(clock);
		} else if (timeout == 0) {
			o.wait();
			return false;
		}
		long deadline = System.nanoTime() + timeout;
		if (timeout <= 0) {
			return true;
		}
		o.wait(timeout / 1000000L, (int) (timeout % 1000000L));
		// Object.wait does not tell why it returned: before the deadline it was a notify.
		return System.nanoTime() - deadline >= 0;
	}

	/** The clock's current time in nanoseconds of its own time base. */
	private static long nowNanos(Object clock) {
		if (clock == null) {
			return System.currentTimeMillis() * 1000000L;
		}
		Object now = Fields.call(clock, "getTime");
		return ((Long) Fields.call(now, "getMilliseconds")) * 1000000L
			+ (Integer) Fields.call(now, "getNanoseconds");
	}

	/** Throws the current thread's pending interrupt, if any, and clears it. */
	public static void throwPendingAsynchronouslyInterruptedException() throws Exception {
		ThreadState me = ThreadState.current();
		Object aie = me.pendingAIE;
		if (aie != null) {
			me.pendingAIE = null;
			Thread.interrupted(); // the wake-up that setPendingAIE gave
			throw (Exception) aie;
		}
	}
}
