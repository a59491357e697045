package com.norrerel.jamaica.lang;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives library code access to the class definition path of the VM's
 * class loading. A hook registered with {@link #register(ClassDefinitionHook)}
 * is called for every class the VM defines from then on.
 */
public final class ClassLoaderSharedSecrets
{
    /**
     * Called for each class the VM defines.
     */
    public interface ClassDefinitionHook
    {
        /**
         * Called once for every class defined after the hook was registered,
         * in the thread that defines it.
         *
         * @param clazz the class that has just been defined
         */
        void process(Class<?> clazz);
    }

    /** The singleton instance. */
    private static final ClassLoaderSharedSecrets _sharedSecrets_ = new ClassLoaderSharedSecrets();

    /**
     * The registered hooks, in the order of registration. Classes are defined
     * far more often than hooks are registered, so the list is copied on write
     * and read without a lock.
     */
    private final CopyOnWriteArrayList<ClassDefinitionHook> hooks_ =
        new CopyOnWriteArrayList<ClassDefinitionHook>();

    /** Use getSharedSecrets(). */
    private ClassLoaderSharedSecrets()
    {
    }

    /**
     * Returns the singleton instance.
     */
    public static ClassLoaderSharedSecrets getSharedSecrets()
    {
        return _sharedSecrets_;
    }

    /**
     * Registers a hook to be called for every class defined from now on.
     * Classes defined before the call are not reported.
     *
     * @param hook the hook, must not be null.
     */
    public void register(ClassDefinitionHook hook)
    {
        // Refused here, so classDefined never calls a null hook.
        if (hook == null) {
            throw new IllegalArgumentException("hook must not be null");
        }
        // A hook registered twice is called twice for each class.
        hooks_.add(hook);
    }

    /**
     * Called by the VM once for each class it has defined: calls every
     * registered hook with the class, in the order the hooks were registered.
     * An exception thrown by a hook is passed on to the VM, and the hooks
     * after it are not called for this class.
     *
     * @param clazz the class that has just been defined
     */
    public void classDefined(Class<?> clazz)
    {
        // The loop runs over a snapshot: a hook registered while a class is being reported is
        // called only from the next class on.
        for (ClassDefinitionHook hook : hooks_) {
            hook.process(clazz);
        }
    }
}
