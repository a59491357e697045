package com.norrerel.jamaica.lang;

import java.lang.ref.WeakReference;

/**
 * An instance of WeakGlobalRef contains a weak reference to an Object.
 */
class WeakGlobalRef extends WeakReference
{
    /**
     * Instances can be created only through the private static create method.
     */
    private WeakGlobalRef(Object obj)
    {
        super(obj);
    }

    /*
        Create a WeakGlobalRef instance.
    */
    private static WeakGlobalRef create(Object obj)
    {
        return new WeakGlobalRef(obj);
    }
}
