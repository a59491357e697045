/*
 * Writes bytes to a native file descriptor through ProcessStream's native methods. A private lock
 * serializes writes and close, so no write reaches the descriptor once it is closed.
 */
package com.norrerel.jamaica.lang;

import java.io.IOException;
import java.io.OutputStream;

public class ProcessOutputStream extends OutputStream {
    private final int nativeFd_;
    private final Object lock_ = new Object();
    private volatile boolean closed_ = false;

    public ProcessOutputStream(int fd) {
        nativeFd_ = fd;
    }

    @Override
    public void write(int b) throws IOException {
        synchronized (lock_) {
            if (closed_) {
                throw new IOException("Stream closed");
            }
            ProcessStream.write0(nativeFd_, b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        synchronized (lock_) {
            if (closed_) {
                throw new IOException("Stream closed");
            }
            // An empty write returns before the bounds check, so nothing reaches the native side
            // and off is not validated.
            if (len == 0) {
                return;
            }
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            ProcessStream.write1(nativeFd_, b, off, len);
        }
    }

    @Override
    protected void finalize() throws IOException {
        close();
    }

    @Override
    public void close() throws IOException {
        synchronized (lock_) {
            // The flag is set only after close0 returns, so if it throws, a later close or
            // finalize tries again.
            if (!closed_) {
                ProcessStream.close0(nativeFd_);
                closed_ = true;
            }
        }
    }
}
