package javax.realtime;

import java.io.Serializable;

/**
 * Thrown on an attempt to store a reference to an object where it could outlive that object's
 * memory area, e.g. a portal from an inner scope or from an area that is not on the caller's
 * scope stack.
 */
public class IllegalAssignmentError extends java.lang.Error implements Serializable {
	/**
	 * Fixed, so that serialized instances stay readable while the fields of this class do not
	 * change.
	 */
	private static final long serialVersionUID=6093661946637734163L;

    /**
     * An Error, like {@link MemoryAccessError}, because any store may raise it and no caller is
     * expected to recover.
     */
    public IllegalAssignmentError() {
	super();
    }

    public IllegalAssignmentError(String description) {
	super(description);
    }
}
