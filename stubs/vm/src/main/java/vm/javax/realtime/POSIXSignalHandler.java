// Stands in for the VM: the natives of javax.realtime.POSIXSignalHandler.
package vm.javax.realtime;

import java.lang.reflect.Method;

import sun.misc.Signal;

import vm.Agent;
import vm.Fields;

/**
 * Signals reach the stand-in through the JDK's sun.misc.Signal, which runs each handler on a new
 * thread of its own. The JDK gives out SIGINT and SIGTERM; it keeps SIGQUIT for its thread dump and
 * refuses the signals it uses itself, so those are left with the JDK and never reported.
 */
public final class POSIXSignalHandler {

	private static volatile Method signalReceived_;

	private POSIXSignalHandler() {
	}

	/** The library asks for a signal to be reported to POSIXSignalHandler.signalReceived(int). */
	public static void reportSignal(int signal) throws Exception {
		String name = name(signal);
		if (name == null) {
			return;
		}
		if (signalReceived_ == null) {
			Method m = Agent.project("javax.realtime.POSIXSignalHandler")
				.getDeclaredMethod("signalReceived", int.class);
			m.setAccessible(true);
			signalReceived_ = m;
		}
		// The JDK's own action for the signal (ending the VM) is replaced, as on the VM.
		Signal.handle(new Signal(name), POSIXSignalHandler::received);
	}

	/** The JDK's name of a signal it lets a program handle, or null. */
	private static String name(int signal) {
		switch (signal) {
			case 2: return "INT";
			case 15: return "TERM";
			default: return null;
		}
	}

	private static void received(Signal signal) {
		try {
			Fields.invoke(signalReceived_, null, signal.getNumber());
		} catch (RuntimeException | Error e) {
			System.err.println("vm: delivering SIG" + signal.getName() + " failed: " + e);
			e.printStackTrace();
		}
	}
}
