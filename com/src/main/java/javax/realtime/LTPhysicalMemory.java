package javax.realtime;

/**
 * Jamaica VM does not support physical memory at present.  Most constructors of this class always throw exceptions (documented in the constructor comments).
 * 
 *
 */
public class LTPhysicalMemory extends ScopedMemory {

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because Jamaica VM does not support physical memory.
	 * 
	 * @param base the physical base of this area
	 * @param size the size required 
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 */
    public LTPhysicalMemory(Object base,
			    long size)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException {
    	// The superclass constructor runs first and may allocate the scoped area; the exception is
    	// thrown only afterwards, so the caller never receives an instance.
    	super(size);
    	// Reached only after super(size) returns, so errors about size from the superclass surface
    	// instead of this one.
    	throw new UnsupportedPhysicalMemoryException();
    }

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because Jamaica VM does not support physical memory.
	 * 
	 * @param base    the base of this area
	 * @param offset  the offset from base to the start of the scoped memory.
	 * @param size    the size required for this area
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws OffsetOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 * @throws MemoryInUseException
	 */
    public LTPhysicalMemory(Object base,
			    long offset,
			    long size)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       OffsetOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException,
				       MemoryInUseException {
    	// The offset is never checked; any size error from the superclass wins over the
    	// unsupported exception below.
    	super(size);
    	throw new UnsupportedPhysicalMemoryException();
    }

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because Jamaica VM does not support physical memory.
	 * 
	 * @param base the physical base of this area
	 * @param size the size required 
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 */
    public LTPhysicalMemory(Object base,
			    SizeEstimator size)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException {
    	// The estimator goes to the superclass, which rejects a null estimator with
    	// IllegalArgumentException before this throw is reached.
    	super(size);
    	throw new UnsupportedPhysicalMemoryException();

    }
    
	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because Jamaica VM does not support physical memory.
	 * 
	 * @param base    the base of this area
	 * @param offset  the offset from base to the start of the scoped memory.
	 * @param size    the size required for this area
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws OffsetOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 * @throws MemoryInUseException
	 */
    public LTPhysicalMemory(Object base,
			    long offset,
			    SizeEstimator size)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       OffsetOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException,
				       MemoryInUseException {
    	// Neither base nor offset is read; only the estimated size reaches the superclass.
    	super(size);
    	throw new UnsupportedPhysicalMemoryException();
    }

	/**
	 * Constructor that creates the scoped memory area with the given size and logic; the base is ignored.
	 * 
	 * @param base the physical base of this area
	 * @param size the size required 
	 * @param logic the "run" method of this object is executed as if called by 
       the enter method of this object after this scoped memory area is used to 
       create an instance of this class.
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 */
    public LTPhysicalMemory(Object base,
			    long size,
			    Runnable logic)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException {
    	// Unlike the constructors without logic, this one completes normally: base is ignored and
    	// the area is an ordinary scope of the given size.
    	super(size,logic);
    }

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because Jamaica VM does not support physical memory.
	 * 
	 * @param base    the base of this area
	 * @param offset  the offset from base to the start of the scoped memory.
	 * @param size    the size required for this area
	 * @param logic the "run" method of this object is executed as if called by 
       the enter method of this object after this scoped memory area is used to 
       create an instance of this class.
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws OffsetOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 * @throws MemoryInUseException
	 */
    public LTPhysicalMemory(Object base,
			    long offset,
			    long size,
			    Runnable logic)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       OffsetOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException,
				       MemoryInUseException {
    	// Offset and base are ignored; the exception follows whatever the superclass does with
    	// size and logic.
    	super(size,logic);
    	throw new UnsupportedPhysicalMemoryException();
    }

	/**
	 * Constructor that creates the scoped memory area with the estimated size and logic; the base is ignored.
	 * 
	 * @param base the physical base of this area
	 * @param size the size required 
	 * @param logic the "run" method of this object is executed as if called by 
       the enter method of this object after this scoped memory area is used to 
       create an instance of this class.
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 */
    public LTPhysicalMemory(Object base,
			    SizeEstimator size,
			    Runnable logic)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException {
    	// Completes normally like the long-size variant with logic; base is never read.
    	super(size,logic);

    }

	/**
	 * Constructor that always throws UnsupportedPhysicalMemoryException at present, because Jamaica VM does not support physical memory.
	 * 
	 * @param base    the base of this area
	 * @param offset  the offset from base to the start of the scoped memory.
	 * @param size    the size required for this area
	 * @param logic the "run" method of this object is executed as if called by 
       the enter method of this object after this scoped memory area is used to 
       create an instance of this class.
	 * @throws SecurityException
	 * @throws SizeOutOfBoundsException
	 * @throws OffsetOutOfBoundsException
	 * @throws UnsupportedPhysicalMemoryException
	 * @throws MemoryTypeConflictException
	 * @throws MemoryInUseException
	 */
    public LTPhysicalMemory(Object base,
			    long offset,
			    SizeEstimator size,
			    Runnable logic)
				throws SecurityException,
				       SizeOutOfBoundsException,
				       OffsetOutOfBoundsException,
				       UnsupportedPhysicalMemoryException,
				       MemoryTypeConflictException,
				       MemoryInUseException {
    	// The constructors with offset all end in this exception, with or without logic.
    	super(size, logic);
    	throw new UnsupportedPhysicalMemoryException();

    }

    /**
     * The prefix marks the subclass in front of the superclass description.
     */
    @Override
    public String toString(){
		return "(LTPhysicalMemory) "+super.toString();
	}
}
