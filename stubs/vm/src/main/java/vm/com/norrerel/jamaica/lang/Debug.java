// Stands in for the VM: the natives of com.norrerel.jamaica.lang.Debug on the JDK.
package vm.com.norrerel.jamaica.lang;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Thread slots and samples from the live JDK threads: one slot per live thread, in the order of
 * thread ids. A thread's frame is the innermost frame of its stack trace whose method can be
 * found by reflection; the JDK reports source lines, not bytecode indices, so the bytecode index
 * given is the first one of the frame's line in the class file's line number table (-1 if the
 * class file does not tell).
 */
public final class Debug {

	/** A sampled frame: the method a thread executes and the bytecode index in it. */
	static final class Frame {
		final Member member;
		final int bci;

		Frame(Member member, int bci) {
			this.member = member;
			this.bci = bci;
		}
	}

	/** A static initializer, which reflection does not give as a member. */
	static final class Initializer implements Member {
		private final Class<?> class_;

		Initializer(Class<?> c) {
			class_ = c;
		}

		public Class<?> getDeclaringClass() {
			return class_;
		}

		public String getName() {
			return "<clinit>";
		}

		public int getModifiers() {
			return Modifier.STATIC;
		}

		public boolean isSynthetic() {
			return false;
		}

		public String toString() {
			return class_.getName() + ".<clinit>";
		}
	}

	/** Frames resolved so far; NONE marks a stack trace element that does not resolve. */
	private static final Map<StackTraceElement, Frame> frames_ = new ConcurrentHashMap<>();
	private static final Frame NONE = new Frame(null, -1);

	private Debug() {
	}

	public static int nativeGetThreadPoolSize() {
		return ManagementFactory.getThreadMXBean().getThreadCount();
	}

	public static void nativeFillMethodList(Object threads, Object frames, Object bcis) {
		Thread[] ts = (Thread[]) threads;
		Object[] fs = (Object[]) frames;
		int[] bs = (int[]) bcis;
		Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
		Thread[] live = stacks.keySet().toArray(new Thread[0]);
		Arrays.sort(live, Comparator.comparingLong(Thread::getId));
		int n = Math.min(ts.length, Math.min(fs.length, bs.length));
		for (int i = 0; i < n; i++) {
			Frame f = i < live.length ? top(live[i], stacks.get(live[i])) : null;
			ts[i] = i < live.length ? live[i] : null;
			fs[i] = f;
			bs[i] = f != null ? f.bci : -1;
		}
	}

	public static Object nativeGetMember(Object frame) {
		return ((Frame) frame).member;
	}

	/**
	 * The innermost frame of t that resolves, or null where t executes no Java method: the
	 * calling thread is in the native that asks, and a thread whose innermost frame is native or
	 * this stand-in's waits in native code, though the JDK reports it as runnable.
	 */
	private static Frame top(Thread t, StackTraceElement[] stack) {
		if (t == Thread.currentThread() || stack.length > 0
		    && (stack[0].isNativeMethod() || stack[0].getClassName().startsWith("vm."))) {
			return null;
		}
		for (int i = 0; i < stack.length; i++) {
			Frame f = frames_.get(stack[i]);
			if (f == null) {
				f = resolve(t, stack[i]);
				frames_.put(stack[i], f);
			}
			if (f != NONE) {
				return f;
			}
		}
		return null;
	}

	private static Frame resolve(Thread t, StackTraceElement e) {
		Class<?> c = load(e.getClassName(), t);
		if (c == null) {
			return NONE;
		}
		String name = e.getMethodName();
		List<Member> candidates = new ArrayList<>();
		if (name.equals("<clinit>")) {
			candidates.add(new Initializer(c));
		} else if (name.equals("<init>")) {
			candidates.addAll(Arrays.asList(c.getDeclaredConstructors()));
		} else {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name)) {
					candidates.add(m);
				}
			}
		}
		if (candidates.isEmpty()) {
			return NONE;
		}
		// Overloads are told apart by the lines of their code.
		candidates.sort(Comparator.comparing(Object::toString));
		Map<String, Map<Integer, Integer>> lines = lineTables(c, name);
		for (Member m : candidates) {
			Map<Integer, Integer> table = lines.get(descriptor(m));
			if (table != null && table.containsKey(e.getLineNumber())) {
				return new Frame(m, table.get(e.getLineNumber()));
			}
		}
		return new Frame(candidates.get(0), -1);
	}

	/** The class of that name as the thread sees it, or null. */
	private static Class<?> load(String name, Thread t) {
		for (ClassLoader l : new ClassLoader[] { t.getContextClassLoader(), ClassLoader.getSystemClassLoader(), null }) {
			try {
				return Class.forName(name, false, l);
			} catch (ClassNotFoundException | LinkageError ex) {
				// try the next loader
			}
		}
		return null;
	}

	private static String descriptor(Member m) {
		if (m instanceof Method) {
			return Type.getMethodDescriptor((Method) m);
		}
		if (m instanceof Constructor) {
			return Type.getConstructorDescriptor((Constructor<?>) m);
		}
		return "()V";
	}

	/** For each method of that name in c's class file: its descriptor, and line -> first bytecode index. */
	private static Map<String, Map<Integer, Integer>> lineTables(Class<?> c, String name) {
		Map<String, Map<Integer, Integer>> lines = new HashMap<>();
		try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
			if (in == null) {
				return lines;
			}
			// The offsets of the labels are recorded as the reader creates them.
			Map<Label, Integer> offsets = new IdentityHashMap<>();
			ClassReader reader = new ClassReader(in) {
				@Override
				protected Label readLabel(int bytecodeOffset, Label[] labels) {
					Label l = super.readLabel(bytecodeOffset, labels);
					offsets.put(l, bytecodeOffset);
					return l;
				}
			};
			reader.accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public MethodVisitor visitMethod(int access, String mName, String desc, String sig, String[] exs) {
					if (!mName.equals(name)) {
						return null;
					}
					Map<Integer, Integer> table = new HashMap<>();
					lines.put(desc, table);
					return new MethodVisitor(Opcodes.ASM9) {
						@Override
						public void visitLineNumber(int line, Label start) {
							table.merge(line, offsets.get(start), Math::min);
						}
					};
				}
			}, ClassReader.SKIP_FRAMES);
		} catch (IOException | RuntimeException ex) {
			// no line numbers: the caller falls back to the first candidate
		}
		return lines;
	}
}
