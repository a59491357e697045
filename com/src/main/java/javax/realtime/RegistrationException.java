/*
 * Unchecked exception type carrying an optional message and cause; each of its four constructors
 * passes its arguments straight to RuntimeException.
 */
package javax.realtime;

public class RegistrationException
		extends RuntimeException {
	private static final long serialVersionUID = 6026162450161854577L;

	public RegistrationException() {
		super();
	}

	public RegistrationException(String message) {
		super(message);
	}

	public RegistrationException(Throwable cause) {
		super(cause);
	}

	public RegistrationException(String message, Throwable cause) {
		super(message, cause);
	}
}
