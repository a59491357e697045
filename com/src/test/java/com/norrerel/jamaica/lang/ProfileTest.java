package com.norrerel.jamaica.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The profile server: Profile.waitOnSocket answers its commands on loopback. The stand-in's
 * profile data is text: "# profile: N samples", then a count and a method per line.
 */
class ProfileTest {

	/**
	 * -1 means not started. The port is kept for every test in this VM, because a second
	 * waitOnSocket throws IllegalStateException.
	 */
	private static int port_ = -1;

	/** The server of this VM: there can be only one. */
	static synchronized int server() throws IOException {
		if (port_ < 0) {
			port_ = OnStandIn.freePorts();
			Profile.waitOnSocket(port_);
		}
		return port_;
	}

	/** Sends cmd and answers the replies up to "DONE."; during, talks to the net dump port if any. */
	static List<String> command(String cmd, int netPort, StringBuilder netData) throws Exception {
		List<String> replies = new ArrayList<>();
		// Each command gets a connection of its own.
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server())) {
			// writeUTF frames the command as a 2-byte length followed by modified UTF-8, matching
			// readUTF.
			new DataOutputStream(s.getOutputStream()).writeUTF(cmd);
			DataInputStream in = new DataInputStream(s.getInputStream());
			replies.add(in.readUTF());
			// The net dump is fetched between the first reply and "DONE.", while that command is
			// still in progress.
			if (netPort > 0) {
				netData.append(fetch(netPort));
			}
			while (!replies.get(replies.size() - 1).equals("DONE.")) {
				replies.add(in.readUTF());
			}
		}
		return replies;
	}

	/** The data served on port, once the server listens there. */
	static String fetch(int port) throws Exception {
		// Up to 102 attempts 50 ms apart, about 5 s in all, before the last connect failure is
		// thrown.
		for (int tries = 0;; tries++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return OnStandIn.read(s.getInputStream());
			} catch (IOException notYet) {
				if (tries > 100) {
					throw notYet;
				}
				Thread.sleep(50);
			}
		}
	}

	@Test
	void serverAnswersEachCommand(@TempDir File dir) throws Exception {
		File file = new File(dir, "target.prof");
		File plain = new File(dir, "plain.prof");
		// Plain DUMP_PROFILE writes to the file named by this property.
		System.setProperty("jamaica.profile_filename", plain.getPath());
		assertEquals(List.of("DUMPING...", "DONE."), command("DUMP_PROFILE", 0, null));
		assertTrue(Files.readString(plain.toPath()).startsWith("# profile: "));
		assertEquals(List.of("RESET...", "DONE."), command("RESET_PROFILE", 0, null));
		assertEquals(List.of("DUMPING (" + file + ")...", "DONE."), command("DUMP_PROFILE_FILE FILE=" + file, 0, null));
		String data = Files.readString(file.toPath());
		// After the reset each command adds one sample, taken in command: 1 here, then 2 in the
		// net dump.
		assertTrue(data.startsWith("# profile: 1 samples\n"), data);
		assertTrue(data.contains(" " + ProfileTest.class.getName() + ".command\n"), data);
		int netPort = OnStandIn.freePorts();
		StringBuilder served = new StringBuilder();
		assertEquals(List.of("DUMPING...", "DONE."), command("DUMP_PROFILE_NET PORT=" + netPort, netPort, served));
		assertTrue(served.toString().startsWith("# profile: 2 samples\n"), served.toString());
		System.clearProperty("jamaica.profile_filename");
	}

	@Test
	void unknownCommandAndSecondServerAreRefused() throws Exception {
		// Even an unknown command is answered with "DONE." after its error line.
		assertEquals(List.of("ERROR WRITING PROFILE!", "DONE."), command("DUMP", 0, null));
		int port = server();
		// Only one server per VM, whatever the port.
		assertThrows(IllegalStateException.class, () -> Profile.waitOnSocket(port + 1));
	}
}
