// Stand-in for Google Play services: the client connecting the app to the Google account the device
// holds. That account is set from outside (setDeviceAccount, by the run or a test); with none,
// connect() fails with SIGN_IN_REQUIRED and no resolution. Callbacks arrive on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.model.people.Person;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleApiClient {

	private static String deviceAccountName;
	private static Person devicePerson;

	private final Set<ConnectionCallbacks> callbacks;
	private final Set<OnConnectionFailedListener> failedListeners;
	private volatile boolean connected;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	/** The Google account on the device: account name (email), person id, display name; null: none. */
	public static void setDeviceAccount(String accountName, String personId, String displayName) {
		deviceAccountName = accountName;
		devicePerson = accountName == null ? null : new Person(personId, displayName);
	}

	public static String getDeviceAccountName() {
		return deviceAccountName;
	}

	public static Person getDevicePerson() {
		return devicePerson;
	}

	private GoogleApiClient(Builder builder) {
		callbacks = new LinkedHashSet<ConnectionCallbacks>(builder.callbacks);
		failedListeners = new LinkedHashSet<OnConnectionFailedListener>(builder.failedListeners);
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (deviceAccountName == null) {
				ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
				for (OnConnectionFailedListener listener : failedListeners)
					listener.onConnectionFailed(result);
			} else {
				connected = true;
				for (ConnectionCallbacks callback : callbacks)
					callback.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public static class Builder {

		// Sets, so a listener given twice is called once, as the SDK does.
		private final Set<ConnectionCallbacks> callbacks = new LinkedHashSet<ConnectionCallbacks>();
		private final Set<OnConnectionFailedListener> failedListeners = new LinkedHashSet<OnConnectionFailedListener>();

		public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
			callbacks.add(connectedListener);
			failedListeners.add(connectionFailedListener);
		}

		// APIs and scopes only name what the real service would grant; the stand-in grants all.
		public <O> Builder addApi(Api<O> api, O options) {
			return this;
		}

		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}
}
