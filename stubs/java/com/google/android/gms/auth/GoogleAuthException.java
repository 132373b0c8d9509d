// Stand-in for Google Play services (auth): a token could not be given.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public GoogleAuthException(String message) {
		super(message);
	}
}
