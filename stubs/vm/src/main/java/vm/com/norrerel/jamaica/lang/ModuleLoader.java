// Stands in for the VM: the natives of com.norrerel.jamaica.lang.ModuleLoader (accelerated JAR modules).
package vm.com.norrerel.jamaica.lang;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import vm.Agent;
import vm.Fields;

/**
 * Loads accelerated libraries the way the VM does, less the machine code: a load checks that the
 * extracted file is there, readable and not empty (an empty file is no library and does not link),
 * gives the library a module struct (an address of this bookkeeping), hands that address to
 * <code>ModuleLoader.registerModulePointer</code> before it returns, as the library's start-up code
 * does on the VM, and answers a library handle. Classes registered with a module are recorded
 * against it; an unload forgets the library.
 */
public final class ModuleLoader {

	private ModuleLoader() {
	}

	/**
	 * One loaded library: its file, its handle, the address of its module struct and the names
	 * of the classes registered with it.
	 */
	private static final class Library {
		final String fileName_;
		final long handle_;
		final long modulePointer_;
		final List<String> classes_ = new ArrayList<String>();

		Library(String fileName, long handle, long modulePointer) {
			fileName_ = fileName;
			handle_ = handle;
			modulePointer_ = modulePointer;
		}
	}

	/**
	 * Distance between two addresses handed out, so handles and module structs never meet.
	 */
	private static final long ADDRESS_STEP = 0x40;

	/**
	 * Last address handed out (as a handle or a module struct); 0 stays native NULL.
	 */
	private static long lastAddress_ = 0x10000;

	private static final Map<Long, Library> byHandle_ = new HashMap<Long, Library>();

	private static final Map<Long, Library> byModulePointer_ = new HashMap<Long, Library>();

	/**
	 * <code>ModuleLoader.load(String libName)</code>: loads the library in the file
	 * <code>libName</code>.
	 *
	 * @return the library handle, never 0.
	 * @throws UnsatisfiedLinkError if the file is not there, cannot be read or is empty.
	 */
	public static long load(Object libName) throws Exception {
		final String fileName = (String) libName;
		final File file = new File(fileName);
		if (!file.isFile() || !file.canRead() || file.length() == 0) {
			throw new UnsatisfiedLinkError("can't load library " + fileName + ": no readable, non-empty file");
		}
		final Library library;
		synchronized (ModuleLoader.class) {
			lastAddress_ += ADDRESS_STEP;
			final long handle = lastAddress_;
			lastAddress_ += ADDRESS_STEP;
			library = new Library(fileName, handle, lastAddress_);
			byHandle_.put(library.handle_, library);
			byModulePointer_.put(library.modulePointer_, library);
		}
		// The library's start-up callback is reached by name, as the VM does.
		final Method register = Agent.project("com.norrerel.jamaica.lang.ModuleLoader")
			.getDeclaredMethod("registerModulePointer", long.class);
		register.setAccessible(true);
		try {
			Fields.invoke(register, null, library.modulePointer_);
		} catch (RuntimeException | Error e) {
			// A library whose start-up callback fails is not loaded.
			unload(library.handle_);
			throw e;
		}
		return library.handle_;
	}

	/**
	 * <code>ModuleLoader.unload(long libHandle)</code>: forgets the library of that handle and its
	 * module struct; a handle that names no loaded library is ignored.
	 */
	public static synchronized void unload(long libHandle) {
		final Library library = byHandle_.remove(libHandle);
		if (library != null) {
			byModulePointer_.remove(library.modulePointer_);
		}
	}

	/**
	 * <code>ModuleLoader.registerLoadedClass(long moduleStructPointer, Class clazz)</code>:
	 * records the class against the module of that struct.
	 *
	 * @throws IllegalArgumentException if no loaded library has that module struct.
	 */
	public static synchronized void registerLoadedClass(long moduleStructPointer, Object clazz) {
		final Library library = byModulePointer_.get(moduleStructPointer);
		if (library == null) {
			throw new IllegalArgumentException("no accelerated module at " + moduleStructPointer);
		}
		library.classes_.add(((Class<?>) clazz).getName());
	}

	/**
	 * Not a native: lets a program on the stand-in see what the VM holds. One line per loaded
	 * library, in load order: its file, then the classes registered with it.
	 */
	public static synchronized String[] loadedLibraries() {
		final List<Library> libraries = new ArrayList<Library>(byHandle_.values());
		libraries.sort((a, b) -> Long.compare(a.handle_, b.handle_));
		final String[] lines = new String[libraries.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = libraries.get(i).fileName_ + " " + libraries.get(i).classes_;
		}
		return lines;
	}
}
