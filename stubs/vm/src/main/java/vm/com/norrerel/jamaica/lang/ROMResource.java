// Stands in for the VM: the ROM lookup of com.norrerel.jamaica.lang.ROMResource.
package vm.com.norrerel.jamaica.lang;

/**
 * A VM built for a device can hold resources in ROM; the stand-in runs on a JDK and holds none,
 * so every lookup misses and <code>ROMResource.getResource</code> goes on to the class path.
 */
public final class ROMResource {

	private ROMResource() {
	}

	/**
	 * <code>ROMResource.getROMResource(String filename)</code>: the ROM resource of that name as a
	 * <code>ByteBuffer</code>; the stand-in's ROM is empty, so always <code>null</code>.
	 */
	public static Object getROMResource(Object filename) {
		return null;
	}
}
