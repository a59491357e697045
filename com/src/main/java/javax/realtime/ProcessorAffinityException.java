package javax.realtime;

/**
 * Thrown when a thread cannot be bound to a set of processors, e.g. because the set names
 * processors the VM cannot use.
 */
public class ProcessorAffinityException extends Exception {

  /**
   * A fixed serial version keeps serialized instances readable as long as the fields stay the
   * same.
   */
  private static final long serialVersionUID = 1L;

  public ProcessorAffinityException() {
    super();
  }

  public ProcessorAffinityException(String description) {
    super(description);
  }
}
