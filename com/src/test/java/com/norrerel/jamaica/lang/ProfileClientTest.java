/*
 * Starts this class's main on a child VM as a profiled program that serves on a free loopback
 * port, and waits for its accepting line. It then runs the Profile client as further child VMs and
 * compares each exit code and output, joined by newlines. Other tests check bad arguments, a
 * missing server and a port that is already taken.
 */
package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The profile client program against a profiled program, each a VM of its own on loopback.
 */
class ProfileClientTest {

	static final String CLIENT = Profile.class.getName();

	/** The profiled program: serves its profile on port args[0] until its input ends. */
	public static void main(String[] args) throws Exception {
		// After starting the server, main reads its input to the end so the VM stays up; closing
		// that input, as onTakenPort does, lets main finish.
		Profile.waitOnSocket(Integer.parseInt(args[0]));
		while (System.in.read() >= 0) {
			// keep running
		}
	}

	@Test
	void clientPrintsTheServersReplies(@TempDir File dir) throws Exception {
		int port = OnStandIn.freePorts();
		File plain = new File(dir, "plain.prof");
		Process served = OnStandIn.program("-Djamaica.profile_filename=" + plain, ProfileClientTest.class.getName(),
			"" + port).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(served.getInputStream()));
			// If the child's output ends first, readLine returns null and startsWith throws, which
			// fails the test instead of hanging it.
			for (String line = ""; !line.startsWith("**** accepting profiler events");) {
				line = out.readLine();
			}
			String p = "" + port;
			// run returns the exit code, then the output, so the join puts the code on the first
			// line.
			assertEquals("0\nDUMPING...\nDONE.\n", String.join("\n", OnStandIn.run(CLIENT, "127.0.0.1", p)));
			assertTrue(plain.exists());
			File target = new File(dir, "t.prof");
			// With -file, the served program writes the dump, and the client prints where it went.
			String[] file = OnStandIn.run(CLIENT, "-file=" + target, "127.0.0.1", p);
			assertEquals("0\nDumping profile to file \"" + target + "\" on target\nDUMPING (" + target + ")...\nDONE.\n",
				String.join("\n", file));
			assertTrue(Files.readString(target.toPath()).startsWith("# profile: "));
			File here = new File(dir, "h.prof");
			String[] net = OnStandIn.run(CLIENT, "-net=" + here, "127.0.0.1", p);
			assertEquals("0", net[0]);
			// With -net, the client receives the data and writes h.prof itself. The transfer line
			// must not contain Infinity, which Java prints for a double divided by zero.
			assertTrue(net[1].matches("(?s).*DUMPING...\n.*DONE.\n.*[0-9]+ bytes received in .*") && !net[1].contains("Infinity"), net[1]);
			assertTrue(Files.readString(here.toPath()).startsWith("# profile: "));
			assertEquals("0\nRESET...\nDONE.\n", String.join("\n", OnStandIn.run(CLIENT, "-reset", "127.0.0.1", p)));
		} finally {
			// The served program ends only when it is destroyed, so this runs even when an
			// assertion fails.
			served.destroy();
		}
	}

	@Test
	void wrongArgumentsAndNoServerEndTheClient() throws Exception {
		String[] usage = OnStandIn.run(CLIENT, "127.0.0.1");
		assertEquals("1", usage[0]);
		assertTrue(usage[1].startsWith("Usage: "), usage[1]);
		String[] badPort = OnStandIn.run(CLIENT, "127.0.0.1", "x1");
		assertEquals("1", badPort[0]);
		assertTrue(badPort[1].startsWith("Illegal port number >>x1<<\nUsage: "), badPort[1]);
		// freePorts closes its sockets before returning, so nothing listens on this port.
		String[] noServer = OnStandIn.run(CLIENT, "127.0.0.1", "" + OnStandIn.freePorts());
		assertEquals("1", noServer[0]);
		assertTrue(noServer[1].startsWith("Error connecting to the VM! Is it running?"), noServer[1]);
	}

	/** Runs main with the port of a socket of this VM; answers its exit code and output once it ends. */
	static String[] onTakenPort(String main) throws Exception {
		// The socket stays open until the child ends, so the child's bind on that port fails.
		// Closing the child's input at once lets its main return.
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Process p = OnStandIn.program(main, "" + taken.getLocalPort()).start();
			p.getOutputStream().close();
			try {
				// The output is read after the exit; the destroy in finally stops a child that is
				// still running after the 30-second wait.
				assertTrue(p.waitFor(30, TimeUnit.SECONDS), "still waiting for its socket");
				return new String[] { "" + p.exitValue(), OnStandIn.read(p.getInputStream()) };
			} finally {
				p.destroy();
			}
		}
	}

	@Test
	void aTakenPortIsReportedAndTheProgramGoesOn() throws Exception {
		// Exit code 0 together with a BindException in the output: the failed bind is reported and
		// the program goes on.
		String[] run = onTakenPort(ProfileClientTest.class.getName());
		assertEquals("0", run[0], run[1]);
		assertTrue(run[1].contains("java.net.BindException"), run[1]);
	}
}
