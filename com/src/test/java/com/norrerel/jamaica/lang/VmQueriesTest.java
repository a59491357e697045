/*
 * Checks what VMInterface reports about the running VM and how ModuleLoader builds version strings
 * and module names from it. The memory reservation thread runs in a child process with a
 * configured priority and percentage, and its reserved amounts are parsed back from the output.
 * JitVmInterface must answer a method's bytecode, the same array on repeated calls, and a stable
 * id per class loader.
 */
package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * What the VM tells about itself, its memory reservation, and a JIT's bytecode and loader ids.
 */
class VmQueriesTest {

    @Test
    void reservationThreadReservesTheConfiguredShareThroughTheVm() throws Exception {
        // "8-" uses the priority-with-micro-adjustment form; the percentage asks for 10 percent of
        // the maximum heap.
        String out = OnStandIn.run("-Djamaica.reservation_thread_priority=8-", "-Djamaica.reservation_percentage=10",
                                   Reserve.class.getName())[1];
        Matcher m = Pattern.compile("max (\\d+)\nreserved (\\d+) min (\\d+)\nagain (\\d+) min (\\d+)\n").matcher(out);
        assertTrue(m.find(), out);
        long max = Long.parseLong(m.group(1));
        long reserved = Long.parseLong(m.group(2));
        // The bound divides first: a max of 1,000,000,050 gives 10,000,000 * 10 = 100,000,000.
        assertTrue(reserved > 0 && reserved <= max / 100 * 10, out);
        // Each minimum reported must not exceed the amount reserved at that point.
        assertTrue(Long.parseLong(m.group(3)) <= reserved, out);
        assertTrue(Long.parseLong(m.group(4)) > 0 && Long.parseLong(m.group(5)) <= Long.parseLong(m.group(4)), out);
        // addAlarmHandler is expected to throw NYIException, whose text the program prints.
        assertTrue(out.contains("addAlarmHandler: com.norrerel.jamaica.NYIException: not yet implemented"), out);
    }

    /** Waits for the initial reservation, which only the reservation thread makes. */
    public static final class Reserve {
        public static void main(String[] args) throws InterruptedException {
            MemoryReservationThread.init(); // the VM did this at its start
            // Polls up to 1000 times at 10 ms, about 10 s, for the reservation thread's first
            // reservation.
            for (int i = 0; i < 1000 && MemoryReservationThread.reservedMemory() == 0; i++) {
                Thread.sleep(10);
            }
            System.out.println("max " + Runtime.getRuntime().maxMemory());
            System.out.println("reserved " + MemoryReservationThread.reservedMemory()
                               + " min " + MemoryReservationThread.minReservedMemory(true));
            // A second reservation made directly from this thread, after the reservation thread's
            // first.
            MemoryReservationThread.performReservation();
            System.out.println("again " + MemoryReservationThread.reservedMemory()
                               + " min " + MemoryReservationThread.minReservedMemory(false));
            try {
                MemoryReservationThread.addAlarmHandler(null);
            } catch (RuntimeException e) {
                System.out.println("addAlarmHandler: " + e);
            }
        }
    }

    @Test
    void vmDescribesItsVariantAndTargetWhichNameItsModules() {
        assertFalse(VMInterface.isDebug() || VMInterface.isProfile() || VMInterface.hasJVMTI());
        boolean multicore = Runtime.getRuntime().availableProcessors() > 1;
        assertEquals(multicore, VMInterface.isMulticore());
        String target = VMInterface.getTarget();
        // The target must start with "linux-" and be accepted by ModuleLoader.validTarget.
        assertTrue(target.startsWith("linux-") && ModuleLoader.validTarget(target), target);
        // The interface version is the running runtime's feature release number followed by ".1".
        assertEquals(Runtime.version().feature() + ".1",
                     ModuleLoader.getAcceleratorInterfaceVersion(VMInterface.getMajorVersion()));
        // A module name is the prefix, an underscore and the target, then "_m" on a multicore VM
        // or a bare "_" otherwise.
        assertEquals("accel_" + target + (multicore ? "_m" : "_"),
                     ModuleLoader.getFullModuleName("accel", target, VMInterface.isMulticore()));
    }

    static int two() {
        return 2;
    }

    @Test
    void jitGetsBytecodeOnceAndAnIdPerClassLoader() throws Exception {
        Method m = VmQueriesTest.class.getDeclaredMethod("two");
        byte[] code = JitVmInterface.byteCode(m);
        assertArrayEquals(new byte[] { 0x05, (byte) 0xac }, code); // iconst_2, ireturn
        // A fresh Method object for the same method gets the same array back, so the bytecode is
        // kept per method, not per Method instance.
        assertSame(code, JitVmInterface.byteCode(VmQueriesTest.class.getDeclaredMethod("two")));
        assertEquals(2, JitVmInterface.byteCodeSize(m));
        // aload_0 is 1 byte, invokespecial with its 2-byte index is 3, and return is 1, giving 5.
        assertEquals(5, JitVmInterface.byteCodeSize(Reserve.class.getDeclaredConstructor())); // aload_0, invokespecial, return
        // An interface's abstract method has no Code attribute, so its size is 0.
        assertEquals(0, JitVmInterface.byteCodeSize(Runnable.class.getMethod("run"))); // abstract: no code
        ClassLoader app = getClass().getClassLoader();
        long id = JitVmInterface.getUniqueClassLoaderID(app);
        // The same loader keeps its id, while a newly made loader gets a different one.
        assertEquals(id, JitVmInterface.getUniqueClassLoaderID(app));
        try (URLClassLoader other = new URLClassLoader(new URL[0])) {
            assertNotEquals(id, JitVmInterface.getUniqueClassLoaderID(other));
        }
    }
}
