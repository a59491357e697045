// Stands in for the VM: the natives of com.norrerel.jamaica.lang.Scheduler on the JDK.
package vm.com.norrerel.jamaica.lang;

import java.nio.charset.StandardCharsets;

import vm.Fields;
import vm.ThreadState;

/**
 * Scheduler event recording and priority settings. The only scheduler events the stand-in sees
 * are the user events it is given; it records one while recording under a mask with bit
 * {@link #USER_EVENTS}, into the buffer the library handed over, as this record:
 * <pre>
 *   u1 kind (1 = user event), u2 event code, s8 time in ns since the VM started,
 *   s8 id of the recording thread, u2 length + that many bytes of the text in UTF-8
 * </pre>
 * (big-endian); a record that does not fit into what is left of the buffer is dropped. The
 * priority settings are kept (per thread, or for the VM) and do not change the JDK's scheduling.
 */
public final class Scheduler {

	/** Event mask bit selecting user events, and the record kind of one. */
	public static final int USER_EVENTS = 0x1;
	static final int KIND_USER = 1;

	private static final long start_ = System.nanoTime();
	private static final Object lock_ = new Object();

	private static byte[] buffer_;
	private static int length_;
	private static int mask_;

	/** The VM-wide limits; every JDK priority is non-strict and none is ignored at first. */
	private static int maxNonStrictPriority_ = Thread.MAX_PRIORITY;
	private static int maxIgnorePriority_ = 0;

	private Scheduler() {
	}

	/**
	 * Records from now on into memory (null: stops recording) under eventMask; answers the
	 * number of bytes recorded into the buffer used until now (0 if none).
	 */
	public static int recordTo0(Object memory, int eventMask) {
		synchronized (lock_) {
			int recorded = buffer_ != null ? length_ : 0;
			buffer_ = (byte[]) memory;
			length_ = 0;
			mask_ = memory != null ? eventMask : 0;
			return recorded;
		}
	}

	public static void recordUserEvent0(int eventCode, Object description) {
		long time = System.nanoTime() - start_;
		long thread = Thread.currentThread().getId();
		byte[] text = ((String) description).getBytes(StandardCharsets.UTF_8);
		int textLength = Math.min(text.length, 0xFFFF);
		synchronized (lock_) {
			byte[] b = buffer_;
			if (b == null || (mask_ & USER_EVENTS) == 0 || b.length - length_ < 21 + textLength) {
				return;
			}
			int p = length_;
			b[p++] = KIND_USER;
			p = put(b, p, eventCode, 2);
			p = put(b, p, time, 8);
			p = put(b, p, thread, 8);
			p = put(b, p, textLength, 2);
			System.arraycopy(text, 0, b, p, textLength);
			length_ = p + textLength;
		}
	}

	/** Writes the n low bytes of v big-endian at p; answers the position after them. */
	private static int put(byte[] b, int p, long v, int n) {
		for (int i = n - 1; i >= 0; i--) {
			b[p++] = (byte) (v >>> (8 * i));
		}
		return p;
	}

	public static void useStrictPriority0(boolean strict) {
		ThreadState.current().strictPriority = strict;
	}

	public static int setMaxNonStrictPriority0(int priority) {
		synchronized (lock_) {
			int old = maxNonStrictPriority_;
			maxNonStrictPriority_ = priority;
			return old;
		}
	}

	public static int setMaxIgnorePriority0(int priority) {
		synchronized (lock_) {
			int old = maxIgnorePriority_;
			maxIgnorePriority_ = priority;
			return old;
		}
	}

	/** Sets t's micro adjustment within its priority; answers the one it had. */
	public static int microAdjustPriority0(Object t, int priority) {
		ThreadState s = ThreadState.of((Thread) t);
		synchronized (s) {
			int old = s.microAdjustment;
			s.microAdjustment = priority;
			return old;
		}
	}

	public static void setLeastEligible0(Object t, boolean leastEligible) {
		ThreadState.of((Thread) t).leastEligible = leastEligible;
	}

	/**
	 * Interrupts t if it is blocked in an operation of an interruptible channel (the JDK marks
	 * those in Thread's field blocker), which then ends with ClosedByInterruptException; the JDK
	 * cannot interrupt the blocking I/O of plain streams, and a thread not in I/O is left alone.
	 */
	public static void interruptBlockingIO0(Object t) {
		try {
			if (Fields.field(Thread.class, "blocker").get(t) != null) {
				ThreadState.wake((Thread) t);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
