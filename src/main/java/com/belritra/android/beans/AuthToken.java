/*
 * Holds an authentication token with the time it was last used and facts about its user: name, new
 * or test status, activity score and status text.
 */
package com.belritra.android.beans;

import java.util.Date;

public class AuthToken extends BaseBean {
    private static final long serialVersionUID = 1;
    public String token;
    public Date lastUse;
    public String userName;
    public Boolean newUser;
    public boolean testUser;
    public Integer activityScore;
    public String userStatus;
    
    @Override
    public String toString() {
    	// activityScore is left out of this text.
    	return "AuthToken [token=" + token + ", lastUse=" + lastUse + ", userName=" + userName + ", newUser=" + newUser + ", testUser=" + testUser + ", userStatus=" + userStatus
    			+ "]";
    }
}
