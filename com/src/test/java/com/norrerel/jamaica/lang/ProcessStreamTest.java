/*
 * Opens files with the JDK streams so that this process holds descriptors on them, finds the
 * descriptor numbers through /proc/self/fd, and wraps those numbers in ProcessInputStream and
 * ProcessOutputStream. One test copies a file through the wrappers to end of file. The other
 * checks zero-length calls, bounds, double close and use after close.
 */
package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Process streams on native file descriptors of this process (those of files opened here).
 */
class ProcessStreamTest {

    @TempDir
    Path dir;

    @Test
    void streamsReadAndWriteTheDescriptorToItsEnd() throws IOException {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            // i * 7 wraps when cast, so the data spans both signs: at i = 40, 280 becomes 24.
            data[i] = (byte) (i * 7);
        }
        Path in = Files.write(dir.resolve("in"), data);
        Path out = dir.resolve("out");
        try (FileInputStream file = new FileInputStream(in.toFile());
             FileOutputStream sink = new FileOutputStream(out.toFile());
             ProcessInputStream input = new ProcessInputStream(descriptor(in));
             ProcessOutputStream output = new ProcessOutputStream(descriptor(out))) {
            // Ten spare bytes keep each request at least 10 long, so the loop ends on -1. With no
            // room left, a request of length 0 would return 0 forever.
            byte[] buffer = new byte[data.length + 10];
            int first = input.read();
            buffer[0] = (byte) first;
            int n = 1;
            for (int r; (r = input.read(buffer, n, buffer.length - n)) != -1; n += r) {
            }
            // read() answers 0 to 255, so the signed byte is masked before the comparison.
            assertEquals(data[0] & 0xff, first);
            assertEquals(data.length, n);
            assertEquals(-1, input.read());
            // The sink truncated the file when it opened, so once the resources close, out must
            // equal data.
            output.write(buffer[0]);
            output.write(buffer, 1, n - 1);
        }
        assertArrayEquals(data, Files.readAllBytes(out));
    }

    @Test
    void zeroLengthCallsPassBoundsAreRefusedAndClosedStreamsRefuseUse() throws IOException {
        Path file = Files.write(dir.resolve("f"), new byte[] { 1, 2, 3 });
        try (FileInputStream owner = new FileInputStream(file.toFile())) {
            ProcessInputStream input = new ProcessInputStream(descriptor(file));
            ProcessOutputStream output = new ProcessOutputStream(descriptor(file));
            byte[] b = new byte[4];
            // A zero length returns 0 at once, even with offset 9 past the 4-byte array.
            assertEquals(0, input.read(b, 9, 0));
            output.write(b, 9, 0);
            // A negative offset or length, or an offset plus length beyond the array (3 + 2 > 4, 1
            // + 4 > 4), throws.
            assertThrows(IndexOutOfBoundsException.class, () -> input.read(b, -1, 2));
            assertThrows(IndexOutOfBoundsException.class, () -> input.read(b, 3, 2));
            assertThrows(IndexOutOfBoundsException.class, () -> output.write(b, 2, -1));
            assertThrows(IndexOutOfBoundsException.class, () -> output.write(b, 1, 4));
            // Still 1: none of the calls above consumed any input.
            assertEquals(1, input.read());
            // A second close does nothing; after it, every read and write form throws IOException.
            input.close();
            input.close();
            output.close();
            output.close();
            assertThrows(IOException.class, () -> input.read());
            assertThrows(IOException.class, () -> input.read(b, 0, 1));
            assertThrows(IOException.class, () -> output.write(1));
            assertThrows(IOException.class, () -> output.write(b, 0, 1));
        }
        // Nothing was written, so the file is unchanged.
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file));
    }

    /** The number of the descriptor this process has open on the file. */
    private static int descriptor(Path file) throws IOException {
        // The links in /proc/self/fd hold resolved paths, so the file is compared by its real
        // path.
        Path target = file.toRealPath();
        try (DirectoryStream<Path> links = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path link : links) {
                try {
                    if (Files.readSymbolicLink(link).equals(target)) {
                        // The link's name is the descriptor number; the first match wins. A file
                        // that is not open ends in the exception below.
                        return Integer.parseInt(link.getFileName().toString());
                    }
                } catch (IOException closedMeanwhile) {
                    // another thread closed that descriptor after the listing
                }
            }
        }
        throw new IOException("not open: " + file);
    }
}
