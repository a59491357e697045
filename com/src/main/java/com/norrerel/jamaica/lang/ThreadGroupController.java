package com.norrerel.jamaica.lang;

import java.util.Iterator;
import java.util.Set;

/**
 * Controls access to <code>ThreadGroups</code>. 
 *
 */
public class ThreadGroupController
{
    /** Internal API to access the Threads of a ThreadGroup */
    public abstract static class ThreadGroupAccessor
    {
        /** Associates a Control with a ThreadGroup*/
        protected abstract void setControl(ThreadGroup tg, Control m);

        /** Reads the associated Control */
        protected abstract Control getControl(ThreadGroup tg);
        
        /** Returns the Object instance to be synchronized for access of threads associated with the given ThreadGroup instance. */
        protected abstract Object lock(ThreadGroup tg);
        
        /** Reads the Set with all Threads associated with the ThreadGroup.
         *  Access must be in a synchronized statement with lock(tg). */ 
        protected abstract Set<Thread> members(ThreadGroup tg);
    }

    /**
     * The group that every lock, count and member access in this controller refers to.
     */
    private final ThreadGroup group_;
    /**
     * Set once during VM init through setThreadGroupAccessor; get and lock use it without a null
     * check.
     */
    private static ThreadGroupAccessor _threadGroupAccessor_;
    
    /**
     * Interface to allow control over the <code>ThreadGroup</code> being
     * controlled.
     */
    public class Control {
        private Control() {
            // Fetches CPU time for the creating thread and discards the result; the returned value
            // is not used.
            CpuTime.getTotalCpuTime(Thread.currentThread());
        }

        /**
         * Throws an <code>IllegalThreadStateException</code> if the controller
         * is frozen, or a <code>ThreadGroupMaxActiveCountExceededError</code> if this Thread is not
         * allowed to be added to the controlled <code>ThreadGroup</code>.
         */
        public void addAllowed()
        {
            // Locking the group's accessor lock keeps the frozen check and the active count
            // consistent with concurrent membership changes.
            synchronized (lock())
            {
                if (frozen_) 
                {
                    throw new IllegalThreadStateException(
                                      "No more threads of this thread group may be started.");
                }
                
                int activeCount = group_.activeCount();
                // When maxActiveCount_ is n, a group that already holds n active threads refuses
                // another one, so at most n are allowed.
                if (activeCount >= maxActiveCount_) 
                {
                    throw new ThreadGroupMaxActiveCountExceededError(
                        "ThreadGroup is limited to " + maxActiveCount_ + 
                        " threads, contains " + activeCount + 
                        ", so add is not allowed");
                }
            }
        }

        /**
         * Throws a <code>ThreadGroupNoChildrenAllowedError</code> if this "thread group" is not
         * allowed to have children.
         */
        public void addChildAllowed()
        {
            synchronized (lock())
            {
                // Defaults to false, and nothing shown sets it to true, so every call throws
                // ThreadGroupNoChildrenAllowedError.
                if (!addChildAllowed_)
                {
                    throw new ThreadGroupNoChildrenAllowedError(
                                        "This ThreadGroup is not allowed to have children");
                }
            }
        }

        /**
         * Indicates that a Thread is being removed; adds the CPU time used by the
         * Thread to the cycles of removed threads.
         * 
         * @param t The thread being removed.
         */
        public void removingThread(Thread t)
        {
            synchronized (lock())
            {
                // Keeps the group's cycles accurate after the thread leaves members; see
                // getCycles.
                cyclesInRemovedThreads_ += CpuTime.getTotalCpuTime(t);
            }
        }

        ThreadGroupController getThreadGroupController() {
            return ThreadGroupController.this;
        }

        /**
         * Calls the run method of the Runnable through the current RunWrapper.
         *
         * @param r the <code>Runnable</code> whose run method is to be called.
         */
        public void callRun( Runnable r)
        {
            // Reads runWrapper_ at call time, so a wrapper set with setRunWrapper affects threads
            // that start afterwards.
            runWrapper_.callRun(r);
        }

    }

    /** Optionally used to cause some code to be run before each thread from
     * the controlled <code>ThreadGroup</code> is started */
    public abstract static class RunWrapper
    {
        /**
         *  Calls the run method to a <code>Runnable</code>
         *
         *  @param r the <code>Runnable</code> whose run method is to be called.
         */
        public abstract void callRun(Runnable r);
    }

    private int maxActiveCount_ = Integer.MAX_VALUE;
    private boolean addChildAllowed_ = false;

    private long cyclesInRemovedThreads_ = 0;
    private boolean frozen_;

