// Stands in for the VM: the natives of com.norrerel.jamaica.lang.MemoryReservationThread on the JDK.
package vm.com.norrerel.jamaica.lang;

/**
 * Memory reservation: a share of the JDK's heap, set by the system property
 * jamaica.reservation_percentage (0..100, default 0 = no reservation), kept for the reservation
 * threads once their priority is registered. The reserve is what of that share the heap can
 * still give at each reservation.
 */
public final class MemoryReservationThread {

	private static int priority_;
	private static long reserved_;
	private static long minReserved_;

	private MemoryReservationThread() {
	}

	public static int reservedMemoryPercentage() {
		return Math.max(0, Math.min(100, Integer.getInteger("jamaica.reservation_percentage", 0)));
	}

	public static synchronized int reservedMemory() {
		return (int) Math.min(Integer.MAX_VALUE, reserved_);
	}

	public static synchronized int minReservedMemory(boolean resetStats) {
		int min = (int) Math.min(Integer.MAX_VALUE, minReserved_);
		if (resetStats) {
			minReserved_ = reserved_;
		}
		return min;
	}

	public static synchronized void performReservation(boolean initialRegistration) {
		if (priority_ <= 0) {
			return; // no reservation thread was registered
		}
		Runtime rt = Runtime.getRuntime();
		long share = rt.maxMemory() / 100 * reservedMemoryPercentage();
		long available = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
		reserved_ = Math.min(share, available);
		minReserved_ = initialRegistration ? reserved_ : Math.min(minReserved_, reserved_);
	}

	public static synchronized void registerPriority(int priority) {
		priority_ = priority;
	}
}
