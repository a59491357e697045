package com.norrerel.jamaica.lang;

import java.lang.ref.PhantomReference;

/**
 * A phantom reference whose subclasses implement {@link #recycle(Object)}
 * to run code for an object after it has been collected.
 */
public abstract class Recycler<T> extends PhantomReference<T> {

    /**
     * Create a Recycler for the given referent, without a reference queue.
     */
    public Recycler(T referent) {
        // No reference queue is given, so the collector never enqueues this reference.
        super(referent, null);
    }

    public abstract void recycle(Object ref);
    


}
