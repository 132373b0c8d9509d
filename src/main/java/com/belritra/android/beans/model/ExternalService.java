/*
 * Parses a provider id with case-insensitive substring checks in declared order and returns null
 * when no keyword appears; the id must not be null.
 */
package com.belritra.android.beans.model;

public enum ExternalService {
	FACEBOOK, GOOGLE, DEO;
	public static ExternalService parseType(String providerId){
		return providerId.toLowerCase().contains("facebook") ? FACEBOOK : providerId.toLowerCase().contains("google") ? GOOGLE : providerId.toLowerCase().contains("deo") ? DEO : null;
	}
}
