/*
 * Tracks app installs, upgrades, sessions, visit counts, goal counters and user parameters in the
 * default SharedPreferences, and reports them to a remote HTTP endpoint. onOpenApp classifies each
 * launch and calls trackOpen. Once more than 30 minutes have passed since the last session,
 * trackOpen queues a background send on a single-thread executor. trackOpen and incrementGoal also
 * call flushNow, which is throttled so that it sends nothing within three minutes of the last
 * successful send, as recorded in lastElapsedFlushTs. sendData returns 1, 0 or -1: only 1 triggers
 * cleanData, and -1 leaves a lasTrack marker so the next session retries; goal and user-parameter
 * names are kept as ';'-joined lists in preferences and cached in static sets.
 */
package com.taldetra.mob.android.scheduler.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.Compatibility;
import com.taldetra.mob.android.scheduler.Logger;
import com.taldetra.mob.android.scheduler.SchedulerManager;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnalyticsManager {
    
    /**
     * Read once at class load from Compatibility and sent as the "ua" parameter with every
     * request.
     */
    static String USER_AGENT = null;
    static {
	USER_AGENT = Compatibility.getInstance().getUa();
    }

    /**
     * Elapsed-realtime of the last send that returned 1; 0 means none yet, which lets flushNow
     * proceed. Written on the executor thread and read on callers' threads, hence volatile.
     */
    static volatile long lastElapsedFlushTs = 0;

    static final long FLUSH_INTERVAL_MILLIS = 3 * 60 * 1000;
    
    public static final int OPEN_APP_OLD_SESSION = 0;
    public static final int OPEN_APP_FIRST_TIME = 1;
    public static final int OPEN_APP_UPGRADE = 2;
    public static final int OPEN_APP_NEW_SESSION = 3;

    private static volatile String version;

    private static final String HOST = "https://api.tracker.example";
    private static final String RELATIVE_URL = "/api/json/track";
    private static final String TALDETRA_ANALYTICS = "taldetra-analytics";

    private static final long SESSION_TIMEOUT_MILLIS = 30 * 60 * 1000;
    
    private static final String PREFS_GOALS_KEY = "taldetra.analytics.goals";
    private static final String PREFS_GOAL_PREFIX_KEY = "taldetra.analytics.goal.";
    private static final String PREFS_USER_PARAM_PREFIX_KEY = "taldetra.analytics.userparam.";
    private static String PREFS_USER_PARAMS_KEY = "taldetra.analytics.userparams";

    static HashSet<String> userParamsKeys = null;
    static HashSet<String> goalsKeys = null;

    /**
     * A single worker means the delayed sends from trackOpen and flushNow run one at a time, in
     * the order they were submitted.
     */
    static final ExecutorService tpe = Executors.newSingleThreadExecutor();
    
    /**
     * return previously generated appId
     * 
     * @param ctx
     * @return
     */
    public static String getAppId(Context ctx) {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	String appInstallId = prefs.getString("taldetra.analytics.appid", null);
	return appInstallId;
    }

    /**
     * stores the current wall clock time and elapsed realtime, if not stored yet
     *  
     * @param ctx
     * @param force boolean, force the new value
     */  
    public static void saveTimeInfoInPreferences(Context ctx, boolean force) {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	
	// The -1 defaults mean "not stored yet"; the pair is only written when both are missing,
	// unless force is set.
	long currentTimeMillisOnBoot = prefs.getLong("BootReceiverSchedulerManager.currentTimeMillis", -1);
	long elapsedRealtimeOnBoot = prefs.getLong("BootReceiverSchedulerManager.elapsedRealtime", -1);

	if ((currentTimeMillisOnBoot == -1 &&
	    elapsedRealtimeOnBoot == -1) || force) {
	    SharedPreferences.Editor editPrefs = prefs.edit();
	    editPrefs.putLong("BootReceiverSchedulerManager.currentTimeMillis", System.currentTimeMillis());
	    editPrefs.putLong("BootReceiverSchedulerManager.elapsedRealtime", SystemClock.elapsedRealtime());
	    
	    editPrefs.commit();
	}
    }


    /**
     * call this from the startup activity.
     * - App first running: Track day 0
     * - App upgrade: Track day
     * - App still running: we track here if the open interval is longer than 30min
     * @return int one of OPEN_APP_FIRST_TIME, OPEN_APP_UPGRADE, OPEN_APP_NEW_SESSION, OPEN_APP_OLD_SESSION
     */
    public static int onOpenApp(Context ctx) {
	int ret = OPEN_APP_OLD_SESSION;

	saveTimeInfoInPreferences(ctx, false);

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	long now = System.currentTimeMillis();
	
	String appInstallId = prefs.getString("taldetra.analytics.appid", null);
	String actualAppVersion = getVersion(ctx);
	// A missing or empty install id is the only test for a first launch; the id then generated has
	// 12 characters.
	if (appInstallId == null || "".equals(appInstallId)) {
	    ret = OPEN_APP_FIRST_TIME;
	    appInstallId = randomString(12);
	    SharedPreferences.Editor e = prefs.edit();
	    // if no appId is present we consider this as a first open event
	    e.putString("taldetra.analytics.appid", appInstallId);
	    // With a null version, lastopend stays unset and both current and install fall back to
	    // "1.0".
	    if (actualAppVersion != null) {
		e.putString("taldetra.analytics.appversion.lastopend", actualAppVersion); // used also as lastAppOpenDayVersion and lastSentAppOpenDayVersion
		e.putString("taldetra.analytics.appversion.current", actualAppVersion); // current version
		e.putString("taldetra.analytics.appversion.install", actualAppVersion); // used as installVersion
	    } else {
		// version number forced to 1.0 for tracking purposes
		e.putString("taldetra.analytics.appversion.current", "1.0");
		e.putString("taldetra.analytics.appversion.install", "1.0");
	    }
	    e.putLong("taldetra.analytics.installts", now);
	    e.commit();
	    Logger.log(ctx, "App Installed. Id=" + appInstallId, now, now, 0, 0);
	} else {
	    // check if upgrade
	    String lastSavedAppVersion = prefs.getString("taldetra.analytics.appversion.current", "1.0");
	    // The stored version defaults to "1.0", and a null actual version never counts as an
	    // upgrade. An install saved as "1.0" that later reads e.g. "2.0" is reported as
	    // OPEN_APP_UPGRADE.
	    if (!lastSavedAppVersion.equals(actualAppVersion) && actualAppVersion != null) {
		ret = OPEN_APP_UPGRADE;
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("taldetra.analytics.appversion.current", actualAppVersion);
		edit.commit();
		Logger.log(ctx, "App Upgraded. Ver=" + actualAppVersion, now, now, 0, 0);
	    }
	}
	
	// Runs on every launch, including first ones, so the session timestamp logic below applies to
	// installs too.
	boolean newSession = trackOpen(ctx, prefs);

	// First-time and upgrade results take precedence; only a plain launch can be promoted to
	// OPEN_APP_NEW_SESSION.
	if (ret == OPEN_APP_OLD_SESSION) {
	    if (newSession) {
		ret = OPEN_APP_NEW_SESSION;
	    } else {
		ret = OPEN_APP_OLD_SESSION;
	    }
	}
	
	return ret;
    }
   
    private static void flushNow(final Context ctx, final SharedPreferences prefs) {
	long nowElapsed = SystemClock.elapsedRealtime();
	// Example: a send succeeded 90 000 ms ago, which is under the 180 000 ms interval, so nothing
	// is queued.
	if (lastElapsedFlushTs != 0 && (nowElapsed - lastElapsedFlushTs) < FLUSH_INTERVAL_MILLIS){
	    Log.d(TALDETRA_ANALYTICS, "*too early to flush [" + (nowElapsed - lastElapsedFlushTs) + "] " );
	    return;
	}

	tpe.submit(new Runnable() {
	    public void run() {
		// The delay lets sends queued just before this one finish and update lastElapsedFlushTs
		// first.
		SystemClock.sleep(3100);

		long nowElapsed = SystemClock.elapsedRealtime();
		// Checked again because another send may have succeeded while this task waited in the
		// queue or slept.
		if (lastElapsedFlushTs != 0 && (nowElapsed - lastElapsedFlushTs) < FLUSH_INTERVAL_MILLIS){
		    return;
		}
		int visits = prefs.getInt("taldetra.analytics.visits", 0);

		final String appId = ctx.getPackageName();
		final String userIdentifier = prefs.getString("taldetra.analytics.appid", "");
		final String appInstallVersion = prefs.getString("taldetra.analytics.appversion.install", "");
		final String appCurrentVersion = prefs.getString("taldetra.analytics.appversion.current", "");
		final String appLastOpenVersion = prefs.getString("taldetra.analytics.appversion.lastopend", "");
		
		// Day values of -1 mark a flush rather than a session report; the stored visits and goals
		// are still sent.
		int result = sendData(ctx, appId, userIdentifier, -1, -1, appInstallVersion, appCurrentVersion, appLastOpenVersion, visits);

		// if the request has worked we delete the history of data to be submitted
		if (result == 1) {
		    // Zeroes the counters just reported, so the next send carries only new increments.
		    cleanData(prefs);
		    SharedPreferences.Editor editPrefs = prefs.edit();
		    editPrefs.remove("taldetra.analytics.lasTrack");
		    // update the lastAppOpenDayVersion only on success
		    editPrefs.putString("taldetra.analytics.appversion.lastopend", appCurrentVersion);
		    editPrefs.commit();
		}
	    }
	});
    }

    /**
     * @param ctx
     * @return boolean if is a new session
     */
    private static boolean trackOpen(final Context ctx, final SharedPreferences prefs) {
	long lastOpen = prefs.getLong("taldetra.analytics.sessionts", 0);
	final long now = System.currentTimeMillis();
	
	boolean newSession = false;
	// On the first run sessionts is 0, so the difference is the whole current time and always
	// opens a new session.
	long lastOpenDiff = now - lastOpen;
	Log.i(TALDETRA_ANALYTICS, "Last Open " + (now - lastOpen) + " millis ago UA=" + USER_AGENT);
	// The return value depends only on this check; the session timestamp itself is written later
	// by the background task.
	if (lastOpenDiff > SESSION_TIMEOUT_MILLIS) {
	    newSession = true;
	    tpe.submit(new Runnable() {
		public void run() {
		    SystemClock.sleep(1000);		    

		    final String appId = ctx.getPackageName();


		    long installTimestamp = prefs.getLong("taldetra.analytics.installts", 0);
		    // Covers stores where installts was never written, taking this session's start as the
		    // install time.
		    if (installTimestamp == 0) {
			// set first opening.
			SharedPreferences.Editor e = prefs.edit();
			e.putLong("taldetra.analytics.installts", now);
			e.commit();
			installTimestamp = now;
		    }
		    

		    // Re-read because an earlier queued session task may have already stored a newer
		    // timestamp, in which case this task does nothing.
		    long lastOpenTimestamp = prefs.getLong("taldetra.analytics.sessionts", 0);
		    final String userIdentifier = prefs.getString("taldetra.analytics.appid", "");
		    final String appInstallVersion = prefs.getString("taldetra.analytics.appversion.install", "");
		    final String appCurrentVersion = prefs.getString("taldetra.analytics.appversion.current", "");
		    final String appLastOpenVersion = prefs.getString("taldetra.analytics.appversion.lastopend", "");

		    long nowMillis = System.currentTimeMillis();
		    Log.d(TALDETRA_ANALYTICS, "New Session. Last Open " + (nowMillis - lastOpenTimestamp) + " millis ago");
		    
		    if (nowMillis - lastOpenTimestamp > AnalyticsManager.SESSION_TIMEOUT_MILLIS) {
			int dayToday = StaticDay.day(new Date(nowMillis));
			int lastOpenDay = StaticDay.day(new Date(lastOpenTimestamp));
			Log.e(TALDETRA_ANALYTICS, "lastOpenDay[" + lastOpenDay + "]");
			int installDay = StaticDay.day(new Date(installTimestamp));
			// Example: install day 100, last open day 101, today 103 gives daysAfterInstall 3 and
			// daysAfterInstallLastOpen 1.
			int daysAfterInstall = dayToday - installDay;
			int daysAfterInstallLastOpen = lastOpenDay - installDay;
			
			SharedPreferences.Editor editPrefs = prefs.edit();
			// first open event
			if ((lastOpenTimestamp == 0) || 
			    (prefs.contains("taldetra.analytics.lasTrack") && "first".equals(prefs.getString("taldetra.analytics.lasTrack","")))) {
			    // The first-open report sends day 0, the install version in all three version
			    // fields, and zero visits.
			    int result = sendData(ctx, appId, userIdentifier, 0, 0, appInstallVersion, appInstallVersion, appInstallVersion, 0);
			    //if datas have successfully reach the server, remove them.
			    if (result == 1) { 
				cleanData(prefs);
				editPrefs.remove("taldetra.analytics.lasTrack");
				// update the lastAppOpenDayVersion only on success
				editPrefs.putString("taldetra.analytics.appversion.lastopend", appCurrentVersion);
				// error send again first open data
			    } else if (result == -1) { 
				// Only a recoverable failure (-1) sets the marker; a 4xx result (0) leaves none,
				// so that report is not retried.
				editPrefs.putString("taldetra.analytics.lasTrack","first");
			    }

			} else {
			    Log.d(TALDETRA_ANALYTICS, "Days after install [" + daysAfterInstall + "] daysAfterInstallLastOpen [" + daysAfterInstallLastOpen + "] last open day [" + lastOpenDay+ "] now day [" + dayToday +"]");

			    // second open event
			    if (lastOpenDay != dayToday || 
				(prefs.contains("taldetra.analytics.lasTrack") && "next".equals(prefs.getString("taldetra.analytics.lasTrack","")))) {
				int visits = prefs.getInt("taldetra.analytics.visits", 0);
				int result = sendData(ctx, appId, userIdentifier, daysAfterInstall, daysAfterInstallLastOpen, appInstallVersion, appCurrentVersion, appLastOpenVersion, visits);
				if (result == 1) {
				    cleanData(prefs);
				    editPrefs.remove("taldetra.analytics.lasTrack");
				    // update the lastAppOpenDayVersion only on success
				    editPrefs.putString("taldetra.analytics.appversion.lastopend", appCurrentVersion);
				} else if (result == -1) {
				    editPrefs.putString("taldetra.analytics.lasTrack", "next");
				}
			    }
			    // Runs whatever the send result. After a success cleanData has already committed
			    // visits as 0, so this session is stored as visit 1.
			    incrementPreferenceCount(ctx, prefs, editPrefs, "taldetra.analytics.visits");
			}
			
			// The session timestamp is committed only here, together with the marker and version
			// updates above.
			editPrefs.putLong("taldetra.analytics.sessionts", nowMillis);
			editPrefs.commit();
			// flush remaining datas now
			flushNow(ctx, prefs);

			Log.d(TALDETRA_ANALYTICS, "new visits [" + prefs.getInt("taldetra.analytics.visits", 0) + "] " );

			// also restart the paused tasks
			SchedulerManager.getInstance().restartPaused(ctx);

		    } // else too early
		}
	    });

	}

	return newSession;
    }

    /**
     * @param ctx
     * @param appId
     * @param userIdentifier
     * @param day
     * @param lastOpenDay
     * @param appInstallVersion
     * @param appCurrentVersion
     * @param appLastOpenVersion
     * @param visits
     * @return 1 if all is fine, -1 error recoverable, 0 error not recoverable
     */
    private static int sendData(Context ctx, String appId, String userIdentifier, long day, long lastOpenDay, String appInstallVersion, String appCurrentVersion, String appLastOpenVersion, long visits) {
	int result = 0;
	String appPackageName = ctx.getPackageName();
	// For package names outside these two prefixes, nothing is sent and success is reported, so
	// callers still reset their counters.
	if (appPackageName.startsWith("com.taldetra") || appPackageName.startsWith("com.bestappsmarket")) {
	    Object[] parameters = buildArrayParameters(ctx, day, lastOpenDay, appInstallVersion, appCurrentVersion, appLastOpenVersion, visits);
	    HttpUtils.HttpUtilsResponse response = HttpUtils.http(ctx, appId, userIdentifier, true, true, HOST + RELATIVE_URL, parameters);
	    if (response != null) {
		// Only HTTP 200 counts as success and resets the flush throttle.
		if (response.status == HttpURLConnection.HTTP_OK) {
		    result = 1;
		    lastElapsedFlushTs = SystemClock.elapsedRealtime();
		} else if ((response.status >= 400) && (response.status < 500)) {
		    Log.e(AnalyticsManager.TALDETRA_ANALYTICS, "sendData[" + response.status + "]");
		    result = 0;
		} else {
		    // Server errors, other statuses and a null response all map to -1, which marks the
		    // data for another attempt.
		    result = -1;
		}
	    } else {
		Log.e(AnalyticsManager.TALDETRA_ANALYTICS, "sendData[response null on url[" + HOST + RELATIVE_URL + "]]");
		result = -1;
	    }
	} else {
	    result = 1;
	    Log.i(TALDETRA_ANALYTICS, "WARNING: taldetra analytics has been discontinued. Please email support@mail.example for more information");
	    lastElapsedFlushTs = SystemClock.elapsedRealtime();
	}
	
	return result;

    }

    /**
     * @param ctx
     * @param day
     * @param lastOpen
     * @param installVersion
     * @return
     */
    private static synchronized Object[] buildArrayParameters(Context ctx, long day, long lastOpen, String installVersion, String currentVersion, String lastOpenVersion, long visits) {
	Object[] parameters;
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	HashSet<String> userParamsKeys = getUserParamsKeys(prefs);
	HashSet<String> goalsKey = getGoalsKeys(prefs);

	// Eight fixed name/value pairs take 16 slots, plus two per known key. Example: 2 user
	// parameters and 3 goals give 26 slots; the user-parameter and goal blocks each fill one pair,
	// so the remaining slots stay null.
	final int allParametersPairSize = 16 + userParamsKeys.size() * 2 + goalsKey.size() * 2;

	parameters = new Object[allParametersPairSize];
	
	int parameterIndex = 0;
	parameters[parameterIndex++] = "day";
	parameters[parameterIndex++] = day;
	
	parameters[parameterIndex++] = "visits";
	parameters[parameterIndex++] = visits;
	
	parameters[parameterIndex++] = "lastOpenDay";
	parameters[parameterIndex++] = lastOpen;
	
	parameters[parameterIndex++] = "appVersion";
	parameters[parameterIndex++] = currentVersion;
	
	parameters[parameterIndex++] = "installVersion";
	parameters[parameterIndex++] = installVersion;
	    
	parameters[parameterIndex++] = "lastOpenVersion";
	parameters[parameterIndex++] = lastOpenVersion;
	
	parameters[parameterIndex++] = "apiVer";
	parameters[parameterIndex++] = "0.6/Milano";
	
	parameters[parameterIndex++] = "ua";
	parameters[parameterIndex++] = USER_AGENT;
	

	// All user parameters go out as one "key:value,key:value" string; blank names are skipped.
	if (userParamsKeys.size() > 0) {
	    parameters[parameterIndex++] = "userParam";
	    StringBuilder tmp = new StringBuilder();
	    for (String k : userParamsKeys) {
		if (k != null && !"".equals(k.trim())) {
		    if (tmp.length() > 0) {
			tmp.append(",");
		    }
		    tmp.append(k).append(":").append(prefs.getString(PREFS_USER_PARAM_PREFIX_KEY + k, "")); 
		}
	    }
	    
	    parameters[parameterIndex++] = tmp;
	}
	
	// Goals with a zero count are left out of the string, so after cleanData only goals
	// incremented since then are reported.
	if (goalsKey.size() > 0) {
	    parameters[parameterIndex++] = "goals";
	    StringBuilder tmp = new StringBuilder();

	    for (String k : goalsKey) {
		int goalValue = prefs.getInt(PREFS_GOAL_PREFIX_KEY + k, 0);
		if (goalValue>0 && k != null && !"".equals(k.trim())) {
		    if (tmp.length() > 0) {
			tmp.append(",");
		    }
		    tmp.append(k).append(":").append(goalValue);
		}
	    }
	    parameters[parameterIndex++] = tmp;
	}
	
	return parameters;
    }

    /**
     * reset visits and goals counters
     * 
     * @param prefs
     */
    private static synchronized void cleanData(SharedPreferences prefs) {
	// Goal names stay registered; only their counts and the visit count return to 0.
	SharedPreferences.Editor editPrefs = prefs.edit();
	
	editPrefs.putInt("taldetra.analytics.visits", 0);
	
	HashSet<String> goalsKey = getGoalsKeys(prefs);
	for (String k : goalsKey) {
	    editPrefs.putInt(PREFS_GOAL_PREFIX_KEY + k, 0);
	}
	editPrefs.commit();
    }
    
    /**
     * With an open editor the new value is only staged and the caller must commit. The count is
     * read from prefs, so uncommitted earlier puts on that editor are not seen.
     */
    private static void incrementPreferenceCount(Context ctx, SharedPreferences prefs, SharedPreferences.Editor openEditor, String key) {
	int count = prefs.getInt(key, 0);

	if (openEditor == null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    count+=1;
	    editor.putInt(key, count);
	    editor.commit();
	} else {
	    count+=1;
	    openEditor.putInt(key, count);
	}
    }



    /**
     * add 1 to the given goal.
     * 
     * @param ctx
     * @param goalName
     */
    public static synchronized void incrementGoal(Context ctx, String goalName) {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	SharedPreferences.Editor editPrefs = prefs.edit();

	HashSet<String> goalsKeys = getGoalsKeys(prefs);
	// A new name is added to the cached set and appended to the stored ';'-list, so it survives a
	// restart.
	if (!goalsKeys.contains(goalName)) {
	    goalsKeys.add(goalName);
	    editPrefs.putString(PREFS_GOALS_KEY, prefs.getString(PREFS_GOALS_KEY, "") + ";" + goalName);
	}
	
	incrementPreferenceCount(ctx, prefs, editPrefs, PREFS_GOAL_PREFIX_KEY + goalName);
	editPrefs.commit();

	// flush after a goal call
	flushNow(ctx, prefs);

    }

    /**
     * Builds an id from three characters taken from the current year offset, month and day,
     * followed by random characters from the same 62-character alphabet.
     */
    private static String randomString(int length) {
	Calendar today = Calendar.getInstance();
	int year = today.get(Calendar.YEAR) - 2010;
	int month = today.get(Calendar.MONTH);
	int day = today.get(Calendar.DAY_OF_MONTH);
	String alphabet = "QAa0bcLdUK2eHfJgTP8XhiFj61DOklNm9nBoI5pGqYVrs3CtSuMZvwWx4yE7zR";
	// A year offset outside 0..62 is replaced with 1.
	if (year < 0 || year > 62) {
	    year = 1;
	}

	final StringBuilder sb = new StringBuilder();
	// Seeded from wall-clock time minus uptime.
	final Random random = new Random(System.currentTimeMillis() - SystemClock.uptimeMillis());

	int chars;
	// Example: length 12 gives 3 date characters and 9 random ones, 12 in all. A length of 3 or
	// less gives only random characters.
	if (length > 3) {
	    chars = length - 3;
	} else {
	    chars = length;
	}
	
	if (length > 3) {
	    sb.append(alphabet.charAt(year));
	    sb.append(alphabet.charAt(month));
	    sb.append(alphabet.charAt(day));
	}
	
	for (int i = 1; i <= chars; i++) {
	    int index = random.nextInt(62);
	    sb.append(alphabet.charAt(index));
	}

	return sb.toString();
    }

    public static String getVersion(Context ctx) {

	// Cached in a static field after the first successful lookup; while it stays null, each call
	// asks PackageManager again.
	if (version == null) {
	    try {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
		version = pi.versionName;
		if (version != null) {
		    // Keeps only the text before the first space, e.g. "2.3 beta" becomes "2.3".
		    int spaceIndex = version.indexOf(" ");
		    if (spaceIndex > 0) {
			version = version.substring(0, spaceIndex);
		    }
		}
		Log.d(TALDETRA_ANALYTICS, "app=" + ctx.getPackageName() + " version=" + version);
	    } catch (Throwable e) {
		// Any failure is logged and the method returns null; onOpenApp then stores the version as
		// "1.0".
		Log.e(TALDETRA_ANALYTICS, "error getting app version", e);

	    }
	}
	
	return version;
    }

    public static void onNotificationCreated(final Context ctx, final String notificationId) {
	Log.i(TALDETRA_ANALYTICS, "Notification created " + notificationId);
	// Each notification id gets its own goal counter, prefixed "not-".
	incrementGoal(ctx, "not-" + notificationId);
    }

    public static void onNotificationClicked(final Context ctx, final String notificationId) {
	Log.i(TALDETRA_ANALYTICS, "Add 1 click to " + notificationId);
	// Clicks are counted in a separate goal, prefixed "not-click-".
	incrementGoal(ctx, "not-click-" + notificationId);

    }

    public static void onNotificationCleared(final Context ctx, final String notificationId) {
	// Only logged; no counter is changed.
	Log.i(TALDETRA_ANALYTICS, "Notification cleared " + notificationId);
    }

    public static HashSet<String> getUserParamsKeys(SharedPreferences prefs) {
	// Loaded from preferences once per process; after that, setUserParam keeps the cached set and
	// the stored list in step.
	if (userParamsKeys == null) {
	    userParamsKeys = loadKeys(prefs, PREFS_USER_PARAMS_KEY);
	}
	return userParamsKeys;
    }

    public static HashSet<String> getGoalsKeys(SharedPreferences prefs) {
	if (goalsKeys == null) {
	    goalsKeys = loadKeys(prefs, PREFS_GOALS_KEY);
	}
	return goalsKeys;
    }

    /**
     * Registers the key in the stored list the first time it is seen, then stores or overwrites
     * its value under the prefix key.
     */
    public static synchronized void setUserParam(SharedPreferences prefs, String key, String value) {
	HashSet<String> userParamsKeys = getUserParamsKeys(prefs);

	SharedPreferences.Editor editPrefs = prefs.edit();
	if (!userParamsKeys.contains(key)) {
	    userParamsKeys.add(key);
	    editPrefs.putString(PREFS_USER_PARAMS_KEY, prefs.getString(PREFS_USER_PARAMS_KEY, "") + ";" + key);
	}

	editPrefs.putString(PREFS_USER_PARAM_PREFIX_KEY + key, value);
	editPrefs.commit();
    }

    private static HashSet<String> loadKeys(SharedPreferences prefs, String key) {
	HashSet<String> res = new HashSet<String>();
	String allkeys = prefs.getString(key, null);
	if (allkeys != null) {
	    
	    // Each addition appends ";name", so a stored list such as ";a;b" splits into an empty
	    // first entry plus the names. buildArrayParameters skips blank names.
	    for (String k : allkeys.split(";")) {
		res.add(k);
	    }
	    return res;
	} else {
	    return res;
	}
    }

    public static String getUserParam(SharedPreferences prefs, String key) {
	// Returns null for a key that was never set.
	return prefs.getString(PREFS_USER_PARAM_PREFIX_KEY + key, null);	
    }

}
