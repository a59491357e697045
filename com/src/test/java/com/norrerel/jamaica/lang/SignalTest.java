package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.realtime.POSIXSignalHandler;

import org.junit.jupiter.api.Test;

/**
 * The VM's signal handlers, created by the stand-in at start-up, on the signals that reach them.
 */
class SignalTest {

    /**
     * Says "ready" once running; a shutdown hook names the handler whose thread called exit and
     * lets exit take a while.
     */
    public static void main(String[] args) throws InterruptedException {
        // The hook scans every thread's stack for handleAsyncEvent frames, naming the handler
        // class whose thread called exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            String by = "exiting by";
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement frame : stack) {
                    if (frame.getMethodName().equals("handleAsyncEvent")) {
                        by += " " + frame.getClassName();
                    }
                }
            }
            System.out.println(by);
            try {
                // The 300 ms delay keeps exit in progress, so the second signal arrives during it.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }));
        System.out.println("ready");
        // The child ends only by a signal, or after 60 s if none arrives.
        Thread.sleep(60_000);
    }

    /** Sends signal to a child running main, the second one once exit has begun; answers the status. */
    static int signalled(String signal, int times, StringBuilder output) throws Exception {
        // A shell that starts mvn in the background leaves SIGINT ignored in its children.
        ProcessBuilder pb = OnStandIn.program(SignalTest.class.getName());
        // env comes first in the command, so the script starts with SIGINT at its default
        // disposition.
        pb.command().addAll(0, java.util.List.of("env", "--default-signal=INT"));
        Process p = pb.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        int sent = 0;
        for (String line; (line = in.readLine()) != null; ) {
            output.append(line).append('\n');
            // The first signal goes on "ready" and the second once the hook prints "exiting", so
            // it lands on an exit in progress.
            if ((line.equals("ready") || line.startsWith("exiting")) && sent < times) {
                new ProcessBuilder("kill", "-" + signal, String.valueOf(p.pid())).start().waitFor();
                sent++;
            }
        }
        // The wait is bounded at 30 s, so a child that ignored the signals fails the test instead
        // of hanging the suite.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(times, sent, output.toString());
        return p.exitValue();
    }

    @Test
    void sigIntAndSigTermEndTheVmOnce() throws Exception {
        StringBuilder out = new StringBuilder();
        // The exit status is 128 plus the signal number: 130 for SIGINT (2), 143 for SIGTERM (15).
        assertEquals(130, signalled("INT", 2, out), out.toString());
        assertTrue(out.indexOf("*** break.\n") >= 0, out.toString());
        // Two SIGINTs still print "*** break." only once.
        assertEquals(out.indexOf("*** break."), out.lastIndexOf("*** break."), out.toString());
        assertTrue(out.indexOf("exiting by " + SigIntHandler.class.getName() + "\n") >= 0, out.toString());
        out.setLength(0);
        assertEquals(143, signalled("TERM", 2, out), out.toString());
        assertTrue(out.indexOf("exiting by " + SigTermHandler.class.getName() + "\n") >= 0, out.toString());
    }

    @Test
    void sigQuitReleaseDumpsThreadStatesAndOnADoubleSignalAllStacks() throws Exception {
        // The JDK keeps SIGQUIT for itself, so the signal's event is fired as the VM does on SIGQUIT.
        Method vm = POSIXSignalHandler.class.getDeclaredMethod("signalReceived", int.class);
        // A static method, hence the null receiver in invoke.
        vm.setAccessible(true);
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // Two SIGQUITs in quick succession count as a double signal.
            vm.invoke(null, POSIXSignalHandler.SIGQUIT);
            vm.invoke(null, POSIXSignalHandler.SIGQUIT);
            // the dump reaches out in parts: waits for the handler's own frame in it
            String both = await(out, "\tat com.norrerel.jamaica.lang.SigQuitHandler.handleAsyncEvent");
            // The thread states come before the full dump.
            int states = both.indexOf("Thread states, ");
            assertTrue(states >= 0 && states < both.indexOf("Full thread dump"), both);
            assertTrue(both.contains("\tat com.norrerel.jamaica.lang.SigQuitHandler.handleAsyncEvent"), both);

            Thread.sleep(550); // no longer a double signal
            out.reset();
            // With this property, a single SIGQUIT gives the full dump and no states section.
            System.setProperty("jamaica.full_stack_trace_on_sig_quit", "true");
            vm.invoke(null, POSIXSignalHandler.SIGQUIT);
            assertTrue(!await(out, "Full thread dump").contains("Thread states"));
        } finally {
            System.clearProperty("jamaica.full_stack_trace_on_sig_quit");
            System.setOut(old);
        }
    }

    static String await(ByteArrayOutputStream out, String text) throws InterruptedException {
        // Waits up to 1000 × 10 ms, about 10 s, then answers whatever has arrived.
        for (int i = 0; i < 1000 && !out.toString(StandardCharsets.UTF_8).contains(text); i++) {
            Thread.sleep(10);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
