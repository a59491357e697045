package javax.realtime;

/**
 * The memory area whose objects live until the VM ends; they are never collected.<p>
 *
 * There is exactly one instance. It is made by the VM without running a constructor and handed
 * to {@link MemoryArea}'s static initializer, which stores it in {@link #instance}.
 */
public final class ImmortalMemory extends MemoryArea {

	/**
	 * The singleton; assigned once by MemoryArea's static initializer.
	 */
	static ImmortalMemory instance;

	/**
	 * Never run: the VM supplies the only instance. Private so that no other area can be built.
	 */
	private ImmortalMemory() {
		super(0L, null, false);
	}

	/**
	 * Returns the immortal memory area.
	 *
	 * @return the singleton supplied by the VM
	 */
	public static ImmortalMemory instance() {
		// Initialising this class first initialises MemoryArea, whose static initializer stores
		// the instance, so even the first call gets it.
		return instance;
	}

	/**
	 * The size of immortal memory as the VM configured it, in bytes.
	 */
	public long size() {
		// Asked from the VM on each call, since the VM owns the immortal memory's extent.
		return sizeOfImmortalMemory();
	}
}
