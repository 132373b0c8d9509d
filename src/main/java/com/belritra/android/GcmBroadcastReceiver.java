package com.belritra.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands GCM messages (com.google.android.c2dm.intent.RECEIVE) to GcmIntentService, holding a wake
 * lock until the service completes the intent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context, GcmIntentService.class));
		startWakefulService(context, intent);
		setResultCode(Activity.RESULT_OK);
	}
}
