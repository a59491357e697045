/*
 * Handles SIGTERM at the scheduler's highest priority, registering itself on construction; the
 * first event unregisters the handler and exits with status 128+15 = 143.
 */
package com.norrerel.jamaica.lang;

import javax.realtime.AsyncEventHandler;
import javax.realtime.POSIXSignalHandler;
import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;

public class SigTermHandler extends AsyncEventHandler
{
    boolean done = false;

    public SigTermHandler()
    {
        super(new PriorityParameters(PriorityScheduler.instance()
                            .getMaxPriority()),
              null, null, null, null, null);
        POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGTERM, this);
    }

    public void handleAsyncEvent()
    {
        boolean dohard;
        // Testing and setting the flag under the lock lets only the first event exit; later or
        // concurrent events see done and return.
        synchronized(this)
        {
            dohard = !done;
            done = true;
        }
        if (dohard)
        {
            POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGTERM, this);
            System.exit(128+15);
        }
    }
}
