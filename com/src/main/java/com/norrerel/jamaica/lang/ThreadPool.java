package com.norrerel.jamaica.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Returned by getSnapshot().
 *  Gives scheduling-related information about the Jamaica Threads registered,
 *  via getListView, getNativeMapView and getJavaMapView respectively
 *  (for details see there).
 *  Note: This class's String representation is potentially very large.
 */
public class ThreadPool
{
    private final ThreadAttributes[] threads;
    private final int size;
    // initialized by getStringView()
    private String stringView;
    // initialized by getThreadAttributes(int)
    private Map<Integer,ThreadAttributes> nativeMapView;
    // initialized by getThreadAttributes(Thread)
    private Map<Thread,ThreadAttributes> javaMapView;

    /** Object initializer. */
    private ThreadPool()
    {
        // The native call fills eight parallel arrays in this slot order. Each array must have at
        // least size_ entries, and index i describes one thread.
        Object[] x = new Object[8];
        int size_ = nativeGetThreadPool(x);
        int[] ids = (int[])x[0];
        int[] priorities = (int[])x[1];
        String[] names = (String[])x[2];
        int[] nativeIds = (int[])x[3];
        Thread[] javaThreads = (Thread[])x[4];
        int[] basePriorities = (int[])x[5];
        int[] activePriorities = (int[])x[6];
        int[] states = (int[])x[7];
        // The contents are copied once, so later changes in the VM are not reflected in this
        // snapshot.
        ThreadAttributes[] threads_ = new ThreadAttributes[size_];
        for (int i = 0; i < size_; ++i)
            threads_[i] = 
                new ThreadAttributes(ids[i], priorities[i], names[i], nativeIds[i], javaThreads[i], 
                                     basePriorities[i], activePriorities[i], states[i]);
        threads = threads_;
        size = size_;
    }

    /** Return a snapshot of the Threads registered as ThreadPool. */
    public static ThreadPool getSnapshot() {return new ThreadPool();}
    
    /** Structured and unsorted view of the ThreadAttributes registered at
        this ThreadPool, represented by ThreadAttributes object collection.
     */
    public List<ThreadAttributes> getListView()
    {
        // A new list is built on every call, so callers may modify it without affecting the pool.
        ArrayList<ThreadAttributes> result =
                      new ArrayList<ThreadAttributes>(threads.length);
        for(int i = 0; i < threads.length; ++i)
        {
            result.add(threads[i]);
        }
        return result;
    }

    /** Random access view of ThreadAttributes by native thread id
        (native thread id -> ThreadAttributes).
     */
    public Map<Integer, ThreadAttributes> getNativeMapView()
    {
        Map<Integer, ThreadAttributes> result = 
            new HashMap<Integer, ThreadAttributes>(size);
        for (int i = 0; i < size; ++i)
        {
            ThreadAttributes a = threads[i];
            // If two entries share a native id, the later one replaces the earlier.
            result.put(a.getNativeThreadId(), a);
        }
        return result;
    }

    /** Random access view of ThreadAttributes (Java Threads ->ThreadAttributes).
     */
    public Map<Thread, ThreadAttributes> getJavaMapView()
    {
        Map<Thread, ThreadAttributes> result =
            new HashMap<Thread, ThreadAttributes>(size);
        for (int i = 0; i < size; ++i)
        {
            ThreadAttributes a = threads[i];
            Thread t = a.getJavaThread();
            // Threads with no bound Java Thread are left out, so this map can have fewer entries
            // than size.
            if (t != null) result.put(t, a);
        }
        return result;
    }

    /** A String representation of this thread pool. */
    public String getStringView()
    {
        // Cached lazily; a snapshot never changes, so the string stays valid. There is no
        // synchronization, so concurrent callers may each build it.
        if (stringView == null)
            stringView = makeStringView();
        return stringView;
    }

    private String makeStringView()
    {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < size; ++i)
        {
            result.append(threads[i]);
            result.append("\n");
        }
        return result.toString();
    }

    public ThreadAttributes getThreadAttributes(Thread t)
    {
        // Lazily caches the map; returns null for a thread that is not in the snapshot.
        if (javaMapView == null)
            javaMapView = getJavaMapView();
        return javaMapView.get(t);
    }

    public ThreadAttributes getThreadAttributes(int nativeThreadId)
    {
        if (nativeMapView == null)
            nativeMapView = getNativeMapView();
        return nativeMapView.get(nativeThreadId);
    }

    /** Get the number of threads in this pool. */
    public int getSize() {return size;}

    /** Call checkIfConsistent() on the pool members, which throws an
     *  InternalError for an inconsistent member, otherwise returns normally.
     */
    public void checkIfConsistent()
    {
        for (int i = 0; i < size; ++i)
            threads[i].checkIfConsistent();
    }

    /** Returns the maximum supported number of threads.
     * @return the maximum # of threads
     */
    public static int getMaxNumThreads() {
        return nativeGetMaxNumThreads();
    }
    
    private static native int nativeGetThreadPool(Object[] x);
    private static native int nativeGetMaxNumThreads();
}
