/*
 * Receives profile data on the client side. It connects to the given address and port, retrying
 * once a second, then copies every character read from the socket into the named file until the VM
 * closes the connection. At the end it prints the amount received and the rate. Profile.main
 * starts it for the -net option on the port one above the command port.
 */
package com.norrerel.jamaica.lang;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;

/**
 * Receives profile data sent by the VM over a socket and appends it to a
 * local file.
 */
class ProfileThread extends Thread {
    /**
     * Read buffer size used when the socket cannot report its receive buffer size.
     */
    private static final int DEFAULT_TCP_WINDOW_SIZE = 65536;

    /**
     * Number of connect attempts; each failure sleeps one second, so this is also the timeout in
     * seconds.
     */
    private static final int MAX_RETRY = 10; /* seconds */

    private String addr;
    private int port;
    private String filename;
    
    public ProfileThread(String destAddr, int destPort, String filename) {
        super();
        
        addr = destAddr;
        port = destPort;
        this.filename = filename;
    }

    public void run() {
        int n;
        int size = 0;
        int bufferSize;
        
        Socket socket = null;
        BufferedReader in = null;
        BufferedWriter out = null;
        BufferedWriter file = null;
        
        long started = 0;
        boolean connecting = true;
        int retry = 0;
        boolean eof = false;
        
        try {
            do {
                try {
                    socket = new Socket(addr, port);
                    connecting = false;
                } catch (Exception e) {
                    // We might have been too early (server isn't ready yet)
                    if (retry++ == 0) {
                        System.out.println("Waiting until the VM is ready...");
                    }
                    Thread.sleep(1000);
                }
            } while (connecting && (retry < MAX_RETRY) );
            
            // After MAX_RETRY failures the whole program exits with -1.
            if (connecting) {
                System.err.println("Timeout: connecting to the profile socket fails after " + MAX_RETRY + "s!");
                System.exit(-1);
            }
            
            in = new BufferedReader (new InputStreamReader(socket.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            // The file is opened in append mode, so receiving twice into the same name
            // concatenates both dumps.
            file = new BufferedWriter(new FileWriter(filename, true));

            started = System.nanoTime();

            // receive profile data
            try {
                bufferSize = socket.getReceiveBufferSize();
            }
            catch (SocketException e) {
                bufferSize = DEFAULT_TCP_WINDOW_SIZE;
            }
            
            // Sized like the socket's receive buffer, so one read can take what the socket
            // currently holds.
            char[] buffer = new char[bufferSize]; 
            
            do {
                // read returns -1 only once the VM closes the connection, which marks the end of
                // the transfer.
                n = in.read(buffer);
                if (n != -1) {
                    file.write(buffer, 0, n);
                    // Counts characters decoded with the default charset.
                    size += n;
                }
                else {
                    eof = true;
                }
            } while (!eof);

            long elapsed = System.nanoTime() - started;
            float seconds = elapsed / 1e9f;

            // Rate in kilobits per second, e.g. 1,000,000 received in 2.0 s gives 8,000,000 / 2000
            // = 4000 kbps.
            System.out.println(size + " bytes received in " + seconds + "s (=" +
                                          (size*8/(seconds*1000.f)) + " kbps)");
            
            // clean up
            in.close();
            out.close();
            file.close();
            socket.close();
            
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // keep the data received so far
                if (file != null) {
                    file.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }
}
