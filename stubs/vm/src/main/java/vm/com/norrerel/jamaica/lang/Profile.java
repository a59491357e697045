// Stands in for the VM: the natives of com.norrerel.jamaica.lang.Profile on the JDK.
package vm.com.norrerel.jamaica.lang;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Profile data of the stand-in: samples of the live threads' stacks. Each dump takes one more
 * sample and writes, as plain text, the number of samples since the last reset and, for each
 * method seen on a stack, in how many thread stacks of those samples it was:
 * <pre>
 *   # profile: N samples
 *   COUNT class.method
 * </pre>
 * most frequent first. Without a file name the data goes to the file named by the system property
 * jamaica.profile_filename, by default the main class's name with ".prof".
 */
public final class Profile {

	/** How long a net dump waits for the receiver to connect. */
	static final int NET_TIMEOUT_MS = 30000;

	private static final Map<String, Integer> counts_ = new HashMap<>();
	private static int samples_;

	private Profile() {
	}

	public static void dumpProfileData(Object filename) throws IOException {
		String name = filename != null ? (String) filename : defaultFile();
		try (OutputStream out = new FileOutputStream(name)) {
			out.write(sampleAndReport());
		}
	}

	/** Serves the data once on port: to the first receiver that connects there. */
	public static void dumpProfileDataViaNet(int port) throws IOException {
		byte[] data = sampleAndReport();
		try (ServerSocket server = new ServerSocket(port)) {
			server.setSoTimeout(NET_TIMEOUT_MS);
			try (Socket receiver = server.accept()) {
				receiver.getOutputStream().write(data);
			}
		}
	}

	public static synchronized void resetProfileData() {
		counts_.clear();
		samples_ = 0;
	}

	private static String defaultFile() {
		String file = System.getProperty("jamaica.profile_filename");
		if (file == null) {
			String command = System.getProperty("sun.java.command", "vm").trim();
			file = (command.isEmpty() ? "vm" : command.split("\\s+")[0]) + ".prof";
		}
		return file;
	}

	/** Takes a sample of the live threads' stacks and answers the report. */
	private static synchronized byte[] sampleAndReport() {
		Thread me = Thread.currentThread();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == me) {
				continue; // the thread dumping runs the VM, not the program
			}
			Set<String> methods = new HashSet<>();
			for (StackTraceElement f : e.getValue()) {
				methods.add(f.getClassName() + "." + f.getMethodName());
			}
			for (String m : methods) {
				counts_.merge(m, 1, Integer::sum);
			}
		}
		samples_++;
		List<Map.Entry<String, Integer>> lines = new ArrayList<>(counts_.entrySet());
		lines.sort((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey())
			   : b.getValue() - a.getValue());
		StringBuilder sb = new StringBuilder("# profile: ").append(samples_).append(" samples\n");
		for (Map.Entry<String, Integer> l : lines) {
			sb.append(l.getValue()).append(' ').append(l.getKey()).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
}
