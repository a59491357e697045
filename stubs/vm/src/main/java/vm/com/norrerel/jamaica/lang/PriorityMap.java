// Stands in for the VM: the natives of com.norrerel.jamaica.lang.PriorityMap on the JDK.
package vm.com.norrerel.jamaica.lang;

/**
 * The priority map of the JDK: java priorities 0 .. Thread.MAX_PRIORITY + 1 (the map's last entry
 * is left out of its range), each mapped to the JDK thread priority it runs at (1..10), under the
 * operating system's normal time-sharing policy, the only one the JDK uses.
 */
public final class PriorityMap {

	/** The policy every JDK thread runs under, and its POSIX code. */
	static final String POLICY = "SCHED_OTHER";
	static final int POLICY_CODE = 0;

	private PriorityMap() {
	}

	public static int nativeGetDomainSize() {
		return Thread.MAX_PRIORITY + 2;
	}

	public static void nativeGetPriMap(Object nativePriMap, Object nativePolicies, Object rtPolicies) {
		int[] pris = (int[]) nativePriMap;
		String[] names = (String[]) nativePolicies;
		int[] codes = (int[]) rtPolicies;
		for (int i = 0; i < pris.length; i++) {
			pris[i] = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, i));
			names[i] = POLICY;
			codes[i] = POLICY_CODE;
		}
	}
}
