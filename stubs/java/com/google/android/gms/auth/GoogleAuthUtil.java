// Stand-in for Google Play services (auth): gives OAuth tokens for the Google account the device
// holds (GoogleApiClient.setDeviceAccount); any other account is refused.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		if (accountName == null || !accountName.equals(GoogleApiClient.getDeviceAccountName()))
			throw new GoogleAuthException("Unknown account: " + accountName);
		return "token-" + accountName + "-" + UUID.randomUUID();
	}
}