    private ThreadGroupController(ThreadGroup group)
    {
        group_ = group;
        // Registering the Control makes later get calls for this group return this same
        // controller. Callers must hold the accessor lock, as get does.
        _threadGroupAccessor_.setControl(group, new Control());
    }

    /** Use r when calling Runnables. */
    public void setRunWrapper(RunWrapper r)
    {
        if (r == null) {
            throw new IllegalArgumentException("r must not be null");
        }    
        // Replaces the default wrapper, which simply calls run directly.
        runWrapper_ = r;
    }

    private RunWrapper runWrapper_ = new RunWrapper() {
        public void callRun(Runnable r)
        {
            r.run();
        }
    };

    /**
     * Used to access controller from <code>ThreadGroup</code>. 
     * @param tg The <code>ThreadGroup</code> for which a controller is required.
     * @return ThreadGroupController The controller for the given ThreadGroup
     */
    public static ThreadGroupController get(ThreadGroup tg)
    {
        // Throws SecurityException when the caller may not modify tg, and throws
        // NullPointerException when tg is null.
        tg.checkAccess();
        // The lookup and the creation happen under the same lock, so a group never ends up with
        // two controllers.
        synchronized (_threadGroupAccessor_.lock(tg))
        {
            Control m = _threadGroupAccessor_.getControl(tg);
            if (m == null) {
                return new ThreadGroupController(tg);
            }
            else {
                return m.getThreadGroupController();
            }
        }
    }

    public static void setThreadGroupAccessor(ThreadGroupAccessor tga) {
        // Only the first caller wins; any later call throws UnsupportedOperationException.
        if (_threadGroupAccessor_ == null) {
            _threadGroupAccessor_ = tga;
        } else {
            throw new UnsupportedOperationException("must only be called during VM init");
        }
    }
    
    public void setMaxActiveCount(int newMax)
    {
        group_.checkAccess();
        synchronized(lock())
        {
            // Takes effect on the next addAllowed; threads already in the group are not removed.
            maxActiveCount_ = newMax;
        }
    }  

    
    private Object lock() {
        return _threadGroupAccessor_.lock(group_);
    }

    /**
     * Return the number of cycles used by the controlled <code>ThreadGroup</code>,
     * including threads already removed.
     */
    public long getCycles()
    {
        group_.checkAccess(); 
        long total;
        synchronized(lock()) {     
            // read under the lock that removingThread holds while adding to it
            total = cyclesInRemovedThreads_;
            for (Iterator<Thread> ti = members().iterator(); ti.hasNext();) {
                Thread t = ti.next();
                total += CpuTime.getCpuTime(t);
            }
        }    
        return total;
    }

    private Set<Thread> members() {
        return _threadGroupAccessor_.members(group_);
    }
    
    /**
     * Reset the maximum priority of the controlled <code>ThreadGroup</code>
     * and lower the priorities of its threads accordingly.
     * If the value passed is 0, the maximum priority is set to 1 and the
     * priorities of all threads are micro-adjusted by -1.
     * @param maxPriority The new maximum priority value.
     * @exception SecurityException if the current thread may not modify the group
     */
    public void setMaxPriority(int maxPriority) throws SecurityException
    {
       synchronized(lock())
       {
           boolean low = false;
           // A 0 is clamped to 1, the lowest Java priority, and each thread's native priority is
           // then nudged one step below that.
           if (maxPriority == 0) {
               maxPriority = 1;
               low = true;
           }
           // Unlike the other methods, this one does not call checkAccess itself and relies on
           // ThreadGroup.setMaxPriority for it.
           group_.setMaxPriority(maxPriority);
           // also set priorities of all the threads accordingly.
           for (Iterator<Thread> ti = members().iterator(); ti.hasNext();) {
               Thread t = ti.next();

               // Only lowers thread priorities; threads already at or below the new maximum keep
               // their priority.
               if (t.getPriority() > maxPriority) {
                   t.setPriority(maxPriority);
               }
               if (low) {
                 Scheduler.microAdjustPriority(t, -1);
               }   
           }
       }
    }

    /**
     * Interrupt threads of the controlled <code>ThreadGroup</code> doing blocking I/O.
     */
    public void interruptBlockingIO()
    {
        group_.checkAccess(); 
        synchronized(lock()) {   
            for (Iterator<Thread> ti = members().iterator(); ti.hasNext();) {
                Thread t = ti.next();
                Scheduler.interruptBlockingIO(t);
            }
        }
    }

    /**
     * Irreversible: once called, every addAllowed throws IllegalThreadStateException.
     */
    void freeze() {
        synchronized(lock()) {
            frozen_ = true;
        }

    }
}
