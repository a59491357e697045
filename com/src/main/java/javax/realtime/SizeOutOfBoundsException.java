package javax.realtime;

import java.io.Serializable;

/**
 *	This exception is thrown when a size limit is exceeded.
 */
public class SizeOutOfBoundsException extends RuntimeException implements Serializable {
	
    /**
     * Fixed so serialized forms stay compatible.
     */
    private static final long serialVersionUID = -7423474712803308705L;
    
    public SizeOutOfBoundsException() {
	    super();
	}
	
    public SizeOutOfBoundsException (String description) {
	super(description);
    }
}
