/*
 * Declares the native read, write and close operations on an integer file descriptor.
 * ProcessInputStream and ProcessOutputStream call them while holding their own locks.
 */
package com.norrerel.jamaica.lang;

import java.io.IOException;

public class ProcessStream {
    static native int read0(int nativeFd) throws IOException;
    static native int read1(int nativeFd, byte[] b, int off, int len) throws IOException;

    static native void write0(int nativeFd, int i) throws IOException;
    static native void write1(int nativeFd, byte[] b, int off, int len) throws IOException;

    static native void close0(int nativeFd) throws IOException;
}
