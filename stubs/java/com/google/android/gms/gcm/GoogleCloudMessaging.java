// Stand-in for Google Play services (GCM): gives this install one registration id, kept in its
// own preferences, and reads the type of received message intents.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final String PREFERENCES_NAME = "GcmStandIn";
	private static final String REGISTRATION_ID = "registration_id";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String id = preferences.getString(REGISTRATION_ID, null);
		if (id == null) {
			id = "gcm-" + UUID.randomUUID();
			preferences.edit().putString(REGISTRATION_ID, id).commit();
		}
		return id;
	}

	/** Null when the intent is not a received GCM message. */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
