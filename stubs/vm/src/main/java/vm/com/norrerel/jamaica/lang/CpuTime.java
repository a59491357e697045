// Stands in for the VM: the natives of com.norrerel.jamaica.lang.CpuTime on the JDK.
package vm.com.norrerel.jamaica.lang;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Thread CPU times as the JDK's thread MX bean measures them, in nanoseconds: user-mode time, or
 * user and system time together.
 */
public final class CpuTime {

	private static final ThreadMXBean mx_ = ManagementFactory.getThreadMXBean();

	static {
		if (mx_.isThreadCpuTimeSupported() && !mx_.isThreadCpuTimeEnabled()) {
			mx_.setThreadCpuTimeEnabled(true);
		}
	}

	private CpuTime() {
	}

	/** The CPU time of thread t, -1 if t is not alive. */
	public static long nativeGetCpuTime(Object t, boolean total) {
		long id = ((Thread) t).getId();
		return total ? mx_.getThreadCpuTime(id) : mx_.getThreadUserTime(id);
	}
}
