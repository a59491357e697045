/*
 * Records scheduler events through the native recordTo0. As used here, passing a buffer starts
 * recording into it, and the return value is the number of bytes filled in the buffer used before;
 * passing null stops recording. Local recording uses buffer_, length_ and the recording flags
 * through allocateEventsBuffer, startRecording, stopRecording and writeResults, all synchronized
 * on the class. waitOnSocket instead starts a daemon recorder thread at maximum priority that
 * serves remote clients one after another. For each client the thread double-buffers recordTo0 and
 * streams each filled buffer once per period. The static fields below are guarded by lock and
 * shared between the caller, the recorder thread and a shutdown hook. That hook waits for an open
 * connection to finish before closing the server socket. The remaining public methods delegate
 * directly to native priority and scheduling controls.
 */
package com.norrerel.jamaica.lang;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.realtime.Affinity;
import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;
import javax.realtime.ProcessorAffinityException;
import javax.realtime.RealtimeThread;

/**
 * Provides scheduler-related utility functions, such as recording scheduler
 * events into a buffer, writing them to a file or sending them to a
 * connected client, and adjusting priorities.
 * 
 * <pre>
 *  // request 512kB memory for event recording.
 *  Scheduler.allocateEventsBuffer(512 * 1024);
 * 
 *  // start event recording
 *  Scheduler.startRecording(eventMask);
 * 
 *   ... do real-time tasks to record ...
 * 
 *   // stops recording, returns the number of bytes recorded
 *   int length = Scheduler.stopRecording();
 * 
 *   // buffer can be used again
 *   Scheduler.startRecording(eventMask);
 *  </pre>
 * 
 */
public class Scheduler {

    static final String SCHEDULER_MASK_PROPERTY =
        "jamaica.scheduler_events_mask";

    static final String SCHEDULER_BUFFER_SIZE_PROPERTY =
        "jamaica.scheduler_buffer_size";

    /**
     * Default for the buffer size property, in bytes.
     */
    static final int SCHEDULER_BUFFER_SIZE_DEFAULT = 4000000;

    /**
     * Read by waitOnSocket; the value is wrapped in braces before parsing, e.g. "0,1" becomes
     * "{0,1}".
     */
    private final static String RECORDER_AFFINITY_PROPERTY =
        "jamaica.scheduler_events_recorder_affinity";

    //------------------------------------------------------------------------

    private static byte[] buffer_ = null;

    /**
     * -1 means nothing has been recorded since the last allocation; stopRecording sets it to the
     * recorded byte count.
     */
    private static int length_ = -1;

    private static boolean recording_ = false;

    /**
     * Keeps writeResults and writeResultsQuiet from writing the same recording twice;
     * startRecording clears it.
     */
    private static boolean writtenResults_ = false;

    private native static int recordTo0(byte[] memory, int eventMask);

    private native static void recordUserEvent0(int eventCode,
        String description);

    private native static void useStrictPriority0(boolean strict);

    private native static int setMaxNonStrictPriority0(int priority);

    private native static int setMaxIgnorePriority0(int priority);

    private native static int microAdjustPriority0(Thread t, int priority);

    private native static void setLeastEligible0(Thread t, boolean leastEligible);

    private native static void interruptBlockingIO0(Thread t);

    /**
     * Replacing the buffer discards any unwritten recording and resets length_ to -1; it is
     * refused while recording.
     */
    public synchronized static void allocateEventsBuffer(int size) {
        if (recording_)
            throw new IllegalStateException("currently recording");

        buffer_ = new byte[size];
        length_ = -1;
    }

    public synchronized static void startRecording(int eventMask) {
        if (buffer_ == null)
            throw new IllegalStateException("no buffer allocated");
        recording_ = true;
        writtenResults_ = false;
        // The return value is not used here, because nothing was recorded before this call.
        recordTo0(buffer_, eventMask);
    }

    public synchronized static int stopRecording() {
        if (!recording_)
            throw new IllegalStateException("not recording");

        // null ends recording; the result is how many leading bytes of buffer_ hold events.
        int l = recordTo0(null, 0);
        length_ = l;
        recording_ = false;
        return l;
    }

