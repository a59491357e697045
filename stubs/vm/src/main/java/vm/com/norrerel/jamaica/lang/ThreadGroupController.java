// Stands in for the VM: the thread group access the VM's java.lang.ThreadGroup gives to
// com.norrerel.jamaica.lang.ThreadGroupController.
package vm.com.norrerel.jamaica.lang;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Holder of the stand-in for ThreadGroupController.ThreadGroupAccessor. */
public final class ThreadGroupController {

	private ThreadGroupController() {
	}

	/**
	 * The methods of the accessor subclass the agent defines: per group a Control and a lock
	 * object; the members are the group's live threads (not those of its subgroups).
	 */
	public static final class ThreadGroupAccessor {

		private static final Map<ThreadGroup, Object> controls_ = Collections.synchronizedMap(new WeakHashMap<>());
		private static final Map<ThreadGroup, Object> locks_ = Collections.synchronizedMap(new WeakHashMap<>());

		private ThreadGroupAccessor() {
		}

		public static void setControl(Object self, Object tg, Object control) {
			controls_.put((ThreadGroup) tg, control);
		}

		public static Object getControl(Object self, Object tg) {
			return controls_.get((ThreadGroup) tg);
		}

		public static Object lock(Object self, Object tg) {
			synchronized (locks_) {
				return locks_.computeIfAbsent((ThreadGroup) tg, g -> new Object());
			}
		}

		public static Object members(Object self, Object tg) {
			ThreadGroup group = (ThreadGroup) tg;
			Thread[] threads = new Thread[group.activeCount() + 8];
			int n;
			while ((n = group.enumerate(threads, false)) == threads.length) {
				threads = new Thread[threads.length * 2];
			}
			Set<Thread> members = new LinkedHashSet<>();
			for (int i = 0; i < n; i++) {
				members.add(threads[i]);
			}
			return members;
		}
	}
}
