package com.norrerel.jamaica.car.system;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * A single permission named "CAR" whose actions are a bit mask over the three manager getters.
 */
public class CARPermission extends Permission {

	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 149198250829495911L;
	
    private static final String EXECUTION_STRING = 
    	"getExecutionManager";
    private static final String INSTALLATION_STRING = 
    	"getInstallationManager";
    private static final String LOGGER_STRING = 
    	"getLoggerManager";
    private static final String ALL_STRING = "*";

    /**
     * Each action takes its own bit, so a new action needs the next free power of two and must be
     * added to ALL.
     */
    private static final int EXECUTION = 1;
    private static final int INSTALLATION = 2;
    private static final int LOGGER = 4;
    private static final int ALL = EXECUTION | INSTALLATION |
    	LOGGER;
    
    private int mask_;
    private String actions_;
    
    /**
	 * Constructor. Allows permission for system events to be set. 
	 * Supported actions are:
	 * <ul>
	 * <li> getExecutionManager
	 * <li> getInstallationManager
	 * <li> getLoggerManager
	 * </ul>
	 * <p>
	 * The '*' wildcard character indicates all permissions.
     * <p>
     * A null <code>actions</code> parameter indicates no
     * permissions.
	 * 
     * @param actions Actions string.
     */
    public CARPermission(String actions) {
    	super("CAR");
    	// The mask is fixed at construction; actions_ is only a cache built from it later.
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

                // Action names match case-insensitively, "*" must match exactly, and unknown
                // tokens are silently ignored.
                if (token.equalsIgnoreCase(EXECUTION_STRING)) {
                    result |= EXECUTION;
                }
                else if (token.equalsIgnoreCase(INSTALLATION_STRING)) {
                    result |= INSTALLATION;
                }
                else if (token.equalsIgnoreCase(LOGGER_STRING)) {
                    result |= LOGGER;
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
		
		if(!(obj instanceof CARPermission)) {
			return false;
		}
		CARPermission that = (CARPermission) obj;
		// Only the mask is compared; "*" and the full list of all three names are equal.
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
		// This reads the field mask_, not the parameter; both hold the same value at every call
		// site.
		if((mask_ & EXECUTION) == EXECUTION) {
			comma = true;
			sb.append(EXECUTION_STRING);
		}
		if((mask_ & INSTALLATION) == INSTALLATION) {
			if(comma) {
				sb.append(",");
			} else {
				comma = true;
			}
			sb.append(INSTALLATION_STRING);
		}
		if((mask_ & LOGGER) == LOGGER) {
			if(comma) {
				sb.append(",");
			} else {
				comma = true;
			}
			sb.append(LOGGER_STRING);
		}
		// Output always follows the fixed order execution, installation, logger, with no wildcard.
		// A zero mask gives "".
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.security.Permission#hashCode()
	 */
	@Override
	public int hashCode() {
		// Masks only go from 0 to 7, so hash codes stay distinct multiples of 173.
		return 173 * mask_;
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
		if (!(p instanceof CARPermission))
			return false;
		
	    CARPermission that = (CARPermission) p;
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
