package com.norrerel.jamaica.car.system;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * Scoped per application: the permission name is the application id, and an id of "*" acts as a
 * wildcard in implies.
 */
public class ExecutionManagerPermission extends Permission {

	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 2964921905906428522L;
	
    private static final String START_STRING = "start";
    private static final String PAUSE_STRING = "pause";
    private static final String STOP_STRING = "stop";
    private static final String ALL_STRING = "*";

    private static final int START = 1;
    private static final int PAUSE = 2;
    private static final int STOP = 4;
    private static final int ALL = START | PAUSE |
    	STOP;
	
    private String appId_;
    private int mask_;
    private String actions_;
	
    /**
     * Constructor.
     * 
     * @param appId Application ID.
     * @param actions Actions string.
     */
    public ExecutionManagerPermission(String appId, 
        String actions) {
		
    	super(appId);
    	// appId must not be null, because equals, hashCode and implies all call methods on it.
    	this.appId_ = appId;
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

                // "start", "pause" and "stop" match in any case, but "*" must match exactly.
                // Unknown or space-padded tokens are dropped.
                if (token.equalsIgnoreCase(START_STRING)) {
                    result |= START;
                }
                else if (token.equalsIgnoreCase(PAUSE_STRING)) {
                    result |= PAUSE;
                }
                else if (token.equalsIgnoreCase(STOP_STRING)) {
                    result |= STOP;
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
		
		if(!(obj instanceof ExecutionManagerPermission)) {
			return false;
		}
		ExecutionManagerPermission that = (ExecutionManagerPermission) obj;
		// Both mask and id must match. The "*" id is equal only to another "*" id, even though it
		// implies every id.
		return this.mask_ == that.mask_ &&
			this.appId_.equals(that.appId_);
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
		// Reads mask_, not the parameter; the only caller passes mask_.
		if((mask_ & START) == START) {
			comma = true;
			sb.append(START_STRING);
		}
		if((mask_ & PAUSE) == PAUSE) {
			if(comma) {
				sb.append(",");
			} else {
				comma = true;
			}
			sb.append(PAUSE_STRING);
		}
		if((mask_ & STOP) == STOP) {
			if(comma) {
				sb.append(",");
			} else {
				comma = true;
			}
			sb.append(STOP_STRING);
		}
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.security.Permission#hashCode()
	 */
	@Override
	public int hashCode() {
		// The three action bits fill the low 3 bits freed by the shift. Example: id hash 1 with
		// mask 5 gives 8|5 = 13.
		return appId_.hashCode() << 3 | mask_;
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
		if (!(p instanceof ExecutionManagerPermission))
			return false;
		
	    ExecutionManagerPermission that = (ExecutionManagerPermission) p;
	    // All actions of the other permission must be enabled here and
	    // the application id must match or be the wildcard
	    return ((this.mask_ & that.mask_) == that.mask_) &&
	    	(this.appId_.equals("*") || this.appId_.equals(that.appId_));
	}
}
