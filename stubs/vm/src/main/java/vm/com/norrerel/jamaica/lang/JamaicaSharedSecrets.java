// Stands in for the VM: the class library services behind com.norrerel.jamaica.lang.JamaicaSharedSecrets.
package vm.com.norrerel.jamaica.lang;

import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import vm.Agent;
import vm.WeakIdentityMap;

/**
 * Runs finalizers as the VM does, by calling the object's <code>finalize()</code> directly, and
 * keeps the modules each class loader uses, as the VM keeps them with the loader.
 */
public final class JamaicaSharedSecrets {

	/** Modules per class loader, held as long as the loader lives. */
	private static final WeakIdentityMap<Set<String>> modules_ = new WeakIdentityMap<>();

	/** Objects whose finalizer ran from a scope's finalizer list. */
	private static final WeakIdentityMap<Boolean> finalized_ = new WeakIdentityMap<>();

	/** Modules of the bootstrap loader, which has no object to key on. */
	private static final Set<String> bootModules_ = new HashSet<>();

	private JamaicaSharedSecrets() {
	}

	/**
	 * <code>runFinalize0(Object obj)</code>: calls the most specific <code>finalize()</code> of
	 * obj's class; the one of <code>Object</code> does nothing and is skipped. What the finalizer
	 * throws is thrown on. Afterwards obj's finalizer does not run again (see finalizedBefore).
	 */
	public static void runFinalize0(Object obj) throws Throwable {
		Method finalizer = null;
		for (Class<?> c = obj.getClass(); c != Object.class && finalizer == null; c = c.getSuperclass()) {
			try {
				finalizer = c.getDeclaredMethod("finalize");
			} catch (NoSuchMethodException e) {
				// not declared here, look in the superclass
			}
		}
		if (finalizer == null) {
			return;
		}
		try {
			finalizer.setAccessible(true);
		} catch (InaccessibleObjectException e) {
			// A class of a named module: the VM may reach into any package, so open it to us.
			Class<?> owner = finalizer.getDeclaringClass();
			Agent.instrumentation().redefineModule(owner.getModule(), Set.of(), Map.of(),
				Map.of(owner.getPackageName(), Set.of(JamaicaSharedSecrets.class.getModule())),
				Set.of(), Map.of());
			finalizer.setAccessible(true);
		}
		try {
			finalizer.invoke(obj);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		} finally {
			synchronized (finalized_) {
				finalized_.put(obj, Boolean.TRUE);
			}
		}
	}

	/**
	 * Called first in each finalize(): whether obj's finalizer already ran from a scope, so that
	 * the JDK, collecting obj later, does not run it a second time.
	 */
	public static boolean finalizedBefore(Object obj) {
		synchronized (finalized_) {
			return finalized_.containsKey(obj);
		}
	}

	/**
	 * <code>addModule0(ClassLoader loader, String jarPath)</code>: records jarPath for loader
	 * (null is the bootstrap loader); true if it was not recorded before.
	 */
	public static synchronized boolean addModule0(Object loader, Object jarPath) {
		Set<String> modules;
		if (loader == null) {
			modules = bootModules_;
		} else {
			modules = modules_.get(loader);
			if (modules == null) {
				modules = new HashSet<>();
				modules_.put(loader, modules);
			}
		}
		return modules.add((String) jarPath);
	}
}
