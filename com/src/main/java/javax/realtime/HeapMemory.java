package javax.realtime;

/**
 * The memory area of the garbage-collected Java heap.<p>
 *
 * There is exactly one instance. It is made by the VM before any other memory area, without
 * running a constructor, and handed to {@link MemoryArea}'s static initializer, which stores it
 * in {@link #instance} and sets its size from the blocks the VM reserved for it.
 */
public final class HeapMemory extends MemoryArea {

	/**
	 * The singleton; assigned once by MemoryArea's static initializer.
	 */
	static HeapMemory instance;

	/**
	 * Never run: the VM supplies the only instance. Private so that no other area can be built.
	 */
	private HeapMemory() {
		// Zero size and no logic: the real size comes from the blocks the VM reserved and is set
		// by MemoryArea's static initializer.
		super(0L, null, false);
	}

	/**
	 * Returns the heap memory area.
	 *
	 * @return the singleton supplied by the VM
	 */
	public static HeapMemory instance() {
		// Touching MemoryArea runs its static initializer, which sets instance; so the first caller
		// never sees null.
		return instance;
	}
}
