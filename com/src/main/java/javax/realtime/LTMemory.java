package javax.realtime;

/**
 * Linear-Time Scoped Memory.<p>
 * 
 * The LTMemory class provides a Scoped Memory area whose allocation
 * time is linear in the size of the allocated object. The whole
 * maximum size is taken when the area is created, so an allocation
 * never has to wait for the area to grow.
 */
public class LTMemory extends ScopedMemory {

  /**
   * Constructs an LTMemory instance.
   * 
   * @param initial initial size in bytes
   * @param maximum maximum size in bytes
   */
  public LTMemory(long initial, long maximum)
  {
    // Without logic, entering the area runs nothing of its own. The two longs already choose the
    // (long, long, Runnable) constructor.
    this(initial, maximum, null);
  }

  /**
   * Constructs an LTMemory instance. The sizes are checked by
   * {@link #checkSize}.
   * 
   * @param initial initial size in bytes
   * @param maximum maximum size in bytes
   * @param logic code to run when entering the scoped memory
   * @throws IllegalArgumentException if a size is negative or
   * initial is larger than maximum
   */
  public LTMemory(long initial, long maximum, Runnable logic)
  {
    // checkSize runs as an argument to super, so bad sizes throw before any memory is reserved.
    // Only the maximum reaches the superclass.
    super(checkSize(initial, maximum), logic);
  }

  /**
   * Constructs an LTMemory instance.
   * 
   * @param initial estimator for the initial size
   * @param maximum estimator for the maximum size
   */
  public LTMemory(SizeEstimator initial, SizeEstimator maximum)
  {
    this(initial, maximum, null);
  }

  /**
   * Constructs an LTMemory instance.
   * 
   * @param initial estimator for the initial size
   * @param maximum estimator for the maximum size
   * @param logic code to run when entering the scoped memory
   * @throws IllegalArgumentException if an estimator is null
   */
  public LTMemory(SizeEstimator initial, SizeEstimator maximum,
                  Runnable logic)
  {
    // getEstimate refuses a null estimator before the sizes are compared.
    this(getEstimate(initial), getEstimate(maximum), logic);
  }

  /**
   * Constructs an LTMemory instance with both the initial and
   * maximum sizes set to <code>size</code> bytes.
   * 
   * @param size initial size, equals maximum size
   */
  public LTMemory(long size)
  {
    // The cast selects the (long, Runnable) constructor over (long, long).
    this(size, (Runnable)null);
  }

  /**
   * Constructs an LTMemory instance with both the initial and
   * maximum sizes set to <code>size</code> bytes.
   * 
   * @param size initial size, equals maximum size
   * @param logic code to run when entering the scoped memory
   */
  public LTMemory(long size, Runnable logic)
  {
    // The same value as initial and maximum can fail only for a negative size.
    this(size, size, logic);
  }

  /**
   * Constructs an LTMemory instance with initial and maximum sizes
   * from the given SizeEstimator.
   * 
   * @param estimator defines the initial and maximum size of 
   * this area.
   */
  public LTMemory(SizeEstimator estimator)
  {
    // The one estimator is asked twice, once for each size. Both estimates must agree for the
    // initial > maximum check to pass.
    this(estimator, estimator, null);
  }

  /**
   * Constructs an LTMemory instance with initial and maximum sizes
   * from the given SizeEstimator.
   * 
   * @param estimator defines the initial and maximum size of 
   * this area.
   * @param logic code to run when entering this scoped memory area
   */
  public LTMemory(SizeEstimator estimator, Runnable logic)
  {
    this(estimator, estimator, logic);
  }

  /**
   * Checks a pair of initial and maximum sizes of a scoped memory
   * and returns the number of bytes to reserve for it.
   *
   * @param initial initial size in bytes
   * @param maximum maximum size in bytes
   * @return the size to allocate, which is the maximum: a scope does
   * not grow after it was created, so it must hold the maximum from
   * the start.
   * @throws IllegalArgumentException if a size is negative or initial
   * is larger than maximum
   */
  static long checkSize(long initial, long maximum)
  {
    // Zero is accepted for both sizes.
    if (initial < 0L || maximum < 0L) {
      throw new IllegalArgumentException("negative size of memory area: initial "
                                         + initial + ", maximum " + maximum);
    }
    if (initial > maximum) {
      throw new IllegalArgumentException("initial size " + initial
                                         + " is larger than maximum size " + maximum);
    }
    // The initial size is checked but otherwise dropped. checkSize(100, 4096) returns 4096, and
    // checkSize(0, 0) returns 0.
    return maximum;
  }

  public String toString() {
    return "(LTMemory) " + super.toString();
  }
}
