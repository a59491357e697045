// Stands in for the VM: the Java agent that binds the project's natives to the stand-in classes
// and does the VM's start-up duties on the JDK.
package vm;

import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

/**
 * Entry point of the stand-in (manifest Premain-Class). The agent jar is also on the boot class
 * path, so this class and every stand-in class are loaded by the bootstrap loader, as the VM's own
 * classes are.
 */
public final class Agent {

	private static volatile Instrumentation instrumentation_;

	private Agent() {
	}

	/** The JDK's instrumentation, for object sizes. */
	public static Instrumentation instrumentation() {
		return instrumentation_;
	}

	public static void premain(String args, Instrumentation inst) {
		instrumentation_ = inst;
		// The VM's own code reaches into java.lang (Thread.interrupt() without its overrides).
		inst.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
				    Map.of("java.lang", Set.of(Agent.class.getModule())), Set.of(), Map.of());
		inst.addTransformer(new Binder());
		inst.addTransformer(new RealtimeThreadEntry());
		inst.addTransformer(new AreaHooks());
		// The project's classes are reachable once the system class loader is up, which it is
		// while the agent runs; a program without them gets no start-up duties.
		if (ClassLoader.getSystemResource("com/norrerel/jamaica/lang/ThreadGroupController.class") != null) {
			startUp();
		}
	}

	/** The VM's start-up duties, in the order the VM does them. */
	static void startUp() {
		installThreadGroupAccessor();
		for (String handler : new String[] { "SigIntHandler", "SigTermHandler", "SigQuitHandler" }) {
			try {
				project("com.norrerel.jamaica.lang." + handler).getConstructor().newInstance();
			} catch (Throwable t) {
				failed("creating " + handler, t);
			}
		}
		try {
			Class<?> loader = project("com.norrerel.jamaica.lang.ModuleLoader");
			String property = (String) loader.getField("JARA_LOAD_PROPERTY").get(null);
			if (Boolean.getBoolean(property)) {
				// Called directly from this bootstrap class: enable() accepts bootstrap callers only.
				loader.getMethod("enable").invoke(null);
				Hooks.begin(instrumentation_);
			}
		} catch (Throwable t) {
			failed("enabling the module loader", t);
		}
		try {
			project("com.norrerel.jamaica.lang.MemoryReservationThread").getMethod("init").invoke(null);
		} catch (Throwable t) {
			failed("starting the memory reservation", t);
		}
	}

	private static void installThreadGroupAccessor() {
		try {
			Class<?> controller = project("com.norrerel.jamaica.lang.ThreadGroupController");
			Class<?> accessor = project("com.norrerel.jamaica.lang.ThreadGroupController$ThreadGroupAccessor");
			MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(controller, MethodHandles.lookup());
			Class<?> subclass = lookup.defineClass(
				Binder.standInSubclass(accessor, "com/norrerel/jamaica/lang/ThreadGroupAccessorOfVM"));
			Object instance = subclass.getConstructor().newInstance();
			Method set = controller.getMethod("setThreadGroupAccessor", accessor);
			set.invoke(null, instance);
		} catch (Throwable t) {
			failed("installing the thread group accessor", t);
		}
	}

	/** A project class, loaded and initialised by the system class loader. */
	public static Class<?> project(String name) throws ClassNotFoundException {
		return Class.forName(name, true, ClassLoader.getSystemClassLoader());
	}

	private static void failed(String what, Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null && cause != cause.getCause()) {
			cause = cause.getCause();
		}
		System.err.println("vm: start-up: " + what + " failed: " + cause);
	}
}
