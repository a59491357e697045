// Replaces sun.reflect.Reflection of JDK 8, which JDK 9 and later no longer have: the member the
// project calls, handing on to java.lang.StackWalker. Patched into module jdk.unsupported
// (--patch-module jdk.unsupported=...), where its package lives.
package sun.reflect;

import java.util.Optional;

/**
 * Finds the classes of the methods on the caller's stack.
 */
public class Reflection {

    /** Keeps the classes of the frames; reflection frames are left out, as in JDK 8. */
    private static final StackWalker WALKER =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private Reflection() {
    }

    /**
     * Returns the class of the method depth frames down the stack: 0 is Reflection itself, 1 the
     * class of the method that called getCallerClass, 2 the class of that method's caller, and so
     * on. Frames of Method.invoke and its implementation do not count.
     *
     * @param depth the number of frames to go down, not negative
     * @return that frame's class, or null if the stack is not that deep
     */
    public static Class<?> getCallerClass(int depth) {
        if (depth < 0) {
            throw new IllegalArgumentException("depth " + depth + " < 0");
        }
        // The walk starts with the frame of this method, which is depth 0.
        Optional<StackWalker.StackFrame> frame = WALKER.walk(s -> s.skip(depth).findFirst());
        return frame.isPresent() ? frame.get().getDeclaringClass() : null;
    }
}
