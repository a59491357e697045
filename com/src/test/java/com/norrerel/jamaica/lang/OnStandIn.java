package com.norrerel.jamaica.lang;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program as a child process on the VM stand-in (stubs/vm/vm), with the test classes on its
 * class path, and finds free loopback ports.
 */
final class OnStandIn {

	private OnStandIn() {
	}

	static ProcessBuilder program(String... mainAndArgs) throws Exception {
		// The script path is resolved against the working directory, so tests must run from a
		// module directory that sits beside stubs.
		File script = new File(System.getProperty("user.dir"), "../stubs/vm/vm");
		// The child gets the directory or jar this class was loaded from, so it can run the main
		// methods of test classes.
		File testClasses = new File(OnStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> cmd = new ArrayList<>(Arrays.asList(script.getPath(), "-cp", testClasses.getPath()));
		cmd.addAll(Arrays.asList(mainAndArgs));
		// Merged error output lets callers read a single stream and see error reports in order
		// with normal output.
		return new ProcessBuilder(cmd).redirectErrorStream(true);
	}

	/** Runs the program to its end; answers its exit code and then its output. */
	static String[] run(String... mainAndArgs) throws Exception {
		Process p = program(mainAndArgs).start();
		// The output is read before waitFor, so a child that fills its pipe cannot stall both
		// sides.
		String out = read(p.getInputStream());
		return new String[] { String.valueOf(p.waitFor()), out };
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		in.transferTo(b);
		return b.toString(StandardCharsets.UTF_8);
	}

	/** A loopback port p such that p and p + 1 are free. */
	static int freePorts() throws IOException {
		while (true) {
			// Port 0 picks any free port; at 65535, p + 1 is out of range, which throws
			// IllegalArgumentException and also retries.
			try (ServerSocket a = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			     ServerSocket b = new ServerSocket(a.getLocalPort() + 1, 1, InetAddress.getLoopbackAddress())) {
				return a.getLocalPort();
			} catch (IOException | IllegalArgumentException e) {
				// p + 1 taken: try another
			}
		}
	}
}
