package com.norrerel.jamaica.lang;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * An object able to retrieve resources as a <code>ByteBuffer</code>.
 */
public final class ROMResource {

    private static native ByteBuffer getROMResource(String filename);
    /**
     * Return a ByteBuffer holding the contents of the given resource, or
     * <code>null</code> if the resource cannot be found or read. The
     * resource name must not be <code>null</code>.
     */
    public static ByteBuffer getResource(String name) {
        // An empty name passes this check but fails at charAt(0) with
        // StringIndexOutOfBoundsException.
        if(null == name)
            throw new NullPointerException("name must not be null");
        // a leading '/' is quietly dropped
        if(name.charAt(0) == '/')
            name = name.substring(1);
        
        // try ROM first
        ByteBuffer rman = getROMResource(name);
        if(null == rman)
            try {
                // fall back to the system class loader's resources
                URL u = ClassLoader.getSystemResource(name);
                if(null != u) try (InputStream is = u.openStream()) {
                    ReadableByteChannel rbc = Channels.newChannel(is);
                    // just allocate what's needed here:
                    rman = ByteBuffer.allocateDirect(is.available());
                    int cnt = 0;
                    // Stops at end of stream, or once the buffer is full and available() reports
                    // nothing more.
                    while(cnt != -1 && rman.remaining() > 0) {
                        cnt = rbc.read(rman);
                        // if we still have data to read, resize the buffer
                        if(rman.remaining() == 0 &&
                           cnt != -1 && is.available() > 0) {
                            // copy the data from rman to a bigger buffer
                            ByteBuffer r = ByteBuffer.allocateDirect(
                                rman.capacity() + is.available());
                            // Flip then put copies the bytes read so far. r is left positioned
                            // after them, so reading continues there.
                            rman.flip();
                            r.put(rman);
                            rman = r;                           
                        }
                    }
                    // Sets position 0 and the limit at the byte count, ready for the caller to
                    // read.
                    rman.flip();
                }
            } catch (IOException e) {
                // A read failure is reported the same way as a missing resource.
                rman = null;
            }
        return rman;
    }
}
