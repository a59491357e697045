package com.norrerel.jamaica.lang;

import com.norrerel.jamaica.NYIException;

import javax.realtime.Affinity;
import javax.realtime.AsyncEventHandler;
import javax.realtime.ProcessorAffinityException;

/**
 * Start a thread with high priority that performs immediate reservation
 * of minimum guaranteed allocation space.
 */
public class MemoryReservationThread extends Thread {
  
  /** System property name that holds the priority for the thread */
  private final static String PRIORITY_PROPERTY = 
    "jamaica.reservation_thread_priority"; 
  
  /** System property name that holds the affinity list of processors
   * for the thread. See {@link AffinityParser#asAffinities(String)}
   * for format */
  private final static String AFFINITY_PROPERTY = 
    "jamaica.reservation_thread_affinity"; 
  
  /** priority of thread */
  private final static int _priority_;
  
  /** adjust by this amount within priority */
  private final static int _priorityMicroAdjustment_;

  /** false iff uniprocessor; if false we avoid dealing with affinities */
  private static boolean _parallel_ = 
    Integer.getInteger("jamaica.num_cpus" ,1 ).intValue() > 1;

  /** The affinity we would like. null means the default for this platform */
  private final static String _affinity_ = _parallel_ ?
		  System.getProperty(AFFINITY_PROPERTY, null) : null;
  
  static {
	  // try to get priority + possible fraction
	  int[] priorityWithMicroAdjustment;
	  // The property defaults to "0", so with no property set the parsed priority is 0 and no
	  // reservation thread starts.
	  try {
		  priorityWithMicroAdjustment = 
			  Scheduler.parsePriorityWithMicroAdjustment(System.getProperty(PRIORITY_PROPERTY, "0"));
	  } catch (NumberFormatException e) {
		  // A malformed property value yields {0, 0}. This is priority 0 with no adjustment, which
		  // also disables the threads.
		  priorityWithMicroAdjustment = new int[2];
	  }
	  // Indices 0 and 1 are read, so the parsed array must have at least two entries.
	  _priority_ = priorityWithMicroAdjustment[0];
	  _priorityMicroAdjustment_ = priorityWithMicroAdjustment[1];
  }
  
  static {
    // This static block reads _priority_, so it must stay below the block that assigns it. Threads
    // are started only when both the priority and the reserved percentage are positive.
    if (_priority_ > 0 && reservedMemoryPercentage()> 0) {
      // we can start
      registerPriority(_priority_);
      try {    	  
    	  
    	// _affinity_ is always null on a uniprocessor (jamaica.num_cpus ≤ 1, defaulting to 1). In
    	// that case, as with "default", exactly one thread is created with the default Java thread
    	// affinity.
    	if (_affinity_ == null || "default".equals(_affinity_)) {
    		new MemoryReservationThread(0, Affinity.getJavaThreadDefaultAffinity());
    	} else {
    		// The rank only numbers the thread names: MemReservation0, MemReservation1, and so on.
    		int i=0;
    		for (Affinity affinity : AffinityParser.asAffinities(_affinity_)) {
    			// we don't need to remember the threads
    			new MemoryReservationThread(i++, affinity); // does setDaemon(),start(),setPriority(_priority_)
    		}
    	}
      } catch (ProcessorAffinityException e) {
        // An Error thrown from a static initializer propagates unwrapped and leaves this class
        // uninitialized. Later uses of the class then fail.
        throw new InternalError("Could not create memory reservation thread(s): "+e);
      } 
    }
    // Have to trigger initialization down in the VM
    minReservedMemory(false);
    // Together with minReservedMemory(false) above, this runs whether or not any thread was
    // started, so the VM side is initialized in either case.
    reservedMemory();
  } // static
  
  /**
   * Return the number of percent that are registered to be reserved.
   * @return percent or zero
   */
  public native static int reservedMemoryPercentage();
  
  /**
   * get memory reservation threads current reserve or zero if none 
   * @return number of bytes
   */
  public native static int reservedMemory();
  
  /**
   * get memory reservation threads minimum reserve or zero if none 
   * @param resetStats shall be reset after counting
   * @return number of bytes
   */
  public native static int minReservedMemory(boolean resetStats);
  
  /**
   * perform actual reservation in VM
   * @param initialRegistration whether it's the first time or not
   */
  native private static void performReservation(boolean initialRegistration);
  
  /**
   * Register the priority of the memory reservation threads with the VM.
   * 
   * @param priority the raw priority
   */
  native private static void registerPriority(int priority);
  
  // Triggers class initialization.
  public static void init() {}
  
  /**
   * Create a memory reservation thread with the given debug rank 
   * @param rank (used only as debug nummer)
   * @param affinity the affinity to run it with, or null
   */
  private MemoryReservationThread(int rank, Affinity affinity)  
  throws ProcessorAffinityException {
    		// Joins the creating thread's group. With a null Runnable, start() runs this class's
    		// run().
    		super(currentThread().getThreadGroup(), null, "MemReservation"+rank); 
			// The priority is set before start so the thread never runs at a lower priority.
			setPriority(_priority_);
			// Daemon, so these threads do not keep the VM alive.
			setDaemon(true);
			if (affinity != null) {
				// Applied only for a non-null affinity, and before start, so the thread begins on
				// the intended processors.
				Affinity.set(affinity, this);
			}
			// Started as the last step of the constructor, after priority, daemon flag and
			// affinity are set. The caller does not need to keep a reference.
			start();
  }
  
  /**
   * Run the initial reservation with strict priority.
   */
	public void run() {
    // Strict priority and the micro adjustment are applied to this thread before the initial
    // reservation runs.
    Scheduler.useStrictPriority(true);
    Scheduler.microAdjustPriority(_priorityMicroAdjustment_);

		// The initial reservation runs once per thread, and the thread then ends.
		performReservation(true);
	}

  /**
   * Always throws NYIException; no handler is registered.
   */
  public static void addAlarmHandler(AsyncEventHandler aeh) {
    throw new NYIException();
  }

  // Java wrapper performing a non-initial reservation.
  public static void performReservation() {
    // Passes false, so this is never treated as the initial registration.
    performReservation(false);
  }
}
