package com.norrerel.jamaica.lang;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.HashSet;

import javax.realtime.SizeEstimator;

/**
 * Charges every allocation of one thread against a budget in bytes and returns the size when the
 * object is reclaimed; budgetEmpty decides what happens when the budget is exceeded.
 */
public abstract class MemoryBudget extends AllocationHandler {

  private SizeEstimator estimator = new SizeEstimator();

  /**
   * One collector thread is shared by all budgets; as a daemon it does not keep the VM running.
   */
  private static Thread gcThread_ = new Thread() {
    public void run() {
      while (true) {
        synchronized (this) {
          // Sleeps until a request raises requiredGcCount_ above gcCount_; both are read under the
          // thread's own lock.
          if (requiredGcCount_ == gcCount_) {
            Wait.wait(this);
          }
        }
        // Collection runs outside the lock, so requests can be posted while a cycle is running.
        Runtime.getRuntime().gc();
        Runtime.getRuntime().runFinalization();
        synchronized (this) {
          // One count per finished cycle; notifyAll wakes handlers waiting for it.
          gcCount_++;
          this.notifyAll();
        }
      }
    }

    public Thread startDaemon() {
      // Daemon status must be set before start, or setDaemon throws IllegalThreadStateException.
      this.setDaemon(true);
      this.start();
      return this;
    }
  }.startDaemon();

  /**
   * The thread for which the memory budget is set
   */
  private Thread thread_;

  /**
   * The memory budget for the thread
   */
  private long budget_;

  /**
   * The memory budget already in use
   */
  private long usedBudget_;

  /**
   * It is allowed to allocate memory
   */
  private boolean allocationPermitted_ = true;

  /**
   * A counter that tracks the number of garbage collection cycles already
   * taken.
   */
  private static long gcCount_ = 0;

  /**
   * A counter that tracks the minimum number of garbage collection cycles to 
   * be taken.
   */
  private static long requiredGcCount_ = 0;

  private class ReclaimingReference extends PhantomReference {
    long size_;

    ReclaimingReference (Object referent, long size) {
      super(referent, queue);
      size_ = size;
      synchronized (refs) {
        // Holding the reference in refs keeps it reachable; a reference that is itself collected
        // is never enqueued, and its size would stay charged.
        refs.add(this);
      }
    }

    void recycle() {
      // Any thread polls the shared queue, so the budget changes under its lock.
      synchronized (MemoryBudget.this) {
        usedBudget_ -= size_;
      }
      // Zeroed after uncharging, so a repeated recycle subtracts nothing.
      size_ = 0;
      synchronized (refs) {
        refs.remove(this);
      }
    }
  }

  /**
   * The queue receiving the references of reclaimed objects.
   */
  private static ReferenceQueue queue = new ReferenceQueue();

  /**
   * A collection of all references to keep track of not yet enqueued
   * references and to avoid that the references are garbage collected.
   */
  private static HashSet refs = new HashSet();

  /**
   * Contructor, pass thread and maximum to use
   *
   * @param t  the thread for which the memory budget must be defined
   * @param n The size of the memory budget in bytes
   */
  public MemoryBudget(Thread t, long n) {
    if (t == null) {
      throw new IllegalArgumentException("t is null");
    }

    // A budget of 0 is allowed; every allocation then exceeds it.
    if (n < 0) {
      throw new IllegalArgumentException("budget==" + n);
    }

    thread_ = t;
    budget_ = n;
    usedBudget_ = 0;

    // Installed last, once the fields are set, since the VM calls handle from then on; a handler
    // installed for t before is replaced.
    setAllocationHandler(t, this);
  }

  /**
   * Returns the size of the memory budget
   */
  public long budget() {
    return budget_;
  }

  /**
   * Returns the size of the memory budget used already
   */
  public long usedBudget() {
    return usedBudget_;
  }

  /**
   * Return the thread
   */
  public Thread thread() {
    return thread_;
  }

  public boolean allocationPermitted() {
    return allocationPermitted_;
  }
  
  /**
   * Intercepting handle method.
   * This class implements the memory budget feature.
   * 
   * @param obj the allocated object
   * @return null if the object can't be allocated (budget empty, allocationPermitted false)
   */
  public final Object handle(Object obj) {
    Object ret;
    if (allocationPermitted_) {
      long budget = budget_;
      long size = this.getObjectSize(obj);
      synchronized (this) {
        // The new object is charged first, so the check below includes its own size.
        usedBudget_ += size;
      }
      // At most three further cycles per allocation: with gcCount_ at 10, collection is retried
      // until the count reaches 13.
      long requiredGcCount = gcCount_ + 3;
      while (usedBudget_ > budget && gcCount_ < requiredGcCount) {
        // Request another GC cycle from the GC thread.
        synchronized (gcThread_) {
          if (gcCount_ < requiredGcCount) {
            // Asks for one cycle beyond those already finished.
            requiredGcCount_ = gcCount_ + 1;
          }
          gcThread_.notifyAll();
        }
        // Query all references and update the usedBudget_ accordingly.
        ReclaimingReference rr = (ReclaimingReference)queue.poll();
        while (rr != null) {
          rr.recycle();
          rr = (ReclaimingReference)queue.poll();
        }
        if (usedBudget_ > budget) {
          // The budget is still exceeded.
          // Wait for the next GC cycle to finish.
          synchronized (gcThread_) {
            if (gcCount_ < requiredGcCount_) {
              Wait.wait(gcThread_);
            }
          }
        }
      }
      // budgetEmpty may call allowAllocation or forbidAllocation; the flag it leaves decides the
      // outcome below.
      if (usedBudget_ > budget) {
        // Now give up...
        budgetEmpty();
      }
      if (allocationPermitted_) {
        // Track the object so its size is returned to the budget once it
        // has been reclaimed.
        new ReclaimingReference(obj, size);
        ret = obj;
      } else {
        // The budget empty method allows rescueing; a refused object is not charged.
        synchronized (this) {
          usedBudget_ -= size;
        }
        ret = null;
      }
    } else {
      // not allowed to allocate
      ret = null;
    }
    return ret;
  }
  
  /**
   * This method must be called by budgetEmpty if further allocation
   * must be avoided.
   */
  public void forbidAllocation() {
    allocationPermitted_ = false;
  }
  
  /**
   * this method must be called by budgetEmpty to allow further allocation
   * (for example after increase the budget size).
   */
  public void allowAllocation() {
    allocationPermitted_ = true;
  }
  
  /**
   * Called in the allocating thread, from within handle, when the budget is still exceeded;
   * allocation is refused only if it calls forbidAllocation.
   */
  public abstract void budgetEmpty();

  /**
   * Destroys this budget object by removing it as allocation handler of
   * the associated thread.
   */
  public void destroy() {
    // Has no effect if another handler has replaced this one for the thread.
    removeAllocationHandler(thread(), this);
  }
}
