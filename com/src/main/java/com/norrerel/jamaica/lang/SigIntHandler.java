/*
 * Registers itself in its constructor as a maximum-priority handler for SIGINT. The first signal
 * removes the handler, prints "*** break." and exits with 130, while any signal arriving during
 * that exit does nothing.
 */
package com.norrerel.jamaica.lang;

import javax.realtime.AsyncEventHandler;
import javax.realtime.POSIXSignalHandler;
import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;

/**
 * Terminates the VM with exit code 130 on SIGINT.
 */
public class SigIntHandler extends AsyncEventHandler {
    boolean done = false;

    public SigIntHandler() {
        super(
            new PriorityParameters(
                PriorityScheduler.instance().getMaxPriority()), 
            null, null,
            null, null,
            null);
        POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGINT, this);
    }

    public void handleAsyncEvent() {
        boolean exit;

        // Test and set of done happen together under the monitor, so only one handler run reaches
        // System.exit.
        synchronized (this) {
            /* ignore if already handling the signal */
            exit = !done;
            done = true;
        }

        if (exit) {
            POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGINT, this);
            System.err.println("*** break.");
            System.exit(130);
        }
    }
}
