package com.norrerel.jamaica.lang;

import javax.realtime.AsyncEventHandler;
import javax.realtime.POSIXSignalHandler;
import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;

/* dump current thread states; for a full stack trace, send two SIGQUIT
 * signals not separated by more than MAX_DOUBLE_SIGNAL_DELAY milliseconds.
 * or set the system property "jamaica.full_stack_trace_on_sig_quit" to true.
 *
 * signal a stack dump with:
 *   kill -QUIT $PID
 */
public class SigQuitHandler extends AsyncEventHandler {
    private static final long MAX_DOUBLE_SIGNAL_DELAY = 500; // milliseconds
    
    private long last_;
    
    public SigQuitHandler() {
        super(
            new PriorityParameters(
                PriorityScheduler.instance().getMaxPriority()), 
            null, null,
            null, null,
            null);
        POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGQUIT, this);
    }

    public synchronized void handleAsyncEvent() {
        // Full dump if the property is true or this signal follows the previous one within 500 ms;
        // last_ starts at 0, so without the property a first signal only dumps thread states.
        if (Boolean.getBoolean("jamaica.full_stack_trace_on_sig_quit")
            ||
            (System.currentTimeMillis() - last_) < MAX_DOUBLE_SIGNAL_DELAY)
        {
            Debug.dumpAllStacks();
        }
        else {
            Debug.dumpThreadStates();   
        }
        // Stamped after the dump, so the 500 ms window runs from the end of the previous dump.
        last_ = System.currentTimeMillis();
    }
}
