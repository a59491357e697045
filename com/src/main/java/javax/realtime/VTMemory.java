package javax.realtime;

/**
 * Variable-Time Scoped Memory.<p>
 * 
 * The VTMemory class provides a Scoped Memory area that uses a 
 * variable-time allocation policy.
 */
public class VTMemory extends ScopedMemory {
  
  /**
   * Constructs a VTMemory instance.
   * 
   * @param initial initial size in bytes
   * @param maximum maximum size in bytes
   */
  public VTMemory(long initial, long maximum)
  {
    this(initial, maximum, null);
  }
  
  /**
   * Constructs a VTMemory instance. The sizes are checked by
   * {@code LTMemory.checkSize}.
   * 
   * @param initial initial size in bytes
   * @param maximum maximum size in bytes
   * @param logic code to run when entering the scoped memory
   */
  public VTMemory(long initial, long maximum, Runnable logic)
  {
    // LTMemory.checkSize validates the initial and maximum sizes before the scope is built. This
    // area keeps variable-time allocation.
    super(LTMemory.checkSize(initial, maximum), logic);
  }

  /**
   * Constructs a VTMemory instance.
   * 
   * @param initial estimator for the initial size
   * @param maximum estimator for the maximum size
   */
  public VTMemory(SizeEstimator initial, SizeEstimator maximum)
  {
    this(initial, maximum, null);
  }

  /**
   * Constructs a VTMemory instance.
   * 
   * @param initial estimator for the initial size
   * @param maximum estimator for the maximum size
   * @param logic code to run when entering the scoped memory
   */
  public VTMemory(SizeEstimator initial, SizeEstimator maximum, 
                  Runnable logic)
  {
    // Both estimators are turned into byte counts before the sizes are checked, so the size
    // constructor rules apply to both.
    this(getEstimate(initial), getEstimate(maximum), logic);
  }

  /**
   * Constructs a VTMemory instance with both the initial and
   * maximum sizes set to <code>initialSize</code> bytes.
   * 
   * @param initialSize initial size, equals maximum size 
   */
  public VTMemory (long initialSize) {
    // The cast selects the (long, Runnable) constructor over (long, long), which would also take
    // null.
    this(initialSize, (Runnable)null);
  }

  /**
   * Constructs a VTMemory instance with both the initial and
   * maximum sizes set to <code>initialSize</code> bytes.
   * 
   * @param initialSize initial size, equals
   * maximum size
   * @param logic code to run when entering the scoped memory
   */
  public VTMemory (long initialSize, Runnable logic) {
    // The initial size is also the maximum, so this area never grows past its starting size.
    this(initialSize, initialSize, logic);
  }

  /**
   * Constructs a VTMemory instance with initial and maximum sizes
   * from the given SizeEstimator.
   * 
   * @param estimator defines the initial and maximum size of 
   * this area.
   */
  public VTMemory (SizeEstimator estimator) {
    this(estimator, estimator, null);
  }


  /**
   * Constructs a VTMemory instance with initial and maximum sizes
   * from the given SizeEstimator.
   * 
   * @param estimator defines the initial and maximum size 
   * of this area.
   * @param logic code to run when entering this 
   * scoped memory area
   */

  public VTMemory (SizeEstimator estimator, Runnable logic)
  {
    this(estimator, estimator, logic);
  }

  public String toString() {
    return "(VTMemory) " + super.toString();
  }
}
