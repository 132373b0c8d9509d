/*
 * Reads values from the app's own application meta-data and checks that the manifest declares what
 * the scheduler needs: three permissions, a receiver, a service and an optional activity. Each
 * check asks PackageManager about the current package with one flag, counts the matching entries,
 * and on a shortfall logs a message and returns false.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

public class MetaDataUtils {

	public static String getString(Context context, String id, String def) {
		// The cast is unchecked, so a value stored under id must be a string; a missing key or
		// missing meta-data gives def.
		String res = (String) getValue(context, id);
		return  (res != null ? res : def); 
	}

	public static Boolean getBoolean(Context context, String id, boolean def) {
		// Returns def when the key is absent; a meta-data value of "true" or "false" arrives here
		// as a Boolean.
		Boolean res = (Boolean) getValue(context, id);
		return  (res != null ? res : def); 
	}

	/**
	 * Any Throwable during the lookup is logged and yields null, which makes the callers above
	 * fall back to their defaults.
	 */
	private static Object getValue(Context context, String id) {
		Object value = null;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo applicationInfo;
			applicationInfo = pm.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;

			// metaData is null when the application declares no meta-data entries.
			if (bundle != null) {
				value = bundle.get(id);
			}
		} catch (Throwable ex) {
			Log.i("", "readKey", ex);
		}
		return value;
	}

	/**
	 * Requires WAKE_LOCK, VIBRATE and ACCESS_NETWORK_STATE, and stops scanning once three matches
	 * are counted. Example: if only WAKE_LOCK and VIBRATE are requested, count ends at 2, the
	 * error is logged and false is returned.
	 */
	public static boolean checkSchedulerPermission(Context context) {
		boolean result = true;
		PackageInfo packageInfo = null;
		int count = 0;
		PackageManager pm = context.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
		}
		String[] requestedPermissions = packageInfo.requestedPermissions;
		// The null check covers a package that requests no permissions, which leaves count at 0.
		for(int j = 0; requestedPermissions != null && j < requestedPermissions.length; j++) {
			if("android.permission.WAKE_LOCK".equals(requestedPermissions[j])
					|| "android.permission.VIBRATE".equals(requestedPermissions[j])
					|| "android.permission.ACCESS_NETWORK_STATE".equals(requestedPermissions[j])) {
				count++;
			}
			if(count  == 3) {
				break;
			}
		}

		if(count != 3) {
			Log.e("Manifest - Permissions Error", "You need to include the following permissions in the manifest.xml:\n\n\tandroid.permission.WAKE_LOCK\n\tandroid.permission.VIBRATE\n\tandroid.permission.ACCESS_NETWORK_STATE\n");
			result = false;
		}
		
		return result;
	}

	/**
	 * Unlike the other checks, the whole lookup sits inside a catch that logs any exception;
	 * result keeps the value it had when the exception was thrown.
	 */
	public static boolean checkSchedulerReceivers(Context context) {
		boolean result = true;
		PackageInfo packageInfo = null;
		int count = 0;
		PackageManager pm = context.getPackageManager();
		try {
			try {
				packageInfo = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_RECEIVERS);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("scheduler", e.getMessage(), e);
			}

			ActivityInfo[] receivers = packageInfo.receivers;
			for(int j = 0; receivers != null  && j <  receivers.length; j++) {
				// ActivityInfo.name is the fully qualified class name, so an exact string
				// comparison matches however the manifest wrote the name.
				if("com.taldetra.mob.android.scheduler.SchedulerReceiver".equals(receivers[j].name)) {
					count++;
				}
				if(count  == 1) {
					break;
				}
			}

			if(count != 1) {
				Log.e("Manifest - Error","You need to include the following receiver in the manifest.xml:\n\n\tcom.taldetra.mob.android.scheduler.SchedulerReceiver\n");
						 
				result = false;
			}
		} catch(Exception e) {
			Log.e("scheduler", e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Passes only when the scheduler service class appears among the declared services.
	 */
	public static boolean checkSchedulerServices(Context context) {
		boolean result = true;
		PackageInfo packageInfo = null;
		int count = 0;
		PackageManager pm = context.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_SERVICES);
		} catch (PackageManager.NameNotFoundException e) {
		}
		ServiceInfo[] services = packageInfo.services;
		for(int j = 0; services != null && j < services.length; j++) {
			if("com.taldetra.mob.android.scheduler.ScheduledService".equals(services[j].name)) {
				count++;
			}
			if(count  == 1) {
				break;
			}
		}

		if(count != 1) {
			Log.e("Manifest - Error", "You need to include the following services in the manifest.xml:\n\n\tcom.taldetra.mob.android.scheduler.ScheduledService\n");
			

			result = false;
		}
		
		return result;
	}

	/**
	 * schedulerActivity must be a non-null, fully qualified class name. A missing activity is only
	 * logged at info level, because the scheduler works without it and simply keeps no
	 * notification history.
	 */
	public static boolean checkSchedulerActivity(Context context, String schedulerActivity) {
		boolean result = true;
		PackageInfo packageInfo = null;
		int count = 0;
		PackageManager pm = context.getPackageManager();
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(),PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		}

		ActivityInfo[] activities = packageInfo.activities;
		for(int j = 0; activities != null && j < activities.length; j++) {
			if(schedulerActivity.equals(activities[j].name)) {
				count++;
			}
			if(count  == 1) {
				break;
			}
		}

		if(count != 1) {
			Log.i("Manifest - Info", "You will not save the notification history\n");

			result = false;
		}
		
		return result;
	}
}
