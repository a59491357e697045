package javax.realtime;

import java.io.Serializable;

/**
 * Thrown when a memory area is used as allocation context although it is not on the scope
 * stack of the current thread, e.g. by {@link ScopedMemory#executeInArea(Runnable)}.
 */
public class InaccessibleAreaException extends RuntimeException implements Serializable {

	/**
	 * Fixed so serialized forms stay compatible.
	 */
	private static final long serialVersionUID = -2641724341432187605L;

	/**
	 * Unchecked, so newInstance and newArray may pass it on from executeInArea without a catch.
	 */
	public InaccessibleAreaException() {
		super();
	}

	public InaccessibleAreaException(String description) {
		// The description becomes the detail message that getMessage() returns; null leaves no
		// message.
		super(description);
	}
}
