// Stands in for the VM: the natives of com.norrerel.jamaica.lang.ThreadPool on the JDK.
package vm.com.norrerel.jamaica.lang;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import vm.Agent;

/**
 * The thread pool of the JDK: one entry per live thread, in the order of thread ids. Each runs at
 * its JDK priority under the policy of the stand-in's priority map, so the first three arrays
 * (which ThreadAttributes hands on as native priority, policy code and policy name) hold those;
 * the JDK does not tell a thread's operating system id, so its thread id stands for it; base and
 * active priority are both its JDK priority (the JDK has no priority inheritance); the state is the
 * scheduler's code for the thread's Thread.State. The maximum number of threads is the operating
 * system's limit (threads-max, or the process limit if lower).
 */
public final class ThreadPool {

	private ThreadPool() {
	}

	public static int nativeGetThreadPool(Object x) throws Exception {
		Object[] arrays = (Object[]) x;
		Set<Thread> all = Thread.getAllStackTraces().keySet();
		Thread[] threads = all.toArray(new Thread[0]);
		Arrays.sort(threads, Comparator.comparingLong(Thread::getId));
		int n = threads.length;
		int[] nativePriorities = new int[n];
		int[] policyCodes = new int[n];
		String[] policyNames = new String[n];
		int[] nativeIds = new int[n];
		int[] basePriorities = new int[n];
		int[] activePriorities = new int[n];
		int[] states = new int[n];
		Class<?> codes = Agent.project("com.norrerel.jamaica.scheduler.ThreadState");
		for (int i = 0; i < n; i++) {
			Thread t = threads[i];
			int priority = t.getPriority();
			nativePriorities[i] = priority;
			policyCodes[i] = PriorityMap.POLICY_CODE;
			policyNames[i] = PriorityMap.POLICY;
			nativeIds[i] = (int) t.getId();
			basePriorities[i] = priority;
			activePriorities[i] = priority;
			states[i] = codes.getField(t.getState().name()).getInt(null);
		}
		arrays[0] = nativePriorities;
		arrays[1] = policyCodes;
		arrays[2] = policyNames;
		arrays[3] = nativeIds;
		arrays[4] = threads;
		arrays[5] = basePriorities;
		arrays[6] = activePriorities;
		arrays[7] = states;
		return n;
	}

	public static int nativeGetMaxNumThreads() throws IOException {
		// One line; read whole lines, as a /proc/sys file may end a read that starts past offset 0.
		long max = Long.parseLong(Files.readAllLines(Path.of("/proc/sys/kernel/threads-max")).get(0).trim());
		// /proc/self/limits: "Max processes   <soft>   <hard>   processes"; the soft limit applies.
		List<String> limits = Files.readAllLines(Path.of("/proc/self/limits"));
		for (String line : limits) {
			if (line.startsWith("Max processes")) {
				String soft = line.substring("Max processes".length()).trim().split("\\s+")[0];
				if (!soft.equals("unlimited")) {
					max = Math.min(max, Long.parseLong(soft));
				}
			}
		}
		return (int) Math.min(Integer.MAX_VALUE, max);
	}
}
