package com.norrerel.jamaica.car.system;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * Name is fixed to "ExecutionExtended"; there is only one action, so "*" and "getCurrentAppHandle"
 * give the same mask.
 */
public class ExecutionManagerExtendedPermission extends Permission {

	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = -946979473969913059L;

	
    private static final String GET_CURRENT_APP_HANDLE_STRING = 
    	"getCurrentAppHandle";
    
    private static final String ALL_STRING = "*";

    private static final int GET_CURRENT_APP_HANDLE = 1;
    /**
     * ALL must be widened if more action bits are added, or "*" will not grant them.
     */
    private static final int ALL = GET_CURRENT_APP_HANDLE;
    
    private int mask_;
    private String actions_;
    
    /**
     * Constructor.
     * 
     * @param actions Actions string.
     */
    public ExecutionManagerExtendedPermission(
        String actions) {
		
    	super("ExecutionExtended");
        mask_ = getMask(actions);
        actions_ = null;
    }

    /*
     * Map string to action mask.
     */
    private int getMask(String actions) {

        int result = 0;
        
        if (actions != null) {
            // Use StringTokenizer to parse the action strings.
            StringTokenizer parser = new StringTokenizer(actions, ",");
            String token;

            while (parser.hasMoreTokens()) {
                token = parser.nextToken();

                // Matching is case-insensitive for the name but exact for "*".
                if (token.equalsIgnoreCase(GET_CURRENT_APP_HANDLE_STRING)) {
                    result |= GET_CURRENT_APP_HANDLE;
                }
                else if (token.equals(ALL_STRING)) {
                    result |= ALL;
                }
            }
        }
        return result;
    }
    
	/*
	 * (non-Javadoc)
	 * @see java.security.Permission#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if(!(obj instanceof ExecutionManagerExtendedPermission)) {
			return false;
		}
		ExecutionManagerExtendedPermission that = 
			(ExecutionManagerExtendedPermission) obj;
		// Equality depends only on the mask, since the name is constant.
		return this.mask_ == that.mask_;
	}
    
	/**
	 * Get the actions allowed by this permission object.
	 */
	@Override
	public String getActions() {
		if (actions_ == null) {
			// Built lazily on the first call
			actions_ = getActions(mask_);
		}
		return actions_;
	}
	
	/*
	 * Returns the enabled actions masked as a significant
	 * string.
	 */
	private String getActions(int mask) {
		StringBuilder sb = new StringBuilder();
		// Reads the field mask_ rather than the parameter; the single call passes mask_, so the
		// result is the same.
		if((mask_ & GET_CURRENT_APP_HANDLE) == GET_CURRENT_APP_HANDLE) {
			sb.append(GET_CURRENT_APP_HANDLE_STRING);
		}
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.security.Permission#hashCode()
	 */
	@Override
	public int hashCode() {
		// With a mask of 0 or 1, the hash is 0 or 17.
		return 17 * mask_;
	}

	/**
	 * Implies another permission.
	 * 
	 * @param p Permission.
	 * 
	 * @return <code>true</code> if the specified permission is implied
	 * by this object, <code>false</code> otherwise.
	 */
	@Override
	public boolean implies(Permission p) {
		if (!(p instanceof ExecutionManagerExtendedPermission))
			return false;
		
	    ExecutionManagerExtendedPermission that = 
	    	(ExecutionManagerExtendedPermission) p;
	    // All actions of the other permission must be enabled here
	    return (this.mask_ & that.mask_) == that.mask_;
	}
	
	/**
	 * The toString() method returns a string containing
	 * the full class name of the Permission and a list of
	 * all enabled actions.
	 */
	public String toString() {
		String actions = this.getActions();
		return "(\"" + this.getClass().getName() + "\" " +
			"\"" + actions + "\")";
	}
}
