package javax.realtime;

/**
 * <p>This class controls the allocation of memory by <code>RealtimeThread</code>s
 * and <code>AsyncEventHandler</code>s.</p>
 * <p>
 * The three pieces of information that are associated
 * with a <code>ScopedMemory</code> can also be associated to a thread.
 * Those are the maximum memory area, maximum immortal memory area and
 * maximum allocation rate.
 * </p>
 */
public class MemoryParameters implements Cloneable {
  
  /**
   * The constant used to indicate there is no limit on a particular value.
   */
  public static final long NO_MAX = -1l;
  /**
   * Defaults to value of NO_MAX indicating no maximum allocation.
   */
  private long maxMemoryArea;
  /**
   * Defaults to the value of NO_MAX indicating no maximum allocation.
   */
  private long maxImmortal;
  /**
   * Defaults to the value of NO_MAX indicating no maximum allocation rate.
   */
  private long allocationRate;
  
  /**
   * Schedulables whose budgets set() pushes to the VM. Only Thread entries get budgets. clone()
   * gives the copy its own empty instance.
   */
  Schedulables schedulables = new Schedulables();

  /**
   * Creates a new <code>MemoryParameters</code> instance with the specified
   * max scoped memory area and max immortal memory area.
   * No maximum alloction rate will be enforced.
   *
   * @param maxMemoryArea the maximum size of the scoped memory areas a thread
   * may enter.
   * @param maxImmortal the maximum size of the immortal memory this thread may
   * allocate.
   */
  public MemoryParameters(long maxMemoryArea, long maxImmortal) throws IllegalArgumentException {
    // Delegates with no rate limit. All validation happens in set(), so this can still throw
    // IllegalArgumentException.
    this(maxMemoryArea, maxImmortal, NO_MAX);
  }
  
  /**
   * Creates a new <code>MemoryParameters</code> instance with the specified
   * max scoped memory area, max immortal memory area and allocation rate.
   *
   * @param maxMemoryArea the maximum size of the scoped memory areas a thread
   * may enter.
   * @param maxImmortal the maximum size of the immortal memory this thread may
   * allocate.
   * @param allocationRate the maximum allocation rate this thread may allocate
   * memory from any of the memory areas.
   */
  public MemoryParameters(long maxMemoryArea, long maxImmortal, long allocationRate) throws IllegalArgumentException {
    // just call set so we don't have to duplicate the error checking code.
    // set will set instance vars
    set(maxMemoryArea, maxImmortal, allocationRate, false);
  }
  
  /**
   * @return the maximum allocation rate or NO_MAX for not specified.
   */
  public long getAllocationRate() {
    return allocationRate;
  }
  
  /**
   * Returns the maximum memory, in bytes, the associated 
   * thread may allocate in Immortal memory.
   * @return the maximum memory, in bytes, the associated 
   * thread may allocate in Immortal memory.
   */
  public long getMaxImmortal() {
    return maxImmortal;
  }
  
  /**
   * Returns the maximum memory, in bytes, the associated 
   * thread may allocate in a ScopedMemory. This includes
   * all allocations within nested scopes.
   * @return the maximum memory, in bytes, the associated 
   * thread may allocate in a ScopedMemory.
   */
  public long getMaxMemoryArea() {
    return maxMemoryArea;
  }
  
  /**
   * Sets the new allocation rates that the associated
   * RealtimeThread may allocate.  If this value is set to MemoryParameters.NO_MAX, 
   * there is no limit to the allocation rate.
   * 
   * @param allocationRate the maximum allocation rate in bytes/sec.
   */
  public void setAllocationRate(long allocationRate) {
    set(maxMemoryArea, maxImmortal, allocationRate, false);
  }
  
