/*
 * Physical memory filter for memory that stays in place: lookups by virtual address defer to find,
 * only an identity mapping is accepted, the memory always reports present and not removable, and
 * every attempt to add or drop handlers or events for insertion or removal throws
 * IllegalArgumentException.
 */
package javax.realtime;

abstract class NotRemovableTypeFilter
implements PhysicalMemoryTypeFilter
{
  /**
   * Protection bits, combinable by OR; getVMAttributes reports PROT_NONE.
   */
  public static final int PROT_READ = 1;
  public static final int PROT_WRITE = 2;
  public static final int PROT_EXEC = 4;
  public static final int PROT_NONE = 0;
  
  /**
   * Mapping flags; MAP_TYPE masks the low four bits holding the sharing kind, e.g. MAP_PRIVATE &
   * MAP_TYPE gives 2.
   */
  public static final int MAP_SHARED = 1;
  public static final int MAP_PRIVATE = 2;
  public static final int MAP_TYPE = 0x000f;
  public static final int MAP_FIXED = 0x0010;
  public static final int MAP_ANONYMOUS = 0x0020;
  
  /**
   * Reusing the physical find fits initialize, which accepts only vbase equal to base.
   */
  public long vFind(long base, long size) {
    return find(base, size);
  }
  
  public void initialize(long base, long size, long vbase) {
    // Mapping base 4096 at vbase 8192 fails here; only base == vbase passes.
    if (base != vbase) {
      throw new InternalError("virtual memory mapping from " + base + " to " + vbase + " not possible");
    }
  }
  

  public boolean isRemovable() {
    return false;
  }
  

  public void onRemoval(long base, long size, AsyncEventHandler handler) {
    throw new IllegalArgumentException("this memory is not removable");
  }
  

  public void onInsertion(long base, long size, AsyncEventHandler handler) {
    throw new IllegalArgumentException("this memory is not removable");
  }
  

  public void onRemoval(long base, long size, AsyncEvent event) {
    throw new IllegalArgumentException("this memory is not removable");
  }
  

  public void onInsertion(long base, long size, AsyncEvent event) {
    throw new IllegalArgumentException("this memory is not removable");
  }
  

  
  public boolean unregisterInsertionEvent(long base, long size, AsyncEvent event) {
    throw new IllegalArgumentException("this memory is not removable");
  }
  

  public boolean unregisterRemovalEvent(long base, long size, AsyncEvent event) {
    throw new IllegalArgumentException("this memory is not removable");
  }
  

  public boolean isPresent(long base, long size) {
    return true;
  }
  
  public int getVMAttributes() {
    return PROT_NONE;
  }
  
  public int getVMFlags() {
    return MAP_PRIVATE;
  }
 
}
