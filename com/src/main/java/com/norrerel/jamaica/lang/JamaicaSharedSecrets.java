package com.norrerel.jamaica.lang;

/**
 * Gives library code access to services of the VM's own class library
 * that the Java API does not offer: running the finalizer of an object,
 * and the record each class loader keeps of the accelerated JAR modules
 * its classes use. Both are done by the VM.
 */
public final class JamaicaSharedSecrets
{
    /**
     * Operations on any object.
     */
    public interface JamaicaObject
    {
        /**
         * Runs the finalize() method of obj now, in the calling thread.
         * Whatever the finalizer throws is passed on to the caller.
         *
         * @param obj the object, must not be null.
         */
        void runFinalize(Object obj);
    }

    /**
     * Operations on the class loaders' records of accelerated modules.
     */
    public interface ClassLoaderSecrets
    {
        /**
         * Records that classes of loader use the accelerated module of
         * the given JAR.
         *
         * @param loader the class loader, null for the bootstrap loader.
         * @param jarPath the path of the JAR the module belongs to.
         * @return true if the module was new for this loader, false if
         *         the loader already had it.
         */
        boolean addModule(ClassLoader loader, String jarPath);
    }

    /** The singleton instance. */
    private static final JamaicaSharedSecrets _sharedSecrets_ = new JamaicaSharedSecrets();

    /**
     * Each implementation is created once, so every getter call returns the same object.
     */
    private final JamaicaObject jamaicaObject_ = new JamaicaObject()
        {
            public void runFinalize(Object obj)
            {
                // null is refused before it reaches the native call.
                if (obj == null) {
                    throw new IllegalArgumentException("object must not be null");
                }
                runFinalize0(obj);
            }
        };

    private final ClassLoaderSecrets classLoaderSecrets_ = new ClassLoaderSecrets()
        {
            public boolean addModule(ClassLoader loader, String jarPath)
            {
                // loader may be null for the bootstrap loader; only jarPath is checked.
                if (jarPath == null) {
                    throw new IllegalArgumentException("jarPath must not be null");
                }
                // The record belongs to the loader, so it goes when the loader goes.
                return addModule0(loader, jarPath);
            }
        };

    /** Use getSharedSecrets(). */
    private JamaicaSharedSecrets()
    {
    }

    /**
     * Returns the singleton instance.
     */
    public static JamaicaSharedSecrets getSharedSecrets()
    {
        return _sharedSecrets_;
    }

    /**
     * Returns the operations on objects.
     */
    public JamaicaObject getJamaicaObject()
    {
        return jamaicaObject_;
    }

    /**
     * Returns the operations on class loaders.
     */
    ClassLoaderSecrets getClassLoaderSecrets()
    {
        // Package access only: the class loader operations are not given to code outside this
        // package, unlike getJamaicaObject.
        return classLoaderSecrets_;
    }

    /**
     * Calls obj.finalize(), which is protected in Object and therefore
     * out of reach of library code.
     */
    private static native void runFinalize0(Object obj);

    /**
     * Adds jarPath to the modules recorded for loader.
     *
     * @return true if it was not recorded before.
     */
    private static native boolean addModule0(ClassLoader loader, String jarPath);
}
