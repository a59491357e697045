/*
 * Exposes native profiling controls and a small one-command-per-connection TCP protocol built on
 * writeUTF/readUTF strings. Inside the VM, waitOnSocket starts a daemon server thread at maximum
 * priority. That thread accepts one connection at a time, reads a single command, runs the
 * matching native dump or reset, and replies with status strings that always end in "DONE.".
 * Outside the VM, main builds that command from its arguments, and sendCommand prints the replies
 * until "DONE." arrives. For -net, main first starts a ProfileThread to receive the data that
 * dumpProfileDataViaNet sends back. profileThreadInitialized_ and serverSocket_ are shared between
 * the caller of waitOnSocket and the server thread.
 */
package com.norrerel.jamaica.lang;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.realtime.PriorityParameters;
import javax.realtime.PriorityScheduler;
import javax.realtime.RealtimeThread;

/**
 * Profile writes contents of profile buffer to file.
 */
public class Profile {
    public static native void dumpProfileData(String filename);

    public static native void dumpProfileDataViaNet(int port);

    public static native void resetProfileData();

    public static native void profileMemory(boolean onOff);

    public static native void profileSpeed(boolean onOff);

    public static native void dumpProfileAtTerminationOfVM(boolean onOff);

    public static native void forceDumpAtTerminationOfVM(boolean onOff);

    /**
     * Delegates to the native overload with a null filename; the plain DUMP_PROFILE command uses
     * this form.
     */
    public static void dumpProfileData() {
        dumpProfileData(null);
    }

    /**
     * Set to true by threadInitialized and never reset in this class, so a second waitOnSocket
     * call throws even when the first server thread failed to bind.
     */
    private static boolean profileThreadInitialized_ = false;
    /**
     * Assigned once by the server thread, and every later accept in waitForConnect uses it.
     */
    private static ServerSocket serverSocket_ = null;

    /**
     * Returns only after the server thread has bound the port and is about to accept, or has
     * failed; it waits on the Profile.class monitor that threadInitialized notifies.
     */
    public static synchronized void waitOnSocket(final int port) {
        if (profileThreadInitialized_) {
            throw new IllegalStateException("Profile Thread is already running");
        }
        
        RealtimeThread th = new RealtimeThread(new PriorityParameters(PriorityScheduler.instance().getMaxPriority())) {
            public void run() {
                try {
                    serverSocket_ = new ServerSocket(port);
                    // waitForConnect catches its own I/O errors, so this loop only ends through an
                    // exception from the ServerSocket constructor (port in use, or outside
                    // 0..65535).
                    do {
                        System.out
                            .println("**** accepting profiler events on port #"
                                     + port);
                        waitForConnect();
                    } while (true);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    // Without this the caller of waitOnSocket would wait forever after a failed
                    // bind.
                    threadInitialized();
                }
            }
        };
        
        // As a daemon, the thread does not keep the VM alive after the application ends.
        th.setDaemon(true);
        th.setName("ProfileEventsRecorder[pri=" + th.getPriority() + "]");
        th.start();

        // The flag is re-checked after every wakeup, so a wakeup before the server is ready does
        // not let the caller return early.
        while (!profileThreadInitialized_) {
            Wait.wait(Profile.class);
        }
    }

    /** Lets waitOnSocket return, once the server accepts or has failed to start. */
    private static void threadInitialized() {
        synchronized (Profile.class) {
            profileThreadInitialized_ = true;
            Profile.class.notify();
        }
    }

