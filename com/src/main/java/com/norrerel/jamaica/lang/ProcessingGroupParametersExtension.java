package com.norrerel.jamaica.lang;

import javax.realtime.ProcessingGroupParameters;

/**
 * A hidden class for extension data, which is attached to a
 * {@link ProcessingGroupParameters} instance.
 */
public abstract class ProcessingGroupParametersExtension {

    /**
     * Return the extension object for pgp
     */
    public static ProcessingGroupParametersExtension getInstance(
            ProcessingGroupParameters pgp) {
        // Null is caught here only when assertions are enabled; otherwise it is passed on to the
        // accessor unchecked.
        assert pgp != null;
        
        // The extension is looked up through the accessor, not stored on pgp by this class.
        return ProcessingGroupParametersAccessor.getPGPAccessor().getPGPExtension(pgp);
    }
    
    /**
     * Return the {@link ProcessingGroupParameters} instance for this
     * extension.
     */
    public abstract ProcessingGroupParameters getProcessingGroupParameters();
    
    /**
     * Add a thread to this ProcessingGroupParameters
     */
    public abstract void addThread(Thread t);
    
    /**
     * Remove a thread from this ProcessingGroupParameters
     */
    public abstract boolean removeThread(Thread t);
}
