/*
 * Checks ROMResource.getResource against the class path: a class file bigger than 8192 bytes must
 * come back whole as a ByteBuffer, with or without a leading slash. Repeated reads must not pile
 * up open file descriptors. A missing name gives null, while a null name throws
 * NullPointerException.
 */
package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * Resources as byte buffers; the stand-in has no ROM, so they come from the class path.
 */
class ROMResourceTest {

    /** A class file on the class path, larger than one 8 KB read. */
    private static final String NAME = "com/norrerel/jamaica/lang/JitVmInterface.class";

    @Test
    void classPathResourceComesBackWithAllItsBytes() throws IOException {
        // The expected bytes are read straight through the system class loader. ByteBuffer.equals
        // compares the remaining bytes, so the buffer's length and content must both match.
        byte[] bytes = ClassLoader.getSystemResourceAsStream(NAME).readAllBytes();
        assertTrue(bytes.length > 8192);
        assertEquals(ByteBuffer.wrap(bytes), ROMResource.getResource(NAME));
        assertEquals(ByteBuffer.wrap(bytes), ROMResource.getResource("/" + NAME));
    }

    @Test
    void eachReadClosesTheResourceItOpened() {
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // The cast to the Unix-specific bean lets the test count this process's open descriptors.
        long open = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 100; i++) {
            ROMResource.getResource(NAME);
        }
        // A leak of one descriptor per call would add 100; the margin of 50 leaves room for
        // descriptors the JVM opens meanwhile.
        assertTrue(os.getOpenFileDescriptorCount() < open + 50);
    }

    @Test
    void missingResourceGivesNullAndNullIsRefused() {
        assertNull(ROMResource.getResource("no/such/resource.txt"));
        assertThrows(NullPointerException.class, () -> ROMResource.getResource(null));
    }
}
