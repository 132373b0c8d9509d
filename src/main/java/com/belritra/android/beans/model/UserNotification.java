/*
 * One notification registration for a user: the service type and the identification string used
 * with it.
 */
package com.belritra.android.beans.model;

import com.belritra.android.beans.BaseBean;

public class UserNotification extends BaseBean {
	private static final long serialVersionUID = -3504732233462899029L;
	public NotificationServiceType service;
	public String identification;
	@Override
	public String toString() {
		return "UserNotification [identification=" + identification + ", service=" + service + "]";
	}
}
