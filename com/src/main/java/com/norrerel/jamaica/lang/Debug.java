package com.norrerel.jamaica.lang;

import java.io.PrintStream;
import java.lang.reflect.Member;

/**
 * Debugging support: dumps of the threads the VM runs, and the sampling
 * interface used by {@link XProfile}. What only the VM knows (its thread
 * slots and the method each thread executes) comes from native methods; the
 * printing is done here.
 */
final class Debug
{
    /** Only static methods; there are no instances. */
    private Debug() {throw new InternalError("This class must not be instantiated");}

    /**
     * Prints every thread of the VM with its full stack to System.out, each
     * thread as the line of dumpThreadStates followed by one line per frame,
     * innermost first.
     */
    static void dumpAllStacks()
    {
        dump(System.out, true);
    }

    /**
     * Prints one line per thread of the VM to System.out: its name, id,
     * priority and state.
     */
    static void dumpThreadStates()
    {
        dump(System.out, false);
    }

    /**
     * Prints the threads held in the VM's thread slots, in slot order.
     *
     * @param out where to print
     * @param stacks whether to print each thread's stack
     */
    private static void dump(PrintStream out, boolean stacks)
    {
        Thread[] threads = threads();
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (int i = 0; i < threads.length; i++) {
            Thread t = threads[i];
            if (t != null) {
                // n counts filled slots only, so the header gives the number of threads, not of
                // slots.
                n++;
                // Example: "Thread "main" (id 1): priority 5, RUNNABLE"
                sb.append("Thread \"").append(t.getName()).append("\" (id ").append(t.getId())
                  .append("): priority ").append(t.getPriority())
                  .append(", ").append(t.getState()).append('\n');
                if (stacks) {
                    // A thread that has ended can give an empty stack, leaving its line followed
                    // only by a blank line.
                    StackTraceElement[] frames = t.getStackTrace();
                    for (int j = 0; j < frames.length; j++) {
                        sb.append("\tat ").append(frames[j]).append('\n');
                    }
                    sb.append('\n');
                }
            }
        }
        // The text is built first and printed at once, so the lines of one dump stay together.
        out.print((stacks ? "Full thread dump, " : "Thread states, ") + n + " threads:\n" + sb);
        // Flushed so the dump shows at once even if out is buffered.
        out.flush();
    }

    /**
     * The threads in the VM's thread slots, one entry per slot. A slot that
     * holds no thread is null, and a thread that the VM lists in several
     * consecutive slots is given only in the first of them.
     */
    private static Thread[] threads()
    {
        // Arrays as long as the slot count let the VM fill every slot; the frames and bytecode
        // indexes are not used here.
        int size = nativeGetThreadPoolSize();
        Thread[] threads = new Thread[size];
        nativeFillMethodList(threads, new Object[size], new int[size]);
        // Walking backwards compares each slot with the earlier slot before that one is cleared: a
        // thread in slots 2, 3 and 4 is kept only in slot 2. Walking forwards, slot 4 would be
        // compared with the cleared slot 3 and kept. Slot 0 has no predecessor and is never
        // cleared.
        for (int i = size - 1; i > 0; i--) {
            if (threads[i] == threads[i - 1]) {
                threads[i] = null;
            }
        }
        return threads;
    }

    /**
     * Method from VM.
     *
     * @return the number of thread slots, the length the arrays passed to
     *         nativeFillMethodList need to describe every thread.
     */
    static native int nativeGetThreadPoolSize();

    /**
     * Method from VM. Fills one entry per thread slot, up to the length of the
     * arrays, which must all have the same length: the thread, the frame it
     * executes (to be passed to nativeGetMember) and the bytecode index in it.
     * Entries of free slots, and frame entries of threads that execute no Java
     * method, are null; a bytecode index that is not known is -1.
     *
     * @param threads receives the thread of each slot
     * @param frames receives the current frame of each slot's thread
     * @param bcis receives the bytecode index in that frame
     */
    static native void nativeFillMethodList(Thread[] threads, Object[] frames, int[] bcis);

    /**
     * Method from VM.
     *
     * @param frame a frame given by nativeFillMethodList
     * @return the method or constructor the frame executes; a static
     *         initializer is given as a member named "&lt;clinit&gt;".
     */
    static native Member nativeGetMember(Object frame);
}