  /**
   * Checks if the given memory consumption limita are feasible.
   * @param newLimit limit to be checked
   * @param oldLimit the previous limit value
   */
  boolean checkFeasibility(Thread thread, boolean isImmortal, long newLimit, long oldLimit) {
    // Current allocation in bytes, compared with the new limit, which is in bytes as well.
    long allocated = MemoryArea.getAllocatedMemory(thread, isImmortal);
    // A limit fails only when it changed, is bounded, and current use already exceeds it. An
    // unchanged limit always passes, so a thread already over its old limit does not block edits
    // to the other parameters.
    return !(oldLimit != newLimit && newLimit != NO_MAX && allocated > newLimit);
  }
  /**
   * Sets the parameter values and adds schedulable to feasibility.
   *
   * @param maxMemoryArea the maximum size of the scoped memory areas a thread
   * may enter.
   * @param maxImmortal the maximum size of the immortal memory this thread may
   * allocate.
   * @param allocationRate the maximum allocation rate this thread may allocate
   * memory from any of the memory areas.
   * @param ifFeasible if true then memory budgets are applied only if resulting
   * consumption is feasible.
   *
   * @return true if set value is feasible, false if not feasible.
   */
  boolean set(long maxMemoryArea, long maxImmortal, long allocationRate,
    boolean ifFeasible) {

    // Validate input values.
    if (maxMemoryArea < 0 && maxMemoryArea != NO_MAX) {
      // Validation runs before the lock is taken, so a bad value throws with no field changed.
      // NO_MAX (-1) is the only negative value accepted.
      throw new IllegalArgumentException("maxMemoryArea must either be >= 0 or NO_MAX:" + maxMemoryArea);
    }
    if (maxImmortal < 0 && maxImmortal != NO_MAX) {
      throw new IllegalArgumentException("maxImmortal must either be >= 0 or NO_MAX:" + maxImmortal);
    }
    if (allocationRate < 0 && allocationRate != NO_MAX) {
      throw new IllegalArgumentException("allocationRate must either be >= 0 or NO_MAX:" + allocationRate);
    }

    // Stays true when the list is empty or holds no Thread, so such a call always reports
    // feasible.
    boolean feasible = true;
    synchronized (Schedulables.schedulables_lock) {
        // The old limits let checkFeasibility tell an unchanged limit from a new one.
        long oldMaxMemoryArea = this.maxMemoryArea;
        long oldMaxImmortal = this.maxImmortal;
        long oldAllocationRate = this.allocationRate;
      
      
      // After validation the only negative value left is NO_MAX, so each field ends up as either a
      // size of at least 0 or NO_MAX.
      this.maxMemoryArea = maxMemoryArea < 0 ? NO_MAX : maxMemoryArea;
      this.maxImmortal = maxImmortal < 0 ? NO_MAX : maxImmortal;
      this.allocationRate = allocationRate < 0 ? NO_MAX : allocationRate;
      
      // check that specified limits are compatible with allocated resources.
      
      for (int i = 0; i < schedulables.v.size(); i++) {
        Schedulable s = schedulables.v.elementAt(i);
        // Other schedulables, such as handlers that are not threads, are neither checked nor given
        // budgets.
        if(s instanceof Thread) {
            // ok, we have a thread
            Thread t = (Thread)s;
            // check memory parameter limit feasibility
           if(!(checkFeasibility(t,false, this.maxMemoryArea, oldMaxMemoryArea) &&
            checkFeasibility(t, true, this.maxImmortal, oldMaxImmortal))) {
               feasible = false;
            }
        }
      }
    
      // With ifFeasible false, budgets are pushed even when infeasible. The return value still
      // reports the check result.
      if (feasible || ! ifFeasible) {
        // new limits are feasible, hence use them
        for (int i = 0; i < schedulables.v.size(); i++) {
          Schedulable s = schedulables.v.elementAt(i);
          if(s instanceof Thread) {
            Thread t = (Thread)s;
            // Budgets are built from the arguments, converted to blocks, and are applied to every
            // Thread in the list.
            MemoryArea.setMemoryBudgets(t, 
                MemoryArea.bytes2blocks(maxMemoryArea), 
                MemoryArea.bytes2blocks(maxImmortal), 
                MemoryArea.bytes2blocks(allocationRate), 
                false);
          }
        }
      } else {
        // Refused: the previous values stay in force.
        this.maxMemoryArea = oldMaxMemoryArea;
        this.maxImmortal = oldMaxImmortal;
        this.allocationRate = oldAllocationRate;
      }
    }

    return feasible;
  }
  
  /**
   * This method is used to set the maximum amount of Immortal Memory, in bytes, the 
   * associated thread may allocate only if the current consumption of 
   * the thread is feasible with respect to the other system schedulables. 
   * If the value passed is less than zero, then feasibility is analyzed
   * without any limit on immortal memory.
   * 
   * <br><br><div style=border-width:thin;border:solid>
   * <strong>This method is analogous to setMaxImmortal in class
   * MemoryParameters except that it will set the value only if the result 
   * can be feasibly scheduled.</strong>
   * </dev>
   * 
   * @param maxImmortal the maximum allowable Immortal Memory value that
   * the thread is allowed to allocate.
   * @return true if set value is feasible, false if not feasible. 
   */
  public boolean setMaxImmortalIfFeasible(long maxImmortal) {
    // The scoped limit and rate keep their current values. Only the immortal limit is gated by the
    // check.
    return set(this.maxMemoryArea, maxImmortal, this.allocationRate, true);
  }

