package com.taldetra.mob.android.scheduler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that keeps the device awake while it works: the starter calls
 * acquireStaticLock before startService, and the lock is released when doWakefulWork ends.
 */
public abstract class WakefulIntentService extends IntentService {

	private static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taldetra:" + WakefulIntentService.class.getSimpleName());
			lockStatic.setReferenceCounted(true);
		}
		return lockStatic;
	}

	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			// a service started without acquireStaticLock holds no lock to release
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}

}
