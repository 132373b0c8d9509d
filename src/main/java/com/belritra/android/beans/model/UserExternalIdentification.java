/*
 * Links a user to an account on an external login service, with that account's code, username,
 * email and key.
 */
package com.belritra.android.beans.model;

import com.belritra.android.beans.BaseBean;

public class UserExternalIdentification extends BaseBean {
	private static final long serialVersionUID = 729074920606598820L;
	public ExternalService service;
	public String externalCode;
	public String username;
	public String email;
	public String authKey;
	/**
	 * authKey is left out of this text.
	 */
	@Override
	public String toString() {
		return "UserExternalIdentification [service=" + service + ", externalCode=" + externalCode + ", username=" + username + ", email=" + email + "]";
	}
}
