/*
 * Account profile of a user: contact and image data, status, locale, subscription details, and
 * sets of preferences, external logins and notification registrations.
 */
package com.belritra.android.beans.model;

import com.belritra.android.beans.BaseBean;

import java.util.Date;
import java.util.Set;

public class User extends BaseBean {
	private static final long serialVersionUID = -4979754785605800143L;
	public String name;
	public String email;
	public String lastIp;
	public String imageUrl;
	public UserStatus status;
	public int tryingNumber;
	public String locale;
	public String subscriptionConfirmationCode;
	public Date birthday;
	public Date subscriptionDate;
	public Set<UserPreference> preferences;
	public Set<UserExternalIdentification> externalIds;
	public Set<UserNotification> notifications;
	/**
	 * Leaves out lastIp, tryingNumber, the subscription fields and the three sets.
	 */
	@Override
	public String toString() {
		return "User [name=" + name + ", email=" + email + ", status=" + status + ", imageUrl=" + imageUrl + ", birthday=" + birthday + ", locale=" + locale + "]";
	}
}