  /**
   * This method is used to set the maximum amount of scoped Memory, in bytes, the 
   * associated thread may allocate only if the current consumption of 
   * the thread is feasible with respect to the other system schedulables. 
   * If the value passed is less than zero, then feasibility is analyzed
   * without any limit on scoped memory.
   * 
   * <br><br><div style=border-width:thin;border:solid>
   * <strong>This method is analogous to setMaxMemoryArea in class
   * MemoryParameters except that it will set the value only if the result 
   * can be feasibly scheduled.</strong>
   * </dev>
   *  
   * @param maxMemoryArea the maximum allowable scoped Memory value that
   * the thread is allowed to allocate.
   * @return true if set value is feasible, false if not feasible. 
   */
  public boolean setMaxMemoryAreaIfFeasible(long maxMemoryArea) {
    // Immortal limit and rate keep their current values.
    return set(maxMemoryArea, this.maxImmortal, this.allocationRate, true);
  }  
  
  /**
   * This method is used to set the new allocation rates that the associated
   * RealtimeThread may allocate only if the current consumption of 
   * the thread is feasible with respect to the other system schedulables. If this value is set to NO_MAX, 
   * there is no limit to the allocation rate.
   * 
   * <br><br><div style=border-width:thin;border:solid>
   * <strong>This method is analogous to setAllocationRate in class
   * MemoryParameters except that it will set the value only if the result 
   * can be feasibly scheduled.</strong>
   * </dev>
   *   
   * @param rate the maximum allocation rate in bytes/sec.
   * @return true if set value is feasible, false if not feasible. 
   */
  public boolean setAllocationRateIfFeasible(long rate) {
    // Both memory limits keep their current values. The rate is not part of the feasibility check
    // itself.
    return set(this.maxMemoryArea, this.maxImmortal, rate, true);
  }
  
  /**
   * This method is used to specify the maximum amount of immortal memory, in bytes, the 
   * associated thread may allocate without regard to feasibility. 
   * 
   * <br><br><div style=border-width:thin;border:solid>
   * <strong>This method is analogous to setMaxImmortalIfFeasible in class
   * MemoryParameters except that it does not evaluate feasibility.</strong>
   * </dev>
   * 
   * @param maxImmortal the maximum allowable value a thread is allowed to allocate.
   * @return true if the new value is feasible, false otherwise
   */
  boolean setMaxImmortal(long maxImmortal) {
    // Package-private. Budgets are applied whether or not the check passes.
    return set(this.maxMemoryArea, maxImmortal, this.allocationRate, false);
  }

  /**
   * 
   * This method is used to specify specify the maximum amount of scoped memory, in bytes, the 
   * associated thread may allocate without regard to feasibility. 
   * 
   * <br><br><div style=border-width:thin;border:solid>
   * <strong>This method is analogous to setMaxMemoryAreaIfFeasible in class
   * MemoryParameters except that it does not evaluate feasibility.</strong>
   * </dev>
   * 
   * @param maxMemoryArea the maximum allowable scoped Memory value that
   * the thread is allowed to allocate.
   * @return true if the new value is feasible, false otherwise
   */
  boolean setMaxMemoryArea(long maxMemoryArea) {
    // Same as setMaxImmortal, for the scoped limit.
    return set(maxMemoryArea, this.maxImmortal, this.allocationRate, false);
  }

  
  /**
   * This method is used to clone an instance of the associated object. It creates and returns a new object the
   * same dynamic type as the clone object (it does not invoke any constructors). The internal schedulable table
   * is reset to be empty.
   *
   * @return the clone object
   */
  public Object clone() {
    MemoryParameters result;
    try {
      // Shallow copy: the three long limits are copied by value.
      result = (MemoryParameters) super.clone();
    } catch (CloneNotSupportedException e) {
      // This class implements Cloneable, so this branch cannot be reached. The cause is kept for
      // diagnosis.
      InternalError i = new InternalError("CloneNotSupportedException " +
        "cannot be thrown since this implements Cloneable");
      i.initCause(e);
      throw i;
    }

    // Without a fresh set, the copy would share the original's threads, and its setters would
    // change their budgets.
    result.schedulables = new Schedulables();
    return result;
  }
}
