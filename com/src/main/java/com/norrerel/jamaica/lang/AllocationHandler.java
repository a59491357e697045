package com.norrerel.jamaica.lang;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An allocation handler is informed by the VM of every object a thread
 * allocates, after it has been installed for that thread with
 * {@link #setAllocationHandler(Thread, AllocationHandler)}. A thread has at
 * most one handler at a time.
 */
public abstract class AllocationHandler
{
    /**
     * The method the VM calls for each allocation: handle(Object), called on
     * the handler installed for the allocating thread.
     */
    private static final Method _handleMethod_;

    static {
        // The Method is looked up once; the VM is handed this Method, and which handler it is
        // called on comes from the thread.
        try {
            _handleMethod_ = AllocationHandler.class.getMethod("handle", Object.class);
        } catch (NoSuchMethodException e) {
            // Throwing here makes initialization of this class fail.
            throw new InternalError("AllocationHandler.handle(Object) not found: " + e);
        }
    }

    /**
     * The handler installed for each thread. The keys are weak, so the entry
     * of a thread that has ended goes away with the thread.
     */
    private static final Map<Thread, AllocationHandler> _handlers_ =
        new WeakHashMap<Thread, AllocationHandler>();

    /**
     * Called by the VM for each object allocated by a thread this handler is
     * installed for, in that thread, with the new object.
     *
     * @param obj the newly allocated object
     * @return obj to keep the allocation, or null to refuse it
     */
    public abstract Object handle(Object obj);

    /**
     * Returns the estimated memory footprint of an object.
     *
     * @param obj the object
     * @return the size in bytes
     */
    protected long getObjectSize(Object obj)
    {
        return LowLevelRTSJ.getObjectSize(obj);
    }

    /**
     * Installs handler for thread t; it replaces any handler installed for
     * t before.
     *
     * @param t the thread whose allocations are to be handled, must not be null.
     * @param handler the handler, must not be null.
     */
    protected static void setAllocationHandler(Thread t, AllocationHandler handler)
    {
        if (t == null || handler == null) {
            throw new IllegalArgumentException("thread and handler must not be null");
        }
        // The map and the VM's setting change under one lock, so concurrent installs and removals
        // leave them agreeing.
        synchronized (_handlers_) {
            // The map keeps the handler reachable for as long as the thread is.
            _handlers_.put(t, handler);
            LowLevelRTSJ.setAllocationHandler0(t, _handleMethod_);
        }
    }

    /**
     * Removes handler from thread t. Nothing changes if handler is not the
     * one installed for t, so a handler that was replaced cannot remove its
     * successor.
     *
     * @param t the thread
     * @param handler the handler to remove
     */
    protected static void removeAllocationHandler(Thread t, AllocationHandler handler)
    {
        synchronized (_handlers_) {
            // Identity comparison: only the handler that is installed for t can remove itself.
            if (t != null && handler != null && _handlers_.get(t) == handler) {
                _handlers_.remove(t);
                // A null method uninstalls the handler in the VM.
                LowLevelRTSJ.setAllocationHandler0(t, null);
            }
        }
    }
}
