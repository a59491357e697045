package javax.realtime;

/**
 * Variable-Time Physical Memory.<p>
 *
 * Physical memory is not supported: most constructors throw
 * {@link UnsupportedPhysicalMemoryException}.
 *
 * @see VTMemory
 */
public class VTPhysicalMemory extends ScopedMemory
{

    /**
     * Always throws {@link UnsupportedPhysicalMemoryException}.
     *
     * @param addr the memory type
     * @param sizeInBytes the size in bytes
     */
    public VTPhysicalMemory(Object addr, long sizeInBytes)
	throws SecurityException, SizeOutOfBoundsException,
	       UnsupportedPhysicalMemoryException, MemoryTypeConflictException
    {
        super(sizeInBytes);
        // The superclass is built first, as Java requires, and construction then always fails with
        // this exception.
        throw new UnsupportedPhysicalMemoryException();
    }

    /**
     * Always throws {@link UnsupportedPhysicalMemoryException}.
     *
     * @param addr the memory type
     * @param offset the physical base address
     * @param sizeInBytes the size in bytes
     */
    public VTPhysicalMemory(Object addr, long offset,
                            long sizeInBytes) throws SecurityException,
	SizeOutOfBoundsException, OffsetOutOfBoundsException, UnsupportedPhysicalMemoryException, MemoryTypeConflictException, MemoryInUseException
    {
        super(sizeInBytes);
        throw new UnsupportedPhysicalMemoryException();
    }

    /**
     * Always throws {@link UnsupportedPhysicalMemoryException}.
     *
     * @param addr the memory type
     * @param sizeEstimator the size estimator
     */
    public VTPhysicalMemory(Object addr, SizeEstimator sizeEstimator)
	throws SecurityException, SizeOutOfBoundsException,
	       UnsupportedPhysicalMemoryException, MemoryTypeConflictException
    {
        super(sizeEstimator);
        throw new UnsupportedPhysicalMemoryException();
    }

    /**
     * Always throws {@link UnsupportedPhysicalMemoryException}.
     *
     * @param addr the memory type
     * @param offset the physical base address
     * @param sizeEstimator the size estimator
     */
    public VTPhysicalMemory(Object addr, long offset,
                          SizeEstimator sizeEstimator) throws SecurityException,
	SizeOutOfBoundsException, OffsetOutOfBoundsException, UnsupportedPhysicalMemoryException, MemoryTypeConflictException, MemoryInUseException
    {
        // The estimator is used before the throw, so an invalid estimate may raise its own
        // exception first.
        super(sizeEstimator);
        throw new UnsupportedPhysicalMemoryException();
    }

    /**
     * Constructs a VTPhysicalMemory instance of the given size.
     *
     * @param addr the memory type
     * @param sizeInBytes the size in bytes
     * @param logic code to run when entering this area
     */
    public VTPhysicalMemory(Object addr, long sizeInBytes,
			      Runnable logic) throws SecurityException, SizeOutOfBoundsException,
       UnsupportedPhysicalMemoryException, MemoryTypeConflictException
    {
      // This variant does not throw and ignores addr, giving ordinary scoped memory of the
      // requested size.
      super(sizeInBytes,  logic );
    }

    /**
     * Always throws {@link UnsupportedPhysicalMemoryException}.
     *
     * @param addr the memory type
     * @param offset the physical base address
     * @param sizeInBytes the size in bytes
     * @param logic code to run when entering this area
     */
    public VTPhysicalMemory(Object addr, long offset,
                            long sizeInBytes, Runnable logic) throws SecurityException,
	SizeOutOfBoundsException, OffsetOutOfBoundsException, UnsupportedPhysicalMemoryException, MemoryTypeConflictException, MemoryInUseException
    {
        super(sizeInBytes, logic);
        // Any variant with a physical offset always fails, because addresses cannot be mapped.
        throw new UnsupportedPhysicalMemoryException();
    }

    /**
     * Constructs a VTPhysicalMemory instance with the size from the
     * given SizeEstimator.
     *
     * @param addr the memory type
     * @param sizeEstimator the size estimator
     * @param logic code to run when entering this area
     */
    public VTPhysicalMemory(Object addr, SizeEstimator sizeEstimator,
		     Runnable logic) throws SecurityException, SizeOutOfBoundsException,
	UnsupportedPhysicalMemoryException, MemoryTypeConflictException
    {
      // Like the size-and-logic variant, this succeeds and ignores addr.
      super(sizeEstimator, logic );
    }

    /**
     * Always throws {@link UnsupportedPhysicalMemoryException}.
     *
     * @param addr the memory type
     * @param offset the physical base address
     * @param sizeEstimator the size estimator
     * @param logic code to run when entering this area
     */
    public VTPhysicalMemory(Object addr, long offset,
		     SizeEstimator sizeEstimator, Runnable logic) throws SecurityException,
	SizeOutOfBoundsException, OffsetOutOfBoundsException, UnsupportedPhysicalMemoryException, MemoryTypeConflictException, MemoryInUseException
    {
        super(sizeEstimator, logic);
        throw new UnsupportedPhysicalMemoryException();
    }

    public String toString() {
        return "(VTPhysicalMemory) " + super.toString();
    }
}
