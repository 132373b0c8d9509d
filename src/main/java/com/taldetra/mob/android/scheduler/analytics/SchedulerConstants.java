/*
 * Holds the SDK version string and the SharedPreferences key names that the scheduler's analytics
 * and boot code read and write.
 */
package com.taldetra.mob.android.scheduler.analytics;

public class SchedulerConstants {

	/**
	 * Embedded in the user agent that HttpUtils sends with each request.
	 */
	public static final String SCHEDULER_SDK_VERSION = "0.6/Milano";
	
	// SharedPreferences keys
	public final static String PREFS_USER_IDENTIFIER_KEY = "taldetra.analytics.appid";
	/**
	 * Each key is a fixed string, so renaming one leaves values stored under the old name
	 * unreadable.
	 */
	public final static String PREFS_LAST_SESSION_TS_KEY = "taldetra.analytics.sessionts";
	public final static String PREFS_APP_INSTALL_TS_KEY = "taldetra.analytics.installts";
	public final static String PREFS_APP_CURRENT_VERSION_KEY = "taldetra.analytics.appversion.current";
	public final static String PREFS_APP_INSTALL_VERSION_KEY = "taldetra.analytics.appversion.install";
	public final static String PREFS_APP_LAST_SESSION_VERSION_KEY = "taldetra.analytics.appversion.lastopend";
	public final static String PREFS_APP_TRAY_TRACK_AGAIN_KEY = "taldetra.analytics.lasTrack";
	public final static String PREFS_APP_VISITS = "taldetra.analytics.visits";
	
	/**
	 * Use a different prefix from the analytics keys above, so the two groups never collide.
	 */
	public final static String PREFS_CURRENT_TIME_MS_ON_BOOT = "BootReceiverSchedulerManager.currentTimeMillis";
	public final static String PREFS_ELAPSED_TIME_MS_ON_BOOT = "BootReceiverSchedulerManager.elapsedRealtime";	
}