    /**
     * Returns silently with no buffer or when the data is already written, and stops a running
     * recording first. It throws IllegalStateException if recording never stopped since the last
     * allocation; a length of 0 writes an empty file.
     */
    public synchronized static void writeResultsQuiet(String filename)
        throws IOException {
        if (buffer_ == null)
            return;
        if (writtenResults_)
            return;

        if (recording_) {
            stopRecording();
        }
        if (length_ < 0) {
            throw new IllegalStateException("nothing recorded");
        }
        FileOutputStream out = new FileOutputStream(filename);
        try {
            out.write(buffer_, 0, length_);
            writtenResults_ = true;
        }
        finally {
            out.close();
        }
    }

    public synchronized static void writeResults(String filename) {
        if (buffer_ == null)
            return;
        if (writtenResults_)
            return;

        if (recording_) {
            stopRecording();
        }
        // Unlike writeResultsQuiet, an empty (0) or missing (-1) recording writes no file, and I/O
        // errors are printed instead of thrown.
        if (length_ > 0) {
            try {
                System.out.println(
                    " + " + filename + " (" + length_ + " bytes)");
                writeResultsQuiet(filename);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    public static void recordUserEvent(String text) {
        recordUserEvent(0, text);
    }

    public static void recordUserEvent(int id, String text) {
        // Only the low 16 bits of the id are kept, e.g. 0x12345 becomes 0x2345, and a null text is
        // recorded as "null".
        recordUserEvent0(id & 0xFFFF, text == null ? "null" : text);
    }

    // -----------------------------------------------------------------------

    /**
     * Enables or disables strict priority scheduling.
     */
    public static void useStrictPriority(boolean strict) {
        useStrictPriority0(strict);
    }

    /**
     * Sets the maximum non-strict priority.
     */
    public static int setMaxNonStrictPriority(int priority) {
            return setMaxNonStrictPriority0(priority);
    }

    public static int setMaxIgnorePriority(int priority) {
            return setMaxIgnorePriority0(priority);
    }

    /**
     * Applies a micro adjustment to the priority of the current thread.
     */
    public static int microAdjustPriority(int adjustment) {
        return microAdjustPriority(Thread.currentThread(), adjustment);
    }

    /**
     * Applies a micro adjustment to the priority of the given
     * <code>thread</code>.
     */
    public static int microAdjustPriority(Thread thread, int adjustment) {
        return microAdjustPriority0(thread, adjustment);
    }

    /**
     * Marks or unmarks the given <code>thread</code> as least eligible for
     * scheduling.
     */
    public static void setLeastEligible(Thread t, boolean leastEligible) {
        setLeastEligible0(t, leastEligible);
    }

    static void interruptBlockingIO(Thread t) {
        interruptBlockingIO0(t);
    }

    /**
     * Returns {priority, sign}: "12+" gives {12, 1}, "12-" gives {12, -1} and "12" gives {12, 0}.
     * "0+" gives {1, -1}. "-5", "" and a lone "+" all throw NumberFormatException.
     */
    static int[] parsePriorityWithMicroAdjustment(String s) {
        int[] prio_sgn = new int[2];

        // xyz+ is xyz adjusted up, xyz- is xyz adjusted down, xyz is xyz.
        if (s.endsWith("+")) {
            prio_sgn[1] = 1;
            s = s.substring(0, s.length() - 1);
        }
        else if (s.endsWith("-")) {
            prio_sgn[1] = -1;
            s = s.substring(0, s.length() - 1);
        }
        else {
            prio_sgn[1] = 0;
        }

        prio_sgn[0] = Integer.parseInt(s);
        if (prio_sgn[0] < 0) {
            throw new NumberFormatException("Expected a non-negative value.");
        }
        else if (prio_sgn[0] == 0) {
            // zero becomes 1 adjusted down; the given sign is ignored
            prio_sgn[0] = 1;
            prio_sgn[1] = -1;
        }
        return prio_sgn;
    }

    // -----------------------------------------------------------------------

    static Object lock = new Object();

    static boolean waiting = true;

    static boolean blocked = true;

    /**
     * Mask from the most recent START request, reused for every buffer switch in connection.
     */
    static int eventMask;

    /**
     * Set by waitOnSocket before the recorder thread starts, which reads it to bind and to print
     * the port.
     */
    static int port;

    /**
     * With block false it returns once the recorder is about to accept; with block true it waits
     * until a client has sent START and recording has begun. Either way it also returns if binding
     * fails.
     */
    public static void
        waitOnSocket(final int serverPort, final boolean block) {
        port = serverPort;

        PriorityParameters pp =
            new PriorityParameters(PriorityScheduler.instance()
                .getMaxPriority());

        // A parse failure is only reported, and the thread then starts without an affinity set
        // here.
        String affinityString = System.getProperty(RECORDER_AFFINITY_PROPERTY);
        Affinity aff = null;
        if (affinityString != null) {
            try {
                aff =
                    AffinityParser.asAffinity("{" + affinityString + "}");
            }
            catch (IllegalArgumentException iae) {
                System.err
                    .println("Failed to parse "
                             + RECORDER_AFFINITY_PROPERTY
                             + ": "
                             + (iae.getMessage() == null ? iae.toString()
                                                        : iae.getMessage()));
            }
        }

        RealtimeThread rt = new RealtimeThread(pp) {
            public void run() {
                // Two 32 KiB buffers to start with; connection replaces them when a client asks
                // for more.
                buffers = new byte[2][32 * 1024];
                try {
                    synchronized (lock) {
                        // Created under lock, because the shutdown hook reads and closes it under
                        // the same lock.
                        _serverSocket_ = new ServerSocket(port);
                    }
                    // Serves one client after another until the shutdown hook sets _shuttingDown_.
                    while (!_shuttingDown_) {
                        waitForConnect();
                    }
                    synchronized (lock) {
                        lock.notify();
                    }
                }
                catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    synchronized (lock) {
                        // Both flags are set so waitOnSocket returns in either blocking mode after
                        // a failed bind.
                        _recorderInitialized_ = _firstRecordingStarted_ = true;
                        lock.notify();
                    }
                }
            }
        };
        if (aff != null) {
            try {
                Affinity.set(aff, rt);
            }
            catch (ProcessorAffinityException pae) {
                System.err
                    .println("Failed to set affinity for SchedulerEventsRecorder: "
                             + (pae.getMessage() == null ? pae.toString()
                                                        : pae.getMessage()));
            }
        }
        rt.setDaemon(true);
        rt.setName("SchedulerEventsRecorder[pri=" + rt.getPriority() + "]");

        // add a shutdown hook to exit the thread
        if (_signalShutDown_ == null) {
            Thread t = new Thread("SchedulerEventsShutdownHook") {
                public void run() {
                    synchronized (lock) {
                        _shuttingDown_ = true;
                        // The notify wakes a connection loop waiting out its period, so it sees
                        // _shuttingDown_ and sends its final buffer.
                        lock.notify();
                        // Closing the socket waits until any open connection has finished; closing
                        // then makes a pending accept throw, which ends the recorder loop.
                        while (_isConnected_) {
                            Wait.wait(lock);
                        }
                        ServerSocket s = _serverSocket_;
                        if (s != null) {
                            _serverSocket_ = null;
                            try {
                                s.close();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };

            Runtime.getRuntime().addShutdownHook(t);
            _signalShutDown_ = t;
        }
        rt.start();

        // The flags are re-checked after every wakeup, so only the condition chosen by block lets
        // this return.
        synchronized (lock) {
            while ((!block && !_recorderInitialized_)
                   || (block && !_firstRecordingStarted_)) {
                Wait.wait(lock);
            }
        }
    }

    static ServerSocket _serverSocket_ = null;

    /**
     * The startup and connection flags are volatile because they are also read outside lock by
     * other threads.
     */
    static volatile boolean _recorderInitialized_ = false;
    
    static volatile boolean _firstRecordingStarted_ = false;

    static volatile boolean _isConnected_ = false;

    static volatile boolean _shuttingDown_ = false;

    // shutdown hook thread
    static Thread _signalShutDown_ = null;

    /**
     * Marks the recorder initialized before accepting. It reads the server socket under lock,
     * because the shutdown hook may already have cleared it, in which case nothing is accepted.
     */
    static void waitForConnect() {
        System.out
            .println("**** accepting Scheduler Events Recording requests on port #"
                     + port);

        ServerSocket s;
        synchronized (lock) {
            _recorderInitialized_ = true;
            lock.notify();
            s = _serverSocket_;
        }

        if (s != null) {
            Socket sock = null;
            DataOutputStream out = null;
            DataInputStream in = null;
            try {
                sock = s.accept();
                try {
                    _isConnected_ = true;
                    try {
                        sock.setSoLinger(false, -1);
                    }
                    catch (Exception e) {
                        // some platforms don't support this
                    }
                    in = new DataInputStream(sock.getInputStream());
                    try {
                        out = new DataOutputStream(sock.getOutputStream());
                        try {
                            connection(in, out);
                        }
                        finally {
                            out.close();
                        }
                    }
                    finally {
                        in.close();
                    }
                }
                finally {
                    // Cleared in finally, so the shutdown hook's wait can end even when the
                    // connection failed.
                    _isConnected_ = false;
                    sock.close();
                }
            }
            catch (IOException e) {
                // During shutdown, accept fails because the hook closed the socket; that expected
                // error is not printed.
                if (!_shuttingDown_) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * While native recording fills one buffer, the other is written to the client.
     */
    static byte[][] buffers;

    /**
     * Expects "START", an int buffer size, a long period and an int mask. It then sends an int
     * length and that many bytes once per period, and ends with the final chunk followed by a
     * length of 0. "SET_PERIOD" plus a long changes the period; any other message ends the
     * session.
     */
    static void connection(DataInputStream in, DataOutputStream out)
        throws IOException {

        String req = in.readUTF();
        if (!req.equals("START")) {
            System.err
                .println("*** scheduler events protocol error: expected >>START<<");
            return;
        }

        int bufferSize = in.readInt();
        long period = in.readLong();
        eventMask = in.readInt();

        // Buffers only grow; a smaller request keeps the current ones.
        if (buffers[0].length < bufferSize) {
            buffers = new byte[2][bufferSize];
        }

        // start recording
        int bufferIdx = 0;
        int length;
        Scheduler.recordTo0(buffers[bufferIdx], eventMask);

        boolean finished = false;
        synchronized (lock) {
            _firstRecordingStarted_ = true;
            lock.notify();
        }

        while (!_shuttingDown_ && !finished) {
            // Polling available() keeps the loop from blocking on the client, so buffers are still
            // sent when no message arrives.
            if (in.available() > 0) {
                // handle message
                String msg = in.readUTF();
                if (msg.equals("SET_PERIOD")) {
                    period = in.readLong();
                }
                else {
                    finished = true;
                    if (!msg.equals("STOP")) {
                        System.err
                            .println("*** scheduler events protocol error: expected >>STOP<<");
                    }
                }
            }
            if (!finished) {
                synchronized (lock) {
                    // Waits for up to one period on lock; the shutdown hook's notify ends the wait
                    // early.
                    Wait.wait(lock, period, 0);
                }
                // switch recording to the other buffer and send the filled one
                length = recordTo0(buffers[1 - bufferIdx], eventMask);
                out.writeInt(length);
                out.write(buffers[bufferIdx], 0, length);
                out.flush();
                bufferIdx = 1 - bufferIdx;
            }
        }

        // finish recording by sending out result
        length = Scheduler.recordTo0(null, 0);
        out.writeInt(length);
        out.write(buffers[bufferIdx], 0, length);
        out.writeInt(0);
        out.flush();
    }

}
