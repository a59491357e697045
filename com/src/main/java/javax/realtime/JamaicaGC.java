package javax.realtime;

/**
 * JamaicaGC
 * Common base of the collector types of the VM. The collector works in
 * small increments, so a thread of higher priority waits at most for the
 * increment that is running when it becomes ready.
 *
 */
abstract class JamaicaGC {
	/**
	 * Nothing to set up: the collector itself belongs to the VM.
	 */
	JamaicaGC(){
	}

	/**
	 * Returns the preemption latency of the VM's collector: the longest
	 * time a thread that becomes ready may have to wait until the
	 * collector gives up the processor.
	 *
	 * @return the latency as a new RelativeTime
	 */
	public RelativeTime getPreemptionLatency(){
		// Only the VM knows the length of its collector's increments.
		long ns = preemptionLatency();
		// Split into the normalised pair. For example, 1500000 ns gives (1 ms, 500000 ns). The
		// cast cannot overflow, because the remainder is always below 1000000.
		return new RelativeTime(ns / HighResolutionTime.NANOS_PER_MILLI, (int)(ns % HighResolutionTime.NANOS_PER_MILLI));
	}

	/**
	 * The VM's collector's preemption latency in nanoseconds.
	 */
	private static native long preemptionLatency();
}
