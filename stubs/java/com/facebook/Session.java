// Stand-in for the Facebook SDK 3: the login session. Who is signed in on the device is set from
// outside (setDeviceAccount, by the run or a test); with nobody set, login fails with
// CLOSED_LOGIN_FAILED as on a refusal. Callbacks arrive on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;
import java.util.UUID;

public class Session {

	private static Session activeSession;
	private static GraphUser deviceAccount;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	GraphUser user;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	private Session() {
	}

	/** The Facebook account the device is signed in with; a null id means nobody. */
	public static void setDeviceAccount(String id, String name, String email) {
		deviceAccount = id == null ? null : new GraphUser(id, name, email);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, final StatusCallback callback) {
		final Session session = new Builder(activity).build();
		setActiveSession(session);
		session.state = SessionState.OPENING;
		final GraphUser account = deviceAccount;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (account == null) {
				session.state = SessionState.CLOSED_LOGIN_FAILED;
			} else {
				session.user = account;
				session.accessToken = account.getId() + "-" + UUID.randomUUID();
				session.state = SessionState.OPENED;
			}
			callback.call(session, session.state, null);
		});
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void close() {
		state = SessionState.CLOSED;
	}

	/** No login screen of its own to answer, so no result is handled. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
