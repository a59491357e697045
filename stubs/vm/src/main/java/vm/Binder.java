// Stands in for the VM: binds each native method of the project to its stand-in method.
package vm;

import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Rewrites, at class load, each native method of the classes under javax/realtime/ and
 * com/norrerel/ into a plain method that calls the static method of the same name in the stand-in
 * class vm.&lt;owner&gt;: the receiver of an instance method comes first, every reference type is
 * passed as Object and a reference result is cast back. A native without a stand-in method throws
 * UnsatisfiedLinkError, as on a VM that lacks it.
 */
final class Binder implements ClassFileTransformer {

	private static final String OBJECT = "Ljava/lang/Object;";

	/** Stand-in classes by internal name; a missing one maps to Void.class. */
	private static final Map<String, Class<?>> standIns_ = new ConcurrentHashMap<>();

	@Override
	public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
				ProtectionDomain domain, byte[] bytes) {
		if (name == null || redefined != null) {
			return null;
		}
		if (!name.startsWith("javax/realtime/") && !name.startsWith("com/norrerel/")) {
			return null;
		}
		try {
			return bind(bytes);
		} catch (Throwable t) {
			System.err.println("vm: cannot bind the natives of " + name + ": " + t);
			return null;
		}
	}

	/** The class with its natives bound, or null when it has none. */
	static byte[] bind(byte[] bytes) {
		ClassReader reader = new ClassReader(bytes);
		ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
		boolean[] changed = { false };
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			private String owner_;

			@Override
			public void visit(int version, int access, String name, String signature,
					  String superName, String[] interfaces) {
				owner_ = name;
				super.visit(version, access, name, signature, superName, interfaces);
			}

			@Override
			public MethodVisitor visitMethod(int access, String name, String desc,
							 String signature, String[] exceptions) {
				if ((access & Opcodes.ACC_NATIVE) == 0) {
					return super.visitMethod(access, name, desc, signature, exceptions);
				}
				changed[0] = true;
				final MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc,
									   signature, exceptions);
				final boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
				final String owner = owner_;
				return new MethodVisitor(Opcodes.ASM9, mv) {
					@Override
					public void visitEnd() {
						forward(mv, owner, name, desc, isStatic ? null : owner);
						super.visitEnd();
					}
				};
			}
		}, 0);
		return changed[0] ? writer.toByteArray() : null;
	}

	/**
	 * Emits the body that hands the call to vm.&lt;owner&gt;.name, receiver (if any) first.
	 */
	private static void forward(MethodVisitor mv, String owner, String name, String desc,
				    String receiver) {
		String target = "vm/" + owner;
		String targetDesc = standInDescriptor(desc, receiver != null);
		mv.visitCode();
		if (hasStandIn(target, name, targetDesc)) {
			int slot = 0;
			if (receiver != null) {
				mv.visitVarInsn(Opcodes.ALOAD, slot++);
			}
			for (Type arg : Type.getArgumentTypes(desc)) {
				mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
				slot += arg.getSize();
			}
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, target, name, targetDesc, false);
			Type result = Type.getReturnType(desc);
			if (isReference(result) && !OBJECT.equals(result.getDescriptor())) {
				mv.visitTypeInsn(Opcodes.CHECKCAST, result.getInternalName());
			}
			mv.visitInsn(result.getOpcode(Opcodes.IRETURN));
		} else {
			mv.visitTypeInsn(Opcodes.NEW, "java/lang/UnsatisfiedLinkError");
			mv.visitInsn(Opcodes.DUP);
			mv.visitLdcInsn(owner.replace('/', '.') + "." + name + desc
					+ ": no stand-in " + target.replace('/', '.') + "." + name + targetDesc);
			mv.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/UnsatisfiedLinkError", "<init>",
					   "(Ljava/lang/String;)V", false);
			mv.visitInsn(Opcodes.ATHROW);
		}
		mv.visitMaxs(0, 0);
	}

	/** The descriptor with every reference type as Object, and a leading Object receiver. */
	static String standInDescriptor(String desc, boolean withReceiver) {
		StringBuilder sb = new StringBuilder("(");
		if (withReceiver) {
			sb.append(OBJECT);
		}
		for (Type arg : Type.getArgumentTypes(desc)) {
			sb.append(isReference(arg) ? OBJECT : arg.getDescriptor());
		}
		Type result = Type.getReturnType(desc);
		return sb.append(')').append(isReference(result) ? OBJECT : result.getDescriptor()).toString();
	}

	private static boolean isReference(Type t) {
		return t.getSort() == Type.OBJECT || t.getSort() == Type.ARRAY;
	}

	/** Whether the stand-in class has a public static method of that name and descriptor. */
	private static boolean hasStandIn(String target, String name, String desc) {
		Class<?> standIn = standIns_.computeIfAbsent(target, t -> {
			try {
				return Class.forName(t.replace('/', '.'), false, null);
			} catch (ClassNotFoundException | LinkageError e) {
				return Void.class;
			}
		});
		if (standIn == Void.class || !Modifier.isPublic(standIn.getModifiers())) {
			return false;
		}
		for (Method m : standIn.getDeclaredMethods()) {
			int mod = m.getModifiers();
			if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && m.getName().equals(name)
			    && Type.getMethodDescriptor(m).equals(desc)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A public subclass, named subName, of the abstract class base, whose abstract methods call
	 * the stand-in's static methods by the same rule as the natives (stand-in class named after
	 * base, receiver first). Used where the VM must subclass a project type.
	 */
	static byte[] standInSubclass(Class<?> base, String subName) {
		String baseName = Type.getInternalName(base);
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL | Opcodes.ACC_SUPER, subName,
			 null, baseName, null);
		MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
		init.visitCode();
		init.visitVarInsn(Opcodes.ALOAD, 0);
		init.visitMethodInsn(Opcodes.INVOKESPECIAL, baseName, "<init>", "()V", false);
		init.visitInsn(Opcodes.RETURN);
		init.visitMaxs(0, 0);
		init.visitEnd();
		for (Method m : base.getDeclaredMethods()) {
			if (!Modifier.isAbstract(m.getModifiers())) {
				continue;
			}
			String desc = Type.getMethodDescriptor(m);
			int access = m.getModifiers() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED);
			MethodVisitor mv = cw.visitMethod(access, m.getName(), desc, null, null);
			forward(mv, baseName, m.getName(), desc, baseName);
			mv.visitEnd();
		}
		cw.visitEnd();
		return cw.toByteArray();
	}
}
