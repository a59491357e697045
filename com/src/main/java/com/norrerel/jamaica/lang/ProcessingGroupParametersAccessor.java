/*
 * Holds one process-wide accessor that yields a ProcessingGroupParametersExtension for a
 * ProcessingGroupParameters object. The first non-null registration is kept and later ones are
 * ignored.
 */
package com.norrerel.jamaica.lang;

import javax.realtime.ProcessingGroupParameters;
import javax.realtime.RelativeTime;

public abstract class ProcessingGroupParametersAccessor {

    private static volatile ProcessingGroupParametersAccessor _pgpa_;

    static public void setPGPAccessor(ProcessingGroupParametersAccessor pgpa) {
	if (_pgpa_ == null) {
	    _pgpa_ = pgpa;
	}
    }

    static public ProcessingGroupParametersAccessor getPGPAccessor() {
	if (_pgpa_ == null) {
	    // Just to trigger initialization.
	    new ProcessingGroupParameters(null,
	                new RelativeTime(10L,0),
	                new RelativeTime(10L,0), null, null, null);
	}
	// With assertions disabled, null is returned if building the throwaway parameters did not
	// register an accessor.
	assert(_pgpa_ != null);
	return _pgpa_;
    }

    abstract public ProcessingGroupParametersExtension
	getPGPExtension(ProcessingGroupParameters pgp);
}
