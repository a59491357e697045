package com.norrerel.jamaica.car.system;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * Covers registering and unregistering execution listeners under the fixed name
 * "ExecutionEventListener".
 */
public class ExecutionManagerListenerPermission extends Permission {

	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = -5034651034749794901L;
	
	private static final String REGISTER_STRING = "registerListener";
    private static final String UNREGISTER_STRING = "unregisterListener";
    private static final String ALL_STRING = "*";

    private static final int REGISTER = 1;
    private static final int UNREGISTER = 2;
    /**
     * "*" expands to both bits (3); new actions must be OR-ed in here too.
     */
    private static final int ALL = REGISTER | UNREGISTER;
    
    private int mask_;
    private String actions_;
    
    /**
     * Constructor.
     * 
     * @param actions Actions string.
     */
    public ExecutionManagerListenerPermission(
        String actions) {
		
    	super("ExecutionEventListener");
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

                // Names match case-insensitively, while "*" must match exactly.
                if (token.equalsIgnoreCase(REGISTER_STRING)) {
                    result |= REGISTER;
                }
                else if (token.equalsIgnoreCase(UNREGISTER_STRING)) {
                    result |= UNREGISTER;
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
		
		if(!(obj instanceof ExecutionManagerListenerPermission)) {
			return false;
		}
		ExecutionManagerListenerPermission that = 
			(ExecutionManagerListenerPermission) obj;
		// Permissions compare by mask alone, so "*" equals "registerListener,unregisterListener".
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
		boolean comma = false;
		// Reads mask_ rather than the parameter; the caller always passes mask_.
		if((mask_ & REGISTER) == REGISTER) {
			comma = true;
			sb.append(REGISTER_STRING);
		}
		if((mask_ & UNREGISTER) == UNREGISTER) {
			if(comma) {
				sb.append(",");
			} else {
				comma = true;
			}
			sb.append(UNREGISTER_STRING);
		}
		// Register is always listed before unregister, and no bits set gives "".
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.security.Permission#hashCode()
	 */
	@Override
	public int hashCode() {
		// Masks run from 0 to 3, so the products differ, wrapping in int arithmetic is harmless.
		return 1500450271 * mask_;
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
		if (!(p instanceof ExecutionManagerListenerPermission))
			return false;
		
	    ExecutionManagerListenerPermission that = 
	    	(ExecutionManagerListenerPermission) p;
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
