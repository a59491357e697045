// Stands in for the VM: the natives of com.norrerel.jamaica.lang.VMInterface on the JDK.
package vm.com.norrerel.jamaica.lang;

import java.lang.management.ManagementFactory;
import java.util.Locale;

/**
 * The variant of the stand-in, from the JDK's command line: a debug VM when a debugger agent
 * (jdwp) is loaded, a profiling VM when a flight recording is started, JVMTI when any native agent
 * is loaded (the stand-in's own -javaagent does not count); multicore when the machine has more
 * than one processor; the target named after the operating system and processor architecture (for
 * example "linux-x86_64"); the JDK's feature release as the major version.
 */
public final class VMInterface {

	private VMInterface() {
	}

	public static boolean isDebug() {
		return option("-agentlib:jdwp") || option("-Xrunjdwp") || option("-Xdebug");
	}

	public static boolean isProfile() {
		return option("-XX:StartFlightRecording") || option("-XX:+FlightRecorder");
	}

	public static boolean isMulticore() {
		return Runtime.getRuntime().availableProcessors() > 1;
	}

	public static boolean hasJVMTI() {
		return option("-agentlib:") || option("-agentpath:") || option("-Xrun");
	}

	/** Whether the JDK was started with an option beginning with prefix. */
	private static boolean option(String prefix) {
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** "os-arch": the operating system's name in lower case without blanks, and the architecture. */
	public static Object getTarget() {
		String os = System.getProperty("os.name").toLowerCase(Locale.ROOT).replace(" ", "");
		String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
		switch (arch) {
		case "amd64":
		case "x86_64":
			arch = "x86_64";
			break;
		case "x86":
		case "i386":
		case "i486":
		case "i586":
		case "i686":
			arch = "x86";
			break;
		default:
			break; // aarch64, arm, ppc64le, ... as the JDK names them
		}
		return os + "-" + arch;
	}

	public static int getMajorVersion() {
		return Runtime.version().feature();
	}
}
