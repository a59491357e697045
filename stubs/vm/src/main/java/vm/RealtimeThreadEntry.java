// Stands in for the VM: starts each javax.realtime.RealtimeThread through its target, as the VM
// does.
package vm;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Field;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The VM begins a RealtimeThread with the thread's target, RealtimeThread.Logic (start delay,
 * inherited memory areas, memory budgets, end of releases), which then calls the thread's run().
 * The JDK begins every thread with a virtual call of run(), so run() of RealtimeThread and of each
 * of its subclasses gets a prologue: on the thread's first entry it runs the target instead; when
 * the target calls run() (or a run() calls super.run()), the body runs.
 */
public final class RealtimeThreadEntry implements ClassFileTransformer {

	private static final String REALTIME_THREAD = "javax/realtime/RealtimeThread";

	/** Whether the current thread has passed its first entry into run(). */
	private static final ThreadLocal<Boolean> entered_ = new ThreadLocal<>();

	private static volatile Field target_;

	/**
	 * Called first in each run() of a RealtimeThread class; answers whether the body is to run.
	 * On the first entry of the thread into its own run() the target runs instead.
	 */
	public static boolean runBody(Object self) throws Throwable {
		if (self != Thread.currentThread() || entered_.get() != null) {
			return true;
		}
		entered_.set(Boolean.TRUE);
		if (target_ == null) {
			Field f = Thread.class.getDeclaredField("target");
			f.setAccessible(true);
			target_ = f;
		}
		Runnable target = (Runnable) target_.get(self);
		if (target == null) {
			return true;
		}
		target.run();
		return false;
	}

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
				ProtectionDomain domain, byte[] bytes) {
		if (name == null || redefined != null || loader == null || name.startsWith("java/")) {
			return null;
		}
		try {
			ClassReader reader = new ClassReader(bytes);
			if (!name.equals(REALTIME_THREAD) && !isRealtimeThread(loader, reader.getSuperName())) {
				return null;
			}
			return withPrologue(reader);
		} catch (Throwable t) {
			System.err.println("vm: cannot prepare run() of " + name + ": " + t);
			return null;
		}
	}

	/**
	 * Whether the class named superName (internal name) is RealtimeThread or a subclass. The chain
	 * is read from the class files, since a class loaded from within a transformer is not
	 * transformed itself.
	 */
	private static boolean isRealtimeThread(ClassLoader loader, String superName) throws IOException {
		while (superName != null && !superName.startsWith("java/")) {
			if (superName.equals(REALTIME_THREAD)) {
				return true;
			}
			try (InputStream in = loader.getResourceAsStream(superName + ".class")) {
				if (in == null) {
					return false;
				}
				superName = new ClassReader(in).getSuperName();
			}
		}
		return false;
	}

	private static byte[] withPrologue(ClassReader reader) {
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		boolean[] changed = { false };
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			private boolean frames_;

			@Override
			public void visit(int version, int access, String name, String signature,
					  String superName, String[] interfaces) {
				super.visit(version, access, name, signature, superName, interfaces);
				frames_ = (version & 0xFFFF) >= Opcodes.V1_6;
			}

			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
							 String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (!name.equals("run") || !desc.equals("()V")
				    || (access & (Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT)) != 0) {
					return mv;
				}
				changed[0] = true;
				return new MethodVisitor(Opcodes.ASM9, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						guard(mv, "vm/RealtimeThreadEntry", "runBody", true, frames_);
					}
				};
			}
		}, 0);
		return changed[0] ? writer.toByteArray() : null;
	}

	/**
	 * Emits, at the start of an instance method's code: this is handed to the static
	 * owner.test(Object), and the method returns at once unless the answer is proceed.
	 */
	static void guard(MethodVisitor mv, String owner, String test, boolean proceed, boolean frames) {
		Label body = new Label();
		mv.visitVarInsn(Opcodes.ALOAD, 0);
		mv.visitMethodInsn(Opcodes.INVOKESTATIC, owner, test, "(Ljava/lang/Object;)Z", false);
		mv.visitJumpInsn(proceed ? Opcodes.IFNE : Opcodes.IFEQ, body);
		mv.visitInsn(Opcodes.RETURN);
		mv.visitLabel(body);
		// the frame of the method's entry: nothing pushed, no local changed
		if (frames) {
			mv.visitFrame(Opcodes.F_SAME, 0, null, 0, null);
		}
		// keeps a frame the body may have at its first instruction apart from this one
		mv.visitInsn(Opcodes.NOP);
	}
}
