package com.norrerel.jamaica.car.system;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * Covers listener add and remove and walkApps under the fixed name "InstallationExtended", with no
 * application scope.
 */
public class InstallationManagerExtendedPermission extends Permission {

	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 1005067544472114364L;

	
    private static final String ADD_STRING = 
    	"addListener";
    private static final String REMOVE_STRING = 
    	"removeListener";
    private static final String WALK_STRING =
    	"walkApps";
    private static final String ALL_STRING = "*";

    private static final int ADD = 1;
    private static final int REMOVE = 2;
    private static final int WALK = 4;
    /**
     * "*" expands to 7; any new action bit must also be added here.
     */
    private static final int ALL = ADD | REMOVE | WALK;
    
    private int mask_;
    private String actions_;
    
    /**
     * Constructor.
     * 
     * @param actions Actions string.
     */
    public InstallationManagerExtendedPermission(String actions) {
		
    	super("InstallationExtended");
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

                // Names compare case-insensitively; "*" must be exact.
                if (token.equalsIgnoreCase(ADD_STRING)) {
                    result |= ADD;
                }
                else if (token.equalsIgnoreCase(REMOVE_STRING)) {
                    result |= REMOVE;
                }
                else if (token.equalsIgnoreCase(WALK_STRING)) {
                    result |= WALK;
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
		
		if(!(obj instanceof InstallationManagerExtendedPermission)) {
			return false;
		}
		InstallationManagerExtendedPermission that = 
			(InstallationManagerExtendedPermission) obj;
		// Equal masks mean equal permissions, whatever wording the action string used.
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
		// The field mask_ is tested, not the parameter; the only caller passes mask_, so they
		// agree.
		if((mask_ & ADD) == ADD) {
			comma = true;
			sb.append(ADD_STRING);
		}
		if((mask_ & REMOVE) == REMOVE) {
			if(comma) {
				sb.append(",");
			} else {
				comma = true;
			}
			sb.append(REMOVE_STRING);
		}
		if((mask_ & WALK) == WALK) {
			if(comma) {
				sb.append(",");
			} else {
				comma = true;
			}
			sb.append(WALK_STRING);
		}
		// Fixed order is add, remove, walk, and a zero mask yields "".
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.security.Permission#hashCode()
	 */
	@Override
	public int hashCode() {
		// Multiplying the 0 to 7 mask keeps hash codes distinct, and equal masks give equal
		// hashes.
		return -1500450271 * mask_;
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
		if (!(p instanceof InstallationManagerExtendedPermission))
			return false;
		
	    InstallationManagerExtendedPermission that = 
	    	(InstallationManagerExtendedPermission) p;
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
