package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The sampling profiler program, run on the stand-in with a busy program of its own.
 */
class XProfileTest {

	/**
	 * The result of spin is stored here so its arithmetic has an effect that is kept.
	 */
	static double sink_;

	/** The profiled program: busy for args[0] ms. */
	public static void main(String[] args) {
		long end = System.currentTimeMillis() + Long.parseLong(args[0]);
		while (System.currentTimeMillis() < end) {
			spin();
		}
	}

	static void spin() {
		for (int i = 0; i < 10000; i++) {
			sink_ += Math.sqrt(i);
		}
	}

	@Test
	void profilesTheProgramItRuns() throws Exception {
		// Profiles this class's main, busy for 800 ms.
		String[] run = OnStandIn.run(XProfile.class.getName(), XProfileTest.class.getName(), "800");
		// run[0] is the exit status, run[1] the output shown on failure.
		assertEquals("0", run[0], run[1]);
		Matcher head = Pattern.compile("XProfile of [0-9.]+s \\(([0-9]+) samples\\)\n").matcher(run[1]);
		assertTrue(head.find() && Integer.parseInt(head.group(1)) > 0, run[1]);
		Matcher line = Pattern.compile(" *([0-9]+): (.*)\n").matcher(run[1]);
		int last = 0;
		boolean busy = false;
		while (line.find()) {
			int n = Integer.parseInt(line.group(1));
			assertTrue(n >= last - 1, run[1]); // most frequent last (a last sample may land during the report)
			last = n;
			// The busy method must appear among the sampled methods.
			busy |= line.group(2).equals(XProfileTest.class.getName() + ".spin()");
		}
		assertTrue(busy, run[1]);
		// Only the program's methods: not the sampler's native, nor a JDK thread waiting in native code.
		assertFalse(run[1].contains("Debug.") || run[1].contains("java.lang.ref."), run[1]);
	}

	@Test
	void wrongUseIsReported() throws Exception {
		String[] none = OnStandIn.run(XProfile.class.getName());
		assertEquals("1", none[0]);
		assertTrue(none[1].startsWith("Usage: "), none[1]);
		String[] unknown = OnStandIn.run(XProfile.class.getName(), "no.such.Main");
		assertEquals("1", unknown[0]);
		// A main class that does not exist gives exactly this line and status 1.
		assertEquals("java.lang.ClassNotFoundException: no.such.Main\n", unknown[1]);
		String[] failing = OnStandIn.run(XProfile.class.getName(), XProfileTest.class.getName(), "x");
		assertEquals("1", failing[0]);
		assertTrue(failing[1].contains("java.lang.NumberFormatException: For input string: \"x\"\n")
			&& failing[1].contains("\tat " + XProfileTest.class.getName() + ".main("), failing[1]);
		// 1001 and -1 both lie outside what start accepts.
		assertThrows(InternalError.class, () -> XProfile.start(1001));
		assertThrows(InternalError.class, () -> XProfile.start(-1));
	}
}
