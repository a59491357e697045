package javax.realtime;

import java.io.Serializable;

/**
 * An exception of this type indicates an attempt to access memory outside
 * a ScopedMemory allocation.
 */
public class OffsetOutOfBoundsException extends RuntimeException implements Serializable {
  // Constructors -------------------------------------------------------------
  /**
   * Use this constructor to instantiate a OffsetOutOfBoundsExcpetion.
   * The detailed message parameter is left null in this version of the constructor.
   */
  public OffsetOutOfBoundsException() {
  }

  /**
   * Use this constructor to instantiate a OffsetOutOfBoundsException.
   * @param s the detailed message
   */
  public OffsetOutOfBoundsException(String s) {
    super(s);
  }

  /**
   * Fixed serial id. Changing it breaks reading instances serialized earlier.
   */
  private static final long serialVersionUID = -5632528651070678196L;
}
