/*
 * Reads bytes from a native file descriptor by handing each call to ProcessStream's native
 * methods. A private lock guards the closed flag, so no read reaches the descriptor after close.
 */
package com.norrerel.jamaica.lang;

import java.io.IOException;
import java.io.InputStream;

public class ProcessInputStream extends InputStream {
    private final int nativeFd_;
    private final Object lock_ = new Object();
    private boolean closed_ = false;

    public ProcessInputStream(int fd) {
        nativeFd_ = fd;
    }

    @Override
    public int read() throws IOException {
        synchronized (lock_) {
            if (closed_) {
                throw new IOException("Stream closed");
            }
            return ProcessStream.read0(nativeFd_);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        synchronized (lock_) {
            if (closed_) {
                throw new IOException("Stream closed");
            }
            // A zero-length request returns 0 before the bounds check, so even a null or short
            // array is accepted when len is 0.
            if (len == 0) {
                return 0;
            }
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            return ProcessStream.read1(nativeFd_, b, off, len);
        }
    }

    @Override
    protected void finalize() throws IOException {
        close();
    }

    @Override
    public void close() throws IOException {
        synchronized (lock_) {
            // Closing twice, including from finalize after an explicit close, releases the
            // descriptor only once.
            if (!closed_) {
                ProcessStream.close0(nativeFd_);
                closed_ = true;
            }
        }
    }
}
