/*
 * Exercises Scheduler's static API: the state rules of the event buffer and of recording, and
 * writing recorded user events to a file. It also covers the priority setters that answer their
 * previous value, parsing a priority with a trailing + or -, and the socket recorder that streams
 * events to a client. The first two tests share the scheduler's static buffer and recording state,
 * so their order is fixed; unordered tests run after them. The events helper decodes recorded
 * bytes so that assertions compare only code and text.
 */
package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scheduler event recording, the recorder's socket protocol and the priority calls. The stand-in
 * records the user events under mask bit 1, one record each: kind, code, time, thread id, text.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SchedulerTest {

	/**
	 * Mask bit given to startRecording and sent as the last field of the socket's START message.
	 */
	static final int USER = 1;

	/** The user events (code: text) in recorded bytes. */
	static List<String> events(byte[] b) throws IOException {
		List<String> events = new ArrayList<>();
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(b));
		while (in.available() > 0) {
			// Every record must be of kind 1, the user event; any other kind fails here rather
			// than being skipped.
			assertEquals(1, in.readUnsignedByte());
			int code = in.readUnsignedShort();
			// The time and thread id vary from run to run, so they are read and dropped.
			in.readLong();
			in.readLong();
			// The text is prefixed by an unsigned 16-bit byte count; a truncated record makes
			// readFully throw EOFException.
			byte[] text = new byte[in.readUnsignedShort()];
			in.readFully(text);
			events.add(code + ": " + new String(text, "UTF-8"));
		}
		return events;
	}

	@Test
	@Order(1)
	void recordingStateErrors() throws IOException {
		// Each wrong call order fails with its own message: starting without a buffer, writing
		// before any recording, stopping while idle, and reallocating while recording.
		assertEquals("no buffer allocated",
			assertThrows(IllegalStateException.class, () -> Scheduler.startRecording(USER)).getMessage());
		Scheduler.allocateEventsBuffer(1024);
		assertEquals("nothing recorded",
			assertThrows(IllegalStateException.class, () -> Scheduler.writeResultsQuiet("unused")).getMessage());
		assertEquals("not recording", assertThrows(IllegalStateException.class, Scheduler::stopRecording).getMessage());
		Scheduler.startRecording(USER);
		assertEquals("currently recording",
			assertThrows(IllegalStateException.class, () -> Scheduler.allocateEventsBuffer(1024)).getMessage());
		// Nothing happened between start and stop, so the recorded length is 0.
		assertEquals(0, Scheduler.stopRecording());
	}

	@Test
	@Order(2)
	void recordedUserEventsAreWrittenOnce(@TempDir File dir) throws IOException {
		Scheduler.allocateEventsBuffer(1024);
		Scheduler.startRecording(USER);
		Scheduler.recordUserEvent(7, "started");
		// Code 0x10005 is expected back as 5, so only the low 16 bits are kept, and a null text is
		// expected as the word "null".
		Scheduler.recordUserEvent(0x10005, null);
		int length = Scheduler.stopRecording();
		// Recorded after stopRecording, this event must not appear: the file length has to equal
		// what stopRecording returned.
		Scheduler.recordUserEvent("after the stop");
		File file = new File(dir, "events");
		Scheduler.writeResultsQuiet(file.getPath());
		byte[] written = Files.readAllBytes(file.toPath());
		assertEquals(length, written.length);
		assertEquals(List.of("7: started", "5: null"), events(written));
		assertTrue(file.delete());
		// The results were already written once, so this second write must leave no file.
		Scheduler.writeResults(file.getPath());
		assertFalse(file.exists());
	}

	@Test
	void priorityCallsReachTheVM() throws InterruptedException {
		// Each setter answers the value it replaces, so setting 7 and then restoring the old value
		// must answer 7. The same round trip checks the ignore priority with 3.
		int max = Scheduler.setMaxNonStrictPriority(7);
		assertEquals(7, Scheduler.setMaxNonStrictPriority(max));
		int ignore = Scheduler.setMaxIgnorePriority(3);
		assertEquals(3, Scheduler.setMaxIgnorePriority(ignore));
		// The old adjustment of the current thread is kept in mine and restored below, which
		// answers the 1 set here. The unstarted thread other goes from 0 to -1 and back.
		int mine = Scheduler.microAdjustPriority(1);
		Thread other = new Thread(() -> { });
		assertEquals(0, Scheduler.microAdjustPriority(other, -1));
		assertEquals(1, Scheduler.microAdjustPriority(mine));
		assertEquals(-1, Scheduler.microAdjustPriority(other, 0));
		Scheduler.useStrictPriority(true);
		Scheduler.useStrictPriority(false);
		Scheduler.setLeastEligible(other, true);
	}

	@Test
	void prioritiesWithMicroAdjustment() {
		// A trailing + or - becomes a micro adjustment of 1 or -1. "0" maps to priority 1 with
		// adjustment -1, and a negative or non-numeric string throws NumberFormatException.
		assertArrayEquals(new int[] { 10, 1 }, Scheduler.parsePriorityWithMicroAdjustment("10+"));
		assertArrayEquals(new int[] { 10, -1 }, Scheduler.parsePriorityWithMicroAdjustment("10-"));
		assertArrayEquals(new int[] { 10, 0 }, Scheduler.parsePriorityWithMicroAdjustment("10"));
		assertArrayEquals(new int[] { 1, -1 }, Scheduler.parsePriorityWithMicroAdjustment("0"));
		assertThrows(NumberFormatException.class, () -> Scheduler.parsePriorityWithMicroAdjustment("-1"));
		assertThrows(NumberFormatException.class, () -> Scheduler.parsePriorityWithMicroAdjustment("x"));
	}

	/** A recording program: waits until a client on port args[0] has started a recording. */
	public static void main(String[] args) {
		Scheduler.waitOnSocket(Integer.parseInt(args[0]), true);
	}

	@Test
	void aTakenPortIsReportedAndTheProgramGoesOn() throws Exception {
		// onTakenPort runs this class's main in another process with its port already bound. Exit
		// status 0 together with a BindException in the output shows the failure is reported and
		// main still returns.
		String[] run = ProfileClientTest.onTakenPort(SchedulerTest.class.getName());
		assertEquals("0", run[0], run[1]);
		assertTrue(run[1].contains("java.net.BindException"), run[1]);
	}

	@Test
	void recorderServesAClientOnLoopback() throws Exception {
		int port = OnStandIn.freePorts();
		// With false the recorder listens without blocking this thread, so the test can connect
		// from here.
		Scheduler.waitOnSocket(port, false);
		PrintStream err = System.err;
		ByteArrayOutputStream reported = new ByteArrayOutputStream();
		// The recorder reports a wrong opening message on System.err, which is captured here so
		// its text can be checked.
		System.setErr(new PrintStream(reported, true));
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			new DataOutputStream(s.getOutputStream()).writeUTF("HELLO");
			// After a message other than START the recorder closes the connection, so read sees
			// end of stream.
			assertEquals(-1, s.getInputStream().read());
		} finally {
			System.setErr(err);
		}
		assertTrue(reported.toString().contains("expected >>START<<"), reported.toString());

		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			// START is followed by an int buffer size, a long period in milliseconds (10 here) and
			// an int event mask.
			out.writeUTF("START");
			out.writeInt(4096);
			out.writeLong(10);
			out.writeInt(USER);
			out.flush();
			ByteArrayOutputStream events = new ByteArrayOutputStream();
			// The recorder sends each period's bytes as a 4-byte length and then that many bytes.
			// The loop records one tick per chunk read, until the collected bytes decode to at
			// least one event.
			for (int n = 0; events(events.toByteArray()).isEmpty(); n++) {
				Scheduler.recordUserEvent(n, "tick");
				byte[] chunk = new byte[in.readInt()];
				in.readFully(chunk);
				events.write(chunk);
			}
			// Marks when the period changes, so the check below can show the stream did not end
			// before one full 100 ms period.
			long changed = System.nanoTime();
			out.writeUTF("SET_PERIOD");
			out.writeLong(100);
			out.writeUTF("STOP");
			out.flush();
			Scheduler.recordUserEvent(9, "last");
			// readAllBytes returns only once the recorder closes the socket after STOP.
			byte[] rest = in.readAllBytes();
			assertTrue(System.nanoTime() - changed >= 100000000L); // one period of 100 ms, not before
			DataInputStream tail = new DataInputStream(new java.io.ByteArrayInputStream(rest));
			int length = -1; // a period without events also sends a 0: the stream ends after the last
			while (tail.available() > 0) {
				length = tail.readInt();
				events.write(tail.readNBytes(length));
			}
			assertEquals(0, length);
			List<String> got = events(events.toByteArray());
			// The first decoded event must be a tick and the last the event recorded just after
			// STOP was sent. Events still buffered when recording stops must therefore be
			// delivered.
			assertTrue(got.get(0).endsWith(": tick") && got.get(got.size() - 1).equals("9: last"), got.toString());
		}
	}
}
