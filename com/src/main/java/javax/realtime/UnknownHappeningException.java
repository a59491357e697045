package javax.realtime;

import java.io.Serializable;

/**
 * A {@code RuntimeException} thrown when a specified happening is unknown.
 */
public class UnknownHappeningException extends RuntimeException implements Serializable {
	/**
	 * The serialization identity must stay fixed for serialized forms to stay compatible.
	 */
	private static final long serialVersionUID = -1621522104384351317L;

	public UnknownHappeningException(){
	}
	
	public UnknownHappeningException(String s) {
		super(s);
	}
}
