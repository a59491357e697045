/*
 * Static native queries about the running VM; the private constructor throws, so the class is used
 * only through its static methods.
 */
package com.norrerel.jamaica.lang;

public abstract class VMInterface
{
    private VMInterface() {throw new InternalError("This class must not be instantiated");}
    public static native boolean isDebug();
    public static native boolean isProfile();
    public static native boolean isMulticore();
    public static native boolean hasJVMTI();
    public static native String getTarget();
    public static native int getMajorVersion();
}
