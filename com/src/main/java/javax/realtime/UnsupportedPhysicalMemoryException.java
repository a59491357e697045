package javax.realtime;

import java.io.Serializable;

/**
 * Thrown when physical memory is not supported, e.g. by
 * {@link VTPhysicalMemory}.
 */
public class UnsupportedPhysicalMemoryException extends RuntimeException implements Serializable {

	/**
	 * Keeping this value unchanged keeps serialized instances readable.
	 */
	private static final long serialVersionUID = 6894664965251749334L;

	/**
	 * Creates a new {@code UnsupportedPhysicalMemoryException}.
	 */
	public UnsupportedPhysicalMemoryException() {
	}

	/**
	 * Creates a new {@code UnsupportedPhysicalMemoryException} with the specified detail message.
	 * 
	 * @param msg
	 *            a descriptive message
	 */
	public UnsupportedPhysicalMemoryException( String msg ) {
		// The message is passed to RuntimeException and is shown in the stack trace.
		super(msg);
	}
}
