package javax.realtime;

import java.io.Serializable;

/**
 * {@code ThrowBoundaryError} is an {@code Error} that is thrown
 * when a thrown object tries to escape a scoped
 * memory area without having been caught.
 */
public class ThrowBoundaryError extends Error implements Serializable {

	private static final long serialVersionUID = 4173128930958725163L;

	private Class<?> originalClass;
	
	public ThrowBoundaryError() {
		
	}

	public ThrowBoundaryError(String message) {
		super(message);
	}

	/**
	 * The message is the class name, so a null argument fails here with a NullPointerException.
	 */
	ThrowBoundaryError(Class<?> originalClass) {
		super(originalClass.toString());
		this.originalClass = originalClass;
	}

	Class<?> originalClass() {
		return originalClass;
	}
}
