package com.norrerel.jamaica.lang;

import java.util.Map;
import java.util.WeakHashMap;

/** Control over elaboration of the system, before the first mission starts.

    SystemElaborator.startElaboration() provides access to a SystemElaborator,
    which allows control over the first mission start. Threads started in the
    controlled ThreadGroup are held back until startMission() is called.
*/
public class SystemElaborator
{
    /** Property whose value must be "true", to enable system elaboration by this class. */
    public static final String ENABLING_PROPERTY = "jamaica.system_elaboration";

    /* Static part */

    /** Indicates if the enabling property has been set. */
    private final static boolean _systemElaborationSupported_ = Boolean.getBoolean(ENABLING_PROPERTY);

    /** Cache to reuse SystemElaborator for a specific ThreadGroup. */
    private final static Map<ThreadGroup,SystemElaborator> _cache_ = 
                     new WeakHashMap<ThreadGroup,SystemElaborator>();

    /** 
     * Start or return SystemElaborator.
     * 
     * @param tg the ThreadGroup to be controlled, must not be null.
     * @return the SystemElaborator for tg, created on the first call for tg
     *         and reused on later calls.
     */
    public static SystemElaborator startElaboration(ThreadGroup tg)
    {
        // Fails with IllegalStateException unless the system property was "true" when the class
        // was initialized; setting the property later has no effect.
        if (_systemElaborationSupported_)
        {
            if (tg != null)
            {
                // Creating and caching under one lock ensures each ThreadGroup gets exactly one
                // SystemElaborator, so its run wrapper is installed only once.
                synchronized (_cache_)
                {
                    // The cache holds weak keys, so the entry goes away once the ThreadGroup is no
                    // longer reachable.
                    SystemElaborator result = _cache_.get(tg);
                    if (result == null)
                        _cache_.put(tg, result = new SystemElaborator(tg));
                    return result;
                }
            }
            else
                throw new IllegalArgumentException(
                     "Parameter of SystemElaborator.startElaboration() must not be null.");
        } 
        else
            throw new IllegalStateException(
                "The method SystemElaborator.startElaboration() may only be called if the system property '" +
                ENABLING_PROPERTY + "' is set to 'true'.");
    }

    /** 
     * Start or return SystemElaborator.
     * 
     * Same as SystemElaborator.startElaboration(tg) for the current Thread's ThreadGroup.
     * 
     * @return SystemElaborator, not necessarily different for each call.
     */
    public static SystemElaborator startElaboration()
    {
        // A thread that has already terminated has a null group, and that path ends in
        // IllegalArgumentException.
        return startElaboration(Thread.currentThread().getThreadGroup());
    }

    /* Other part (not static) */

    /** ThreadGroupController returned by ThreadGroupController.get(ThreadGroup) for the ThreadGroup passed to the constructor. */
    private final ThreadGroupController tgc_;

    /** Object to latch the execution of all Threads in tgc_'s ThreadGroup until startMission() is called. */
    private final Object[] latch_ = new Object[0];

    /** Set by startMission(), under latch_. */
    private boolean missionStarted_;

    /**
     * Create Latch for ThreadGroup.
     *
     * @param tg a <code>ThreadGroup</code> value
     */
    private SystemElaborator(ThreadGroup tg)
    {
        // ThreadGroupController.get calls checkAccess on tg, so this may throw SecurityException.
        tgc_ = ThreadGroupController.get(tg);
        // From here on, every thread run through the group's Control blocks in callRun until
        // startMission is called.
        tgc_.setRunWrapper(runWrapper);
    }

    /**
     * Latch until startMission() is called.
     */
    private ThreadGroupController.RunWrapper runWrapper = 
        new ThreadGroupController.RunWrapper()
              {
                 // The thread waits until the mission has started, so a thread that gets here
                 // after startMission does not wait, and a spurious wakeup does not release it.
                 public void callRun(Runnable r)
                 {
                     // perform latch
                     synchronized (latch_) {while (!missionStarted_) Wait.wait(latch_);}
                     r.run();
                 }
             };

    /** 
     * End elaboration by starting the mission.
     *
     * No new Threads may be started in this ThreadGroup from then on.
     * 
     * @see SystemElaborator#startElaboration(ThreadGroup)
     */
    public void startMission()
    {
        // no more threads may be started in the group
        tgc_.freeze();
        // release latch
        synchronized(latch_) {missionStarted_ = true; latch_.notifyAll();}
    }
}
