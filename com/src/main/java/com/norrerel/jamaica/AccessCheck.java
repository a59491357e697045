package com.norrerel.jamaica;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

/**
 * Access checks for library code that uses a reflected member on behalf of its caller. The
 * library itself may reach any member, so the check is made for the code that called into the
 * library, by the rules of the Java language, as if that code had used the member directly.
 */
public final class AccessCheck
{
    /**
     * RETAIN_CLASS_REFERENCE is required for StackFrame.getDeclaringClass; without it that call
     * throws UnsupportedOperationException.
     */
    private static final StackWalker walker_ =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private AccessCheck() {
    }

    /**
     * Checks that the caller may use the given member.
     *
     * @param member the member to be used, e.g. a constructor
     * @param modifiers the modifiers of member
     * @param declaringClass the class that declares member
     * @param skipClass the library class that was called; the caller is the code of the first
     *        frame, counted from the top of the stack, that does not belong to this class
     * @exception IllegalAccessException if the caller could not use member, because member or
     *            a class that encloses it is not accessible from the caller.
     */
    public static void checkAccess(Member member, int modifiers, Class<?> declaringClass,
                                   Class<?> skipClass)
        throws IllegalAccessException
    {
        // Only the leading run of frames of this class and of skipClass is dropped; the next
        // frame's class is the caller. If no frame is left, caller is null.
        Class<?> caller = walker_.walk(frames -> frames
            .map(StackWalker.StackFrame::getDeclaringClass)
            .dropWhile(c -> c == AccessCheck.class || c == skipClass)
            .findFirst()
            .orElse(null));
        // The class is checked before the member, so a public member of a class the caller cannot
        // name is still refused.
        if (!isAccessible(declaringClass, caller)) {
            throw new IllegalAccessException(nameOf(caller) + " cannot access " + declaringClass);
        }
        if (!isAccessible(modifiers, declaringClass, member instanceof Constructor, caller)) {
            throw new IllegalAccessException(nameOf(caller) + " cannot access a member of "
                                             + declaringClass + " with modifiers \""
                                             + Modifier.toString(modifiers) + "\"");
        }
    }

    /**
     * Whether the caller can name the class: every class that encloses it must be accessible
     * as well, and a public class of another module only if its package is exported to the
     * caller.
     */
    private static boolean isAccessible(Class<?> c, Class<?> caller)
    {
        // An array type is named through its element type, e.g. String[][] is checked as String,
        // and int[] always passes.
        while (c.isArray()) {
            c = c.getComponentType();
        }
        if (c.isPrimitive()) {
            return true;
        }
        Class<?> outer = c.getDeclaringClass();
        if (outer != null) {
            // A member class is accessed like any other member of the class around it.
            return isAccessible(outer, caller)
                && isAccessible(c.getModifiers(), outer, false, caller);
        }
        if (Modifier.isPublic(c.getModifiers())) {
            Module m = c.getModule();
            Module from = (caller != null) ? caller.getModule() : null;
            // With no caller, a public class of another module passes only if its package is
            // exported to every module.
            return from == m
                || (from != null ? from.canRead(m) && m.isExported(c.getPackageName(), from)
                                 : m.isExported(c.getPackageName()));
        }
        // A top-level class that is not public is reached only from its own runtime package.
        return isSamePackage(c, caller);
    }

    /**
     * Whether a member of declaringClass with the given modifiers is accessible from the
     * caller. A protected constructor is reached from another package only by super() or an
     * anonymous class, never by creating an instance of the class itself, so for constructors
     * protected gives package access only.
     */
    private static boolean isAccessible(int modifiers, Class<?> declaringClass,
                                        boolean isConstructor, Class<?> caller)
    {
        if (Modifier.isPublic(modifiers)) {
            return true;
        }
        // Anything but public needs a caller to compare with, so code outside any class gets
        // public members only.
        if (caller == null) {
            return false;
        }
        if (Modifier.isPrivate(modifiers)) {
            // Private members are shared by all classes nested in the same top-level class.
            return caller.getNestHost() == declaringClass.getNestHost();
        }
        // Package-private and protected members both pass inside the same runtime package.
        if (isSamePackage(declaringClass, caller)) {
            return true;
        }
        return Modifier.isProtected(modifiers)
            && !isConstructor
            && declaringClass.isAssignableFrom(caller);
    }

    /**
     * Same runtime package: same package name and same class loader.
     */
    private static boolean isSamePackage(Class<?> c, Class<?> caller)
    {
        // Equal package names under different class loaders are different runtime packages, so
        // they give no package access.
        return caller != null
            && c.getClassLoader() == caller.getClassLoader()
            && c.getPackageName().equals(caller.getPackageName());
    }

    private static String nameOf(Class<?> caller)
    {
        return (caller != null) ? caller.toString() : "code outside any class";
    }
}
