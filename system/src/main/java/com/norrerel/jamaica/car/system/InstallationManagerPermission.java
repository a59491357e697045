package com.norrerel.jamaica.car.system;

import java.security.Permission;
import java.util.StringTokenizer;

/**
 * Scoped per application id, like ExecutionManagerPermission; "*" as this id covers every
 * application in implies.
 */
public class InstallationManagerPermission extends Permission {

	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 896695375974587400L;
	
    private static final String INSTALL_STRING = 
    	"install";
    private static final String UPGRADE_STRING = 
    	"upgrade";
    private static final String UNINSTALL_STRING =
    	"uninstall";
    private static final String GET_APP_HANDLE_STRING =
    	"getAppHandle";
    private static final String ALL_STRING = "*";

    private static final int INSTALL = 1;
    private static final int UPGRADE = 2;
    private static final int UNINSTALL = 4;
    private static final int GET_APP_HANDLE = 8;
    /**
     * Four actions use bits 1, 2, 4 and 8, so ALL is 15.
     */
    private static final int ALL = INSTALL | UPGRADE | UNINSTALL |
    	GET_APP_HANDLE;
    
    private String appId_;
    private int mask_;
    private String actions_;
    
    /**
     * Constructor.
     * 
     * @param appId Application ID.
     * @param actions Actions string.
     */
    public InstallationManagerPermission(String appId, 
        String actions) {
		
    	super(appId);
    	// appId must not be null; equals, hashCode and implies dereference it.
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

                // Names compare case-insensitively, "*" exactly, and untrimmed or unknown tokens
                // add no bits.
                if (token.equalsIgnoreCase(INSTALL_STRING)) {
                    result |= INSTALL;
                }
                else if (token.equalsIgnoreCase(UPGRADE_STRING)) {
                    result |= UPGRADE;
                }
                else if (token.equalsIgnoreCase(UNINSTALL_STRING)) {
                    result |= UNINSTALL;
                }
                else if (token.equalsIgnoreCase(GET_APP_HANDLE_STRING)) {
                    result |= GET_APP_HANDLE;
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
		
		if(!(obj instanceof InstallationManagerPermission)) {
			return false;
		}
		InstallationManagerPermission that = (InstallationManagerPermission) obj;
		// Equality needs the same mask and the same id string; a "*" id does not equal a concrete
		// id.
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
		// Reads the field mask_; the parameter is the same value at the only call site.
		if((mask_ & INSTALL) == INSTALL) {
			comma = true;
			sb.append(INSTALL_STRING);
		}
		if((mask_ & UPGRADE) == UPGRADE) {
			if(comma) {
				sb.append(",");
			} else {
				comma = true;
			}
			sb.append(UPGRADE_STRING);
		}
		if((mask_ & UNINSTALL) == UNINSTALL) {
			if(comma) {
				sb.append(",");
			} else {
				comma = true;
			}
			sb.append(UNINSTALL_STRING);
		}
		if((mask_ & GET_APP_HANDLE) == GET_APP_HANDLE) {
			if(comma) {
				sb.append(",");
			} else {
				comma = true;
			}
			sb.append(GET_APP_HANDLE_STRING);
		}
		return sb.toString();
	}

	/*
	 * (non-Javadoc)
	 * @see java.security.Permission#hashCode()
	 */
	@Override
	public int hashCode() {
		// The id hash is shifted right 4 and the 4 mask bits go into the top bits 28 to 31, so the
		// two parts overlap and the mask can collide with id bits.
		return appId_.hashCode() >> 4 | mask_ << 28;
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
		if (!(p instanceof InstallationManagerPermission))
			return false;
		
	    InstallationManagerPermission that = (InstallationManagerPermission) p;
	    // All actions of the other permission must be enabled here and
	    // the application id must match or be the wildcard
	    return ((this.mask_ & that.mask_) == that.mask_) &&
	    	(this.appId_.equals("*") || this.appId_.equals(that.appId_));
	}
}
