// Stands in for the VM: reaches the project's fields by name, as the VM does.
package vm;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Field and method access by name on project objects (the stand-in has no compile dependency on
 * the project), and the JDK's Unsafe for creating objects without a constructor.
 */
public final class Fields {

	private static final Map<String, Field> fields_ = new ConcurrentHashMap<>();
	private static final sun.misc.Unsafe unsafe_;

	static {
		try {
			Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			unsafe_ = (sun.misc.Unsafe) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Fields() {
	}

	public static sun.misc.Unsafe unsafe() {
		return unsafe_;
	}

	/** The field of that name declared by c or a superclass, made accessible. */
	public static Field field(Class<?> c, String name) {
		String key = c.getName() + '#' + name;
		Field f = fields_.get(key);
		if (f == null) {
			for (Class<?> k = c; k != null && f == null; k = k.getSuperclass()) {
				try {
					f = k.getDeclaredField(name);
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
			if (f == null) {
				throw new NoSuchFieldError(c.getName() + "." + name);
			}
			f.setAccessible(true);
			fields_.put(key, f);
		}
		return f;
	}

	public static int getInt(Object o, String name) {
		try {
			return field(o.getClass(), name).getInt(o);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.toString());
		}
	}

	public static void setInt(Object o, String name, int value) {
		try {
			field(o.getClass(), name).setInt(o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.toString());
		}
	}

	public static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.toString());
		}
	}

	/** Calls the no-argument method of that name declared by o's class or a superclass. */
	public static Object call(Object o, String name) {
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			Method m;
			try {
				m = k.getDeclaredMethod(name);
			} catch (NoSuchMethodException e) {
				continue; // look in the superclass
			}
			m.setAccessible(true);
			return invoke(m, o);
		}
		throw new NoSuchMethodError(o.getClass().getName() + "." + name + "()");
	}

	/**
	 * Calls m on o (null for a static method) and throws on what m throws; a checked exception
	 * comes wrapped in an IllegalStateException.
	 */
	public static Object invoke(Method m, Object o, Object... args) {
		try {
			return m.invoke(o, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new IllegalStateException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalAccessError(e.toString());
		}
	}
}
