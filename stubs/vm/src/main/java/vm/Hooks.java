// Stands in for the VM: hands every class defined after ModuleLoader.enable() to the class
// definition hooks registered with ClassLoaderSharedSecrets.
package vm;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The class definition path of the VM: once begun, every class a class loader defines is passed,
 * in the defining thread, right after its definition, to ClassLoaderSharedSecrets.classDefined.
 * The JDK's point for this is ClassLoader.postDefineClass, which the agent extends with a call
 * to {@link #defined(Class)}.
 */
public final class Hooks {

	private static volatile Object secrets_;
	private static volatile Method classDefined_;

	private Hooks() {
	}

	/** Starts passing defined classes to the hooks (after ModuleLoader.enable()). */
	static synchronized void begin(Instrumentation inst) throws Exception {
		if (classDefined_ != null) {
			return;
		}
		Class<?> secrets = Agent.project("com.norrerel.jamaica.lang.ClassLoaderSharedSecrets");
		secrets_ = secrets.getMethod("getSharedSecrets").invoke(null);
		classDefined_ = secrets.getMethod("classDefined", Class.class);
		// java.lang.ClassLoader (java.base) must read the stand-in's module to call it
		inst.redefineModule(Object.class.getModule(), Set.of(Hooks.class.getModule()), Map.of(), Map.of(),
				    Set.of(), Map.of());
		ClassFileTransformer t = new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
						ProtectionDomain domain, byte[] bytes) {
				return "java/lang/ClassLoader".equals(name) ? callFromPostDefineClass(bytes) : null;
			}
		};
		inst.addTransformer(t, true);
		try {
			inst.retransformClasses(ClassLoader.class);
		} finally {
			inst.removeTransformer(t);
		}
	}

	private static byte[] callFromPostDefineClass(byte[] bytes) {
		ClassReader reader = new ClassReader(bytes);
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String desc, String signature,
							 String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
				if (!name.equals("postDefineClass") || !desc.startsWith("(Ljava/lang/Class;")) {
					return mv;
				}
				return new MethodVisitor(Opcodes.ASM9, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						super.visitVarInsn(Opcodes.ALOAD, 1);
						super.visitMethodInsn(Opcodes.INVOKESTATIC, "vm/Hooks", "defined",
								      "(Ljava/lang/Class;)V", false);
					}
				};
			}
		}, 0);
		return writer.toByteArray();
	}

	/** Called by ClassLoader.postDefineClass for each class defined; a hook's exception is passed on. */
	public static void defined(Class<?> clazz) {
		Method call = classDefined_;
		if (call != null) {
			Fields.invoke(call, secrets_, clazz);
		}
	}
}
