package javax.realtime;

/**
* <code>NoHeapRealtimeThread</code> allows a real-time thread to run while the
* garbage collecter is active.  This feature is accomplished at the cost of
* restting certain restrictions on performing operations that could
* cause heap references to be loaded onto the operand stack.
*/
public class NoHeapRealtimeThread extends RealtimeThread {

  public NoHeapRealtimeThread(SchedulingParameters s, MemoryArea m) throws IllegalArgumentException {
    this(s, (ReleaseParameters)null, m);
  }

  public NoHeapRealtimeThread(SchedulingParameters s, ReleaseParameters r, MemoryArea m) throws IllegalArgumentException {
    this(s, r, null, m, null, null);
  }
  
  /**
   * Static so it can run inside the super(...) call. In strict RTSJ mode only scoped or immortal
   * areas pass. Otherwise any area, including null, is accepted.
   */
  private static MemoryArea test(MemoryArea m) throws IllegalArgumentException  {
    if(MemoryArea.strictRTSJ() &&  !(m instanceof ScopedMemory) && !(m instanceof ImmortalMemory)) {
      throw new IllegalArgumentException("memory area must be Scoped or immortal");
    }
    return m;
  }

  public NoHeapRealtimeThread(
    SchedulingParameters s,
    ReleaseParameters r,
    MemoryParameters m,
    MemoryArea a,
    ProcessingGroupParameters p,
    java.lang.Runnable logic)  throws IllegalArgumentException{
    super(s, r, m, test(a), p, logic);
  }


  /**
   * Start execution of this NoHeapRealtimeThread object.
   * Overrides Thread.start().
   *
   * @throw MemoryAccessError <br>
   * in strict RTSJ mode, if the NoHeapRealtimeThread, its logic, the scheduler, release, memory, processing group, or scheduling parameters are allocated in heap memory.<br>
   */
  public void start() {

	// The checks run only in strict mode and before super.start(), so a failure leaves the thread
	// unstarted.
	if(MemoryArea.strictRTSJ()){
  	  checkNotHeap(this, "NoHeapRelatimeThread object");
    	
	  checkNotHeap(logic, "Thread logic");
	  checkNotHeap(parameters().scheduling_, "Scheduling parameters");
	  checkNotHeap(parameters().release_, "release parameters");
	  checkNotHeap(parameters().memory_, "memory parameters");
	  checkNotHeap(parameters().group_, "processing group parameters");
	  checkNotHeap(parameters().scheduler_, "scheduler");
	}
	
	super.start();
  }
  
  void checkNotHeap(Object o, String message) {
    // Null parts are allowed. Only objects found in the heap area are rejected.
    if (o != null && MemoryArea.getMemoryArea(o) == HeapMemory.instance()) {
      throw new MemoryAccessError(message + " must not be allocated on the heap");
    }
  }
}
