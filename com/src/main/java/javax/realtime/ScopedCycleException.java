package javax.realtime;

import java.io.Serializable;

/**
 * Thrown when entering a scoped memory area would break the single-parent rule: the area is
 * already in use with another parent than the innermost scope of the entering thread, so the
 * scope stack would no longer form a tree.
 */
public class ScopedCycleException extends RuntimeException implements Serializable {

	/**
	 * Fixed so serialized forms stay compatible.
	 */
	private static final long serialVersionUID = 3454536718622916249L;

	/**
	 * Unchecked, so {@link ScopedMemory#enter()} may list it while it overrides
	 * {@link MemoryArea#enter()}, which declares nothing.
	 */
	public ScopedCycleException() {
		super();
	}

	public ScopedCycleException(String description) {
		// The description becomes the message that getMessage returns.
		super(description);
	}
}
