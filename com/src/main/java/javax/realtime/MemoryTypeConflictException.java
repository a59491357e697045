package javax.realtime;

import java.io.Serializable;

/**
 * An exception of this type indicates an attempt to do an illegal reference.
 *
 */
public class MemoryTypeConflictException extends RuntimeException implements Serializable {
  // Constructors -------------------------------------------------------------
  /**
   * Use this constructor to instantiate a MemoryTypeConflictException.
   * The detailed message parameter is left null in this version of the constructor.
   */
  public MemoryTypeConflictException() {
  }

  /**
   * Use this constructor to instantiate a MemoryTypeConflictException.
   */
  public MemoryTypeConflictException(String s) {
    super(s);
  }

  /**
   * Fixed serial id. Changing it breaks deserializing instances written before.
   */
  private static final long serialVersionUID = -2819840485257416220L;

}
