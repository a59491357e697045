package javax.realtime;

/**
 * Immortal memory in a range of physical memory. Physical memory is not supported by the VM at
 * present: the constructors with a logic and without a base give an ordinary memory area of the
 * requested size (the type is ignored), all others throw
 * {@link UnsupportedPhysicalMemoryException}.
 */
public class ImmortalPhysicalMemory extends MemoryArea {

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because physical memory is not supported.
	 * 
	 * @param type the type of the physical memory
	 * @param size the size required 
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 */
    public ImmortalPhysicalMemory(Object type,
				  long size)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException {
    	// As in LTPhysicalMemory, the area is built first, so a bad size is reported before the
    	// missing physical memory support.
    	super(size);
    	// Reached only if the superclass accepted the size. The exception means new never yields
    	// the area that was just built.
    	throw new UnsupportedPhysicalMemoryException();
    }

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because physical memory is not supported.
	 * 
	 * @param type    the type of the physical memory
	 * @param base    the physical address of the start of this area
	 * @param size    the size required for this area
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws OffsetOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 * @throws MemoryInUseException
	 */
    public ImmortalPhysicalMemory(Object type,
				  long base,
				  long size)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       OffsetOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException,
				       MemoryInUseException {
    	// The base is never used. A bad size fails first, and otherwise this always ends in the
    	// exception.
    	super(size);
    	throw new UnsupportedPhysicalMemoryException();
    }

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because physical memory is not supported.
	 * 
	 * @param type the type of the physical memory
	 * @param size the estimator for the size required 
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 */
    public ImmortalPhysicalMemory(Object type,
				  SizeEstimator size)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException {
    	// A null estimator is refused by the superclass with IllegalArgumentException first.
    	super(size);
    	// Thrown on every path where the estimator was accepted. The type plays no part.
    	throw new UnsupportedPhysicalMemoryException();
    }

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because physical memory is not supported.
	 * 
	 * @param type    the type of the physical memory
	 * @param base    the physical address of the start of this area
	 * @param size    the estimator for the size required
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws OffsetOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 * @throws MemoryInUseException
	 */
    public ImmortalPhysicalMemory(Object type,
				  long base,
				  SizeEstimator size)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       OffsetOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException,
				       MemoryInUseException {
    	// The estimator is evaluated and checked like the base-less form. The base alone makes
    	// this constructor refuse.
    	super(size);
    	// Only size errors from the superclass can replace this exception.
    	throw new UnsupportedPhysicalMemoryException();
    }

	/**
	 * Constructor that creates the memory area with the given size and logic; the type is ignored.
	 * 
	 * @param type the type of the physical memory
	 * @param size the size required 
	 * @param logic the "run" method of this object is executed when this area is entered
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 */
    public ImmortalPhysicalMemory(Object type,
				  long size,
				  Runnable logic)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException {
    	// Completes normally: the area takes its blocks like any other non-primordial area.
    	super(size, logic);
    }

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because physical memory is not supported.
	 * 
	 * @param type    the type of the physical memory
	 * @param base    the physical address of the start of this area
	 * @param size    the size required for this area
	 * @param logic   the "run" method of this object is executed when this area is entered
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws OffsetOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 * @throws MemoryInUseException
	 */
    public ImmortalPhysicalMemory(Object type,
				  long base,
				  long size,
				  Runnable logic)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       OffsetOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException,
				       MemoryInUseException {
    	// A physical base cannot be honoured, with or without logic.
    	super(size, logic);
    	// Because super runs first, a bad size is reported as SizeOutOfBoundsException or
    	// IllegalArgumentException instead of this.
    	throw new UnsupportedPhysicalMemoryException();
    }

	/**
	 * Constructor that creates the memory area with the estimated size and logic; the type is ignored.
	 * 
	 * @param type the type of the physical memory
	 * @param size the estimator for the size required 
	 * @param logic the "run" method of this object is executed when this area is entered
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 */
    public ImmortalPhysicalMemory(Object type,
				  SizeEstimator size,
				  Runnable logic)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException {
    	// Completes normally. This constructor and the (type, size, logic) one are the only ones
    	// that return an area.
    	super(size, logic);
    }

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because physical memory is not supported.
	 * 
	 * @param type    the type of the physical memory
	 * @param base    the physical address of the start of this area
	 * @param size    the estimator for the size required
	 * @param logic   the "run" method of this object is executed when this area is entered
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws OffsetOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 * @throws MemoryInUseException
	 */
    public ImmortalPhysicalMemory(Object type,
				  long base,
				  SizeEstimator size,
				  Runnable logic)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       OffsetOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException,
				       MemoryInUseException {
    	// Same order as the other base constructors: the size is checked, then the base is
    	// refused.
    	super(size, logic);
    	throw new UnsupportedPhysicalMemoryException();
    }
}
