// Stands in for the VM: the natives of com.norrerel.jamaica.lang.JitVmInterface that the library
// itself calls (bytecode of a member, class loader ids); the others are a JIT's entry points.
package vm.com.norrerel.jamaica.lang;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;

import vm.WeakIdentityMap;

/**
 * Bytecode is read from the class file of the member's class, as its class loader finds it; a
 * member without code (abstract, native, a field) has none (null, size 0). Class loaders get ids
 * 1, 2, ... in the order they are first asked for, never reused; the bootstrap loader (null) is 0.
 */
public final class JitVmInterface {

	private static final WeakIdentityMap<Long> loaderIds_ = new WeakIdentityMap<>();
	private static long nextLoaderId_ = 1;

	private JitVmInterface() {
	}

	public static Object getByteCode(Object member) throws IOException {
		ClassReader r = classFile((Member) member);
		int code = code(r, (Member) member);
		if (code < 0) {
			return null;
		}
		byte[] bytes = new byte[r.readInt(code - 4)];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) r.readByte(code + i);
		}
		return bytes;
	}

	public static int getByteCodeSize(Object member) throws IOException {
		ClassReader r = classFile((Member) member);
		int code = code(r, (Member) member);
		return code < 0 ? 0 : r.readInt(code - 4);
	}

	public static synchronized long uniqueClassLoaderID(Object loader) {
		if (loader == null) {
			return 0;
		}
		Long id = loaderIds_.get(loader);
		if (id == null) {
			id = nextLoaderId_++;
			loaderIds_.put(loader, id);
		}
		return id;
	}

	private static ClassReader classFile(Member m) throws IOException {
		Class<?> c = m.getDeclaringClass();
		try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
			if (in == null) {
				throw new IOException("no class file for " + c.getName());
			}
			return new ClassReader(in);
		}
	}

	/**
	 * The offset of the first bytecode of m in its class file (the code length is the four bytes
	 * before it), or -1 if m has no Code attribute. Walks the class file structure from the access
	 * flags: interfaces, fields, then the methods and their attributes.
	 */
	private static int code(ClassReader r, Member m) {
		String name;
		String descriptor;
		if (m instanceof Method) {
			name = m.getName();
			descriptor = Type.getMethodDescriptor((Method) m);
		} else if (m instanceof Constructor) {
			name = "<init>";
			descriptor = Type.getConstructorDescriptor((Constructor<?>) m);
		} else {
			return -1;
		}
		char[] buf = new char[r.getMaxStringLength()];
		int p = r.header + 6; // access_flags, this_class, super_class
		p += 2 + 2 * r.readUnsignedShort(p);
		int fields = r.readUnsignedShort(p);
		p += 2;
		for (int i = 0; i < fields; i++) {
			p = skipAttributes(r, p + 6); // access_flags, name, descriptor
		}
		int methods = r.readUnsignedShort(p);
		p += 2;
		for (int i = 0; i < methods; i++) {
			boolean match = name.equals(r.readUTF8(p + 2, buf)) && descriptor.equals(r.readUTF8(p + 4, buf));
			int attributes = r.readUnsignedShort(p + 6);
			p += 8;
			for (int j = 0; j < attributes; j++) {
				if (match && "Code".equals(r.readUTF8(p, buf))) {
					// name, length, max_stack, max_locals, code_length, then the code
					return p + 14;
				}
				p += 6 + r.readInt(p + 2);
			}
		}
		return -1;
	}

	/** Skips the attribute count at p and the attributes after it. */
	private static int skipAttributes(ClassReader r, int p) {
		int attributes = r.readUnsignedShort(p);
		p += 2;
		for (int j = 0; j < attributes; j++) {
			p += 6 + r.readInt(p + 2);
		}
		return p;
	}
}
