// Stands in for the VM: shows the stand-in the objects it must know as they are made, runs each
// finalizer once, and keeps the heap area's use current where it is read.
package vm;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * The VM sees every allocation; the stand-in sees an object when a native is handed it. So, at
 * class load:
 * <ul>
 * <li>each constructor of a class that declares finalize(), and of javax.realtime.MemoryArea,
 * hands the new object to the stand-in's MemoryArea.getMA before it returns, so the object is
 * placed in the area it is made in (and, with a finalizer, linked into that scope's finalizer
 * list);</li>
 * <li>finalize() returns at once when the scope already ran it (the JDK would run it again when it
 * collects the object, the VM never does);</li>
 * <li>MemoryArea.memoryConsumed() and memoryRemaining() first bring the heap area's used blocks up
 * to the JDK's heap use.</li>
 * </ul>
 */
final class AreaHooks implements ClassFileTransformer {

	private static final String MEMORY_AREA = "javax/realtime/MemoryArea";

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
				ProtectionDomain domain, byte[] bytes) {
		if (name == null || redefined != null || loader == null || name.startsWith("java/")) {
			return null;
		}
		try {
			ClassReader reader = new ClassReader(bytes);
			boolean[] finalizer = { false };
			reader.accept(new ClassVisitor(Opcodes.ASM9) {
				@Override
				public MethodVisitor visitMethod(int access, String method, String desc,
								 String signature, String[] exceptions) {
					finalizer[0] |= isFinalize(access, method, desc);
					return null;
				}
			}, ClassReader.SKIP_CODE);
			return finalizer[0] || name.equals(MEMORY_AREA) ? hooked(reader, name) : null;
		} catch (Throwable t) {
			System.err.println("vm: cannot hook " + name + ": " + t);
			return null;
		}
	}

	private static boolean isFinalize(int access, String method, String desc) {
		return method.equals("finalize") && desc.equals("()V") && (access & Opcodes.ACC_STATIC) == 0;
	}

	private static byte[] hooked(ClassReader reader, String owner) {
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		boolean frames = reader.readShort(6) >= Opcodes.V1_6;
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String method, String desc, String signature,
							 String[] exceptions) {
				MethodVisitor mv = super.visitMethod(access, method, desc, signature, exceptions);
				if (method.equals("<init>")) {
					return new MethodVisitor(Opcodes.ASM9, mv) {
						@Override
						public void visitInsn(int opcode) {
							if (opcode == Opcodes.RETURN) {
								super.visitVarInsn(Opcodes.ALOAD, 0);
								super.visitMethodInsn(Opcodes.INVOKESTATIC, "vm/javax/realtime/MemoryArea",
										      "getMA", "(Ljava/lang/Object;)Ljava/lang/Object;", false);
								super.visitInsn(Opcodes.POP);
							}
							super.visitInsn(opcode);
						}
					};
				}
				boolean heapUse = owner.equals(MEMORY_AREA) && desc.equals("()J")
					&& (method.equals("memoryConsumed") || method.equals("memoryRemaining"));
				if (!heapUse && !isFinalize(access, method, desc)) {
					return mv;
				}
				return new MethodVisitor(Opcodes.ASM9, mv) {
					@Override
					public void visitCode() {
						super.visitCode();
						if (heapUse) {
							super.visitVarInsn(Opcodes.ALOAD, 0);
							super.visitMethodInsn(Opcodes.INVOKESTATIC, "vm/javax/realtime/MemoryArea",
									      "heapUse", "(Ljava/lang/Object;)V", false);
							return;
						}
						RealtimeThreadEntry.guard(mv, "vm/com/norrerel/jamaica/lang/JamaicaSharedSecrets",
									  "finalizedBefore", false, frames);
					}
				};
			}
		}, 0);
		return writer.toByteArray();
	}
}
