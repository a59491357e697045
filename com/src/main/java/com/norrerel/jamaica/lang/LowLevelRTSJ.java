package com.norrerel.jamaica.lang;

import java.lang.reflect.Method;

import javax.realtime.AsynchronouslyInterruptedException;
import javax.realtime.Clock;
import javax.realtime.MemoryArea;
import javax.realtime.RealtimeThread;
import javax.realtime.ScopedMemory;

/**
 * This class contains methods that are only needed in the implementation
 * that are not defined in the RTSJ standard. 
 */
public class LowLevelRTSJ {
  
  /**
   * Returns the allocation context.
   *
   * @return The allocation context
   */
  public static native MemoryArea getMemoryArea(); 
  
  /** 
   * Set the implementation of NoHeapRealTime thread property. 
   *
   * @return the prvious value
   */
  public static native boolean setIsNoHeapThread(boolean newValue);
  
  /** 
   * Set the allocation handler method for the given thread.
   */
  static native void setAllocationHandler0(Thread t, Method m);

  /**
   * Returns the estimated memory footprint of an object.
   *
   * @param o Object which memory size should be calculated
   * @return size in bytes
   */
  static native long getObjectSize(Object o);

  /**
   * Trigger a partial GC cycle
   *
   * @param percent border for partial
   * @return true if garbage has been collected
   */
  static native boolean partialGC(double percent);
  
  /**
   * Waits on the given object until it is notified or the timeout
   * given by <code>ms</code> and <code>ns</code> has passed.
   * <p>The timeout is either an absolute time in the timebase of the
   * specified clock if <code>relative</code> is false, or a duration
   * relative to the time of invocation.
   *
   * @param o        the object to wait on
   * @param clock    timebase on which the timeout is specified
   * @param ms       milliseconds of the timeout
   * @param ns       nanoseconds of the timeout, 0..999999
   * @param relative whether the timeout is relative
   *
   * @return false if the thread was notified before the timeout
   */
  public static boolean wait(Object o, Clock clock,
                             long ms, int ns, boolean relative) 
  throws InterruptedException {
    // The nanoseconds never carry into the milliseconds: 1.5 ms is given as ms = 1, ns = 500000.
    if (ms < 0 || ns < 0 || ns > 999999) {
      throw new IllegalArgumentException
        ("timeout not in range (ms>=0,999999>=ns>=0)");
    }
    return wait0(o,clock,ms,ns,relative);
  }

  private static native boolean wait0(Object o, Clock clock,
                             long ms, int ns, boolean relative) 
  throws InterruptedException;
  // ask the current RealtimeWaiter (thread,ah combination)
  // and throw an AsychronouslyInterruptedException if and only if
  // there is an aie pending
  public static native void throwPendingAsynchronouslyInterruptedException() 
  throws AsynchronouslyInterruptedException;  
  
  /**
   * Checks whether a reference to <code>obj</code> may be stored in the
   * current memory area.
   *
   * @return  true if the said conditions are met.
   */
  public static boolean isAssignable(Object obj) {
    // Checks against the allocation context of the calling thread.
    return isAssignableHelper(obj, 
                              RealtimeThread.getCurrentMemoryArea());
  }
  
  
  private static boolean isAssignableHelper(Object obj,MemoryArea current) {
    MemoryArea objectArea = MemoryArea.getMemoryArea(obj);
    // Storable if the object is in the current area, in an area that is not scoped, or in a scope
    // that is an ancestor of the current scoped area. An object in scoped memory is never storable
    // from an area that is not scoped.
    return current == objectArea ||
    !(objectArea instanceof ScopedMemory) ||
    current instanceof ScopedMemory &&
    isAncestor((ScopedMemory)objectArea,(ScopedMemory)current);
  }
  
  
  private static boolean isAncestor(ScopedMemory anc,ScopedMemory desc) {
    // Walks up the parents of the current scope until it meets anc or the chain ends in null.
    while (desc != null && desc != anc) {
      desc = (ScopedMemory) desc.getParent();
    }
    return desc == anc;
  }

}
