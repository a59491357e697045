package com.norrerel.jamaica.lang;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;
import javax.realtime.RealtimeThread;

/**
 * The <code>XProfile</code> class is a simple sampling profiler.
 * A dedicated high-priority thread executes a loop sampling the
 * current method of the other runnable threads. A count of the number of
 * times each method is found executing is kept. At the end of the
 * run, the methods are printed in an ordered list.
 * <p>
 * This approach means there is a slight perturbation of the execution
 * while being profiled and this must be taken into account for the results.
 */
public class XProfile {
    /**
     * Used as a divisor in the sampling loop; start keeps it in 0..1000, and the thread starts
     * only when it is not 0.
     */
    private static int samplesPerSecond = 50;

    private static boolean stopped = false;

    private static Hashtable counts = new Hashtable();

    private static class Count {
        int n;
    }

    private static long samples = 0;

    private static long startTime;

    /**
     * Starts the high-priority sampling thread.
     */
    public static void startSamplingThread() {
        // Runs at the scheduler's maximum priority so it preempts the threads it samples. Its
        // sleep makes the interval 1000/samplesPerSecond ms, for example 20 ms at 50.
        Thread thread = new RealtimeThread(new PriorityParameters(
                PriorityScheduler.instance().getMaxPriority()), null) {
            public void run() {
                startTime = System.currentTimeMillis();

                while (!stopped) {
                    Wait.sleep(1000/samplesPerSecond);

                    sample();
                }
            }
        };

        // As a daemon, this thread does not keep the VM alive after the profiled program ends.
        thread.setDaemon(true);
        thread.start();
    }

    static void sample() {
        samples++;
        int size = Debug.nativeGetThreadPoolSize();

        Thread[] tArray = new Thread[size];
        Object[] frames = new Object[size];
        int[] bcis = new int[size];

        Debug.nativeFillMethodList(tArray, frames, bcis);
        Thread oldt = null;

        for (int i = 0; i < size; i++) {
            Thread t = tArray[i];
            Object frame = frames[i];

            // Consecutive entries for the same thread are counted only once, so each thread adds
            // at most one count per sample.
            if (t != null && frame != null && oldt != t) {
                oldt = t;

                if (t.getState() == Thread.State.RUNNABLE) {
                    Member m = Debug.nativeGetMember(frame);
                    String mName = m.getName();
                    // A constructor shows only its name, without a class prefix, and <clinit> is
                    // shown as "static {}".
                    String classPrefix = (m instanceof Constructor) ? "" : m
                            .getDeclaringClass().getName()
                            + ".";
                    String name = classPrefix
                            + (mName.equals("<clinit>") ? "static {}" : mName
                                    + "()");
                    // The counts Hashtable is shared with the shutdown hook, which sorts by the
                    // counts while it holds the table's lock; a report printed while sampling is
                    // still running may be slightly off.
                    Count n = (Count) counts.get(name);
                    if (n == null) {
                        n = new Count();
                        counts.put(name, n);
                    }
                    synchronized (counts) {
                        n.n++;
                    }
                }
            }
        }
    }

    private static void addShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                stopped = true;
                int i;
                // Setting stopped ends the loop only after the current sleep ends, so sampling can
                // still overlap this report.
                String[] keys = (String[]) counts.keySet().toArray(
                        new String[0]);

                // Sorts ascending, so the most frequently sampled methods are printed last. The
                // subtraction cannot overflow because the counts are non-negative ints.
                synchronized (counts) {
                    Arrays.sort(keys, new Comparator() {
                        public int compare(Object a, Object b) {
                            return ((Count) counts.get(a)).n
                                    - ((Count) counts.get(b)).n;
                        }
                    });
                }

                System.out.println("XProfile of "
                        + (System.currentTimeMillis() - startTime) / 1000.0
                        + "s (" + samples + " samples)");

                for (i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    // Pads the count on the left with ten spaces and keeps the last ten
                    // characters, giving a right-aligned column ten characters wide.
                    String count = "          "
                            + ((Count) counts.get(key)).n;
                    System.out.println(count.substring(count.length() - 10,
                            count.length())
                            + ": " + key);
                }
            }
        });
    }

    /**
     * Set the sampling frequency and start the sampling thread.
     * 
     * @param samplesPerSecond
     *                number of samples required per second; a value of 0 means
     *                do not profile.
     */
    public static void start(int samplesPerSecond) {
        // The upper limit of 1000 keeps 1000/samplesPerSecond at 1 ms or more.
        if (samplesPerSecond < 0 || samplesPerSecond > 1000) {
            throw new InternalError("samplesPerSecond is "
                    + samplesPerSecond + ", must be 0..1000");
        }

        XProfile.samplesPerSecond = samplesPerSecond;

        if (samplesPerSecond != 0) {
            addShutDownHook();
            startSamplingThread();
        }
    }

    /**
     * Main entry ; takes as the first argument the name of the main class to
     * run with the rest of the arguments being its arguments.
     */
    public static void main(String[] args) throws Throwable {
        if (args.length < 1) {
            System.err.println("Usage: jamaicavm " + XProfile.class.getName()
                    + " <main class> <args>...");
            System.exit(1);
        } else {
            Method main;

            try {
                // Looks up main(String[]) through the runtime class of args itself.
                main = Class.forName(args[0]).getMethod("main", args.getClass());
                String[] progargs = new String[args.length - 1];

                System.arraycopy(args, 1, progargs, 0, progargs.length);
                Object[] margs = { progargs };

                // Profiling starts before the target's main runs, so class initialization
                // triggered by main is sampled too.
                start(50);
                main.invoke(null, margs);
            } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
                System.out.println(e);
                System.exit(1);
            } catch (InvocationTargetException e) {
                // Exceptions thrown by the target's main end up here and are thrown on, as the
                // target's main would throw them.
                throw e.getCause();
            }
        }
    }
}
