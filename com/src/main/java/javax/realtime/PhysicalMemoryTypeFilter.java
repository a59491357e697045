package javax.realtime;

/**
 * A filter for one type of physical memory: it knows where memory of its type lies, how it is
 * mapped, and whether it can be removed and inserted while the program runs.
 */
public interface PhysicalMemoryTypeFilter {

  /**
   * Searches for physical memory of this type.
   *
   * @param base the physical address at which the search starts
   * @param size the size of the memory needed in bytes
   * @return the physical address of a range of the given size, or -1 if there is none
   */
  long find(long base, long size);

  /**
   * Searches for virtual memory that maps physical memory of this type.
   *
   * @param base the virtual address at which the search starts
   * @param size the size of the memory needed in bytes
   * @return the virtual address of a range of the given size, or -1 if there is none
   */
  long vFind(long base, long size);

  /**
   * Prepares a range of memory of this type for use, mapping the physical range at base to
   * the virtual address vBase.
   *
   * @param base the physical start of the range
   * @param size the size of the range in bytes
   * @param vBase the virtual start of the range
   */
  void initialize(long base, long size, long vBase);

  /**
   * Whether all of the given range is present.
   */
  boolean isPresent(long base, long size);

  /**
   * Whether memory of this type can be removed while the program runs.
   */
  boolean isRemovable();

  /**
   * Registers handler to be released when memory in the given range is inserted.
   */
  void onInsertion(long base, long size, AsyncEventHandler handler);

  /**
   * Registers handler to be released when memory in the given range is removed.
   */
  void onRemoval(long base, long size, AsyncEventHandler handler);

  /**
   * Registers event to be fired when memory in the given range is inserted.
   */
  void onInsertion(long base, long size, AsyncEvent event);

  /**
   * Registers event to be fired when memory in the given range is removed.
   */
  void onRemoval(long base, long size, AsyncEvent event);

  /**
   * Removes an event registered by onInsertion.
   *
   * @return true if the event was registered for the range
   */
  boolean unregisterInsertionEvent(long base, long size, AsyncEvent event);

  /**
   * Removes an event registered by onRemoval.
   *
   * @return true if the event was registered for the range
   */
  boolean unregisterRemovalEvent(long base, long size, AsyncEvent event);

  /**
   * The access rights (PROT_ values) with which memory of this type is mapped.
   */
  int getVMAttributes();

  /**
   * The mapping flags (MAP_ values) with which memory of this type is mapped.
   */
  int getVMFlags();
}