    /**
     * Handles exactly one client connection with one command; the run loop calls it again for the
     * next client.
     */
    private static void waitForConnect() {
        Socket socket = null;
        try {
            // Signals readiness before every accept; only the first call changes anything, because
            // the flag stays true.
            threadInitialized();
            socket = serverSocket_.accept();
            try {
                socket.setSoLinger(false, -1);
            } catch (SocketException x) {
                // ignore, variations from platform to platform
            }
            
            DataInputStream inputStream =
                new DataInputStream(socket.getInputStream());

            // The command is a length-prefixed modified UTF-8 string, matching the writeUTF in
            // sendCommand.
            String cmd = inputStream.readUTF();
            if (cmd.equals("DUMP_PROFILE")) {
                // Dump profiling data
                DataOutputStream outputStream = new DataOutputStream(socket
                        .getOutputStream());
                outputStream.writeUTF("DUMPING...");
                outputStream.flush();

                dumpProfileData();

                outputStream.writeUTF("DONE.");
                outputStream.flush();

                outputStream.close();
            } else if (cmd.startsWith("DUMP_PROFILE_FILE")) {
                // The filename is everything after the first '=', so "DUMP_PROFILE_FILE
                // FILE=out.prof" gives "out.prof"; with no '=', indexOf returns -1 and the whole
                // command becomes the filename.
                int i = cmd.indexOf('=');
                String filename = cmd.substring(i + 1);

                DataOutputStream outputStream = new DataOutputStream(socket
                        .getOutputStream());
                outputStream.writeUTF("DUMPING (" + filename + ")...");
                outputStream.flush();

                dumpProfileData(filename);

                outputStream.writeUTF("DONE.");
                outputStream.flush();

                outputStream.close();
            } else if (cmd.startsWith("DUMP_PROFILE_NET")) {
                int i = cmd.indexOf('=');
                // For example "DUMP_PROFILE_NET PORT=4001" yields 4001; a non-numeric value throws
                // NumberFormatException, which is caught below.
                int port = Integer.parseInt(cmd.substring(i + 1));
                
                DataOutputStream outputStream = new DataOutputStream(socket
                        .getOutputStream());
                // The status line is flushed before the dump starts, so the client can print it
                // while waiting; the later "DONE." ends the client's read loop.
                outputStream.writeUTF("DUMPING...");
                outputStream.flush();

                dumpProfileDataViaNet(port);

                outputStream.writeUTF("DONE.");
                outputStream.flush();

                outputStream.close();
            } else if (cmd.startsWith("RESET_PROFILE")) {
                // Reset profiling data
                DataOutputStream outputStream = new DataOutputStream(socket
                        .getOutputStream());
                outputStream.writeUTF("RESET...");
                outputStream.flush();

                resetProfileData();

                outputStream.writeUTF("DONE.");
                outputStream.flush();

                outputStream.close();
            } else {
                // Even for an unknown command the reply ends with "DONE.", so the client's loop in
                // sendCommand still terminates.
                DataOutputStream outputStream = new DataOutputStream(socket
                        .getOutputStream());
                outputStream.writeUTF("ERROR WRITING PROFILE!");
                System.err
                        .println("*** profile protocol error: received \"" + cmd
                                + "\"");
                outputStream.writeUTF("DONE.");
            }

            inputStream.close();
            socket.close();
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException x) {
                    // ignore, the connection is given up anyway
                }
            }
        }
    }

    /**
     * Sends one command and echoes every reply line until "DONE."; a refused connection, or a
     * connection closed before "DONE." (EOFException), ends the whole program with exit code 1.
     */
    private static void sendCommand(String cmd, String host, int port) {
        try {
            Socket socket = new Socket(host, port);

            DataOutputStream outputStream = new DataOutputStream(socket
                    .getOutputStream());
            DataInputStream inputStream = new DataInputStream(socket
                    .getInputStream());

            outputStream.writeUTF(cmd);
            outputStream.flush();

            // Wait until the end-of-transaction message arrives
            String s;
            do {
                s = inputStream.readUTF();
                System.out.println(s);
            } while (!s.equals("DONE."));

            inputStream.close();
            outputStream.close();
            socket.close();
        } catch (IOException e) {
            System.out
                    .println("Error connecting to the VM! Is it running? errmsg="
                            + e);
            System.exit(1);
        }
    }

    private static void printUsage() {
        System.err.println("Usage: jamaicavm " + Profile.class.getName()
                + " [-file=<filename>"
                + " | -net=<filename>"
                + " | -reset]"
                + " <IP-Address>"
                + " <Port> ");
    }

    /**
     * Main method for use as standalone application dumping profile data or
     * resetting profile buffer.
     */
    public static void main(String[] args) {
        String option = "";
        String destAddr = null;
        String fileName = null;
        int destPort = -1;

        if ((args.length == 0)
                || (args[0].startsWith("-") && (args.length != 3))
                || (!args[0].startsWith("-") && (args.length != 2))) {
            printUsage();
            System.exit(1);
        }

        // Parse option
        int i = 0;
        if (args[i].startsWith("-")) {
            option = args[i++];
        }

        // Parse destAddr and destPort
        destAddr = args[i++];
        try {
            destPort = Integer.parseInt(args[i]);
        } catch (NumberFormatException nfe) {
            System.err.println("Illegal port number >>" + args[i] + "<<");
            printUsage();
            System.exit(1);
        }

        // For example "-file=out.prof" sends "DUMP_PROFILE_FILE FILE=out.prof", and the VM writes
        // the dump there on its own file system.
        if (option.startsWith("-file")) {
            // Dump profile data to file on target
            int n = option.indexOf("=");
            if (n < 0) {
                System.err.println("Please specify filename!");
                printUsage();
                System.exit(1);
            }
            fileName = option.substring(n + 1);

            System.out.println("Dumping profile to file \"" + fileName
                    + "\" on target");
            sendCommand("DUMP_PROFILE_FILE FILE=" + fileName, destAddr,
                    destPort);
        } else if (option.startsWith("-net")) {
            // Dump profile data to file on host
            int n = option.indexOf("=");
            if (n < 0) {
                System.err.println("Please specify filename!");
                printUsage();
                System.exit(1);
            }
            fileName = option.substring(n + 1);

            System.out.println("Dumping profile to file \"" + fileName
                    + "\" on this machine");
            
            // Start ProfileThread for receiving the profile data
            int profilingPort = destPort + 1;
            // Started before the command is sent; ProfileThread retries its connect, so it may run
            // before the VM side is listening.
            ProfileThread thread = new ProfileThread(destAddr, profilingPort, fileName);
            thread.start();

            sendCommand("DUMP_PROFILE_NET PORT=" + profilingPort, destAddr,
                        destPort);
        } else if (option.startsWith("-reset")) {
            sendCommand("RESET_PROFILE", destAddr, destPort);
        } else if (option.startsWith("-")) {
            // An unrecognised option is reported, but nothing is sent and main returns without an
            // error exit code.
            System.err.println("Unknown option " + option);
        } else {
            // Without an option the VM dumps through dumpProfileData() with a null filename.
            sendCommand("DUMP_PROFILE", destAddr, destPort);
        }
    }
}
