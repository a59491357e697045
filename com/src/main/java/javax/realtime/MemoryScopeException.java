package javax.realtime;

import java.io.Serializable;

/**
 * An exception of this type indicates an illegal role in the
 * Scoped Memory facility.
 * The constructor takes an argument that is a string to use as the specific diagnostic message.
 */
public class MemoryScopeException extends RuntimeException implements Serializable {
  // Constructors -------------------------------------------------------------
  /**
   * Use this constructor to instantiate a MemoryScopeException.
   * The detailed message parameter is left null in this version of the constructor.
   */
  public MemoryScopeException() {
  }

  /**
   * Use this constructor to instantiate a MemoryScopeException.
   * @param s the detailed message
   */
  public MemoryScopeException(String s) {
    super(s);
  }

  /**
   * Fixed so the serialized form stays readable. Changing it makes instances serialized earlier
   * fail to deserialize.
   */
  private static final long serialVersionUID = 8034206900936220447L;
}
