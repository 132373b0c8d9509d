/*
 * Stores each task's class name in one semicolon-joined list and keeps per-task keys (cron,
 * paused, lastOk, lastError) beside it. Saving, restarting or un-pausing loads the task back and
 * calls scheduleNext, which finds the next cron match, adds random jitter and sets the cron alarm.
 * runOnce and scheduleRetry set the separate one-off alarm at a fixed delay instead. Every alarm
 * is built by cronIntent, so stopAll can cancel both of a task's alarms by rebuilding that intent
 * with each request code. The notifyOk and notifyError times decide which tasks
 * reScheduleNetworkTasks runs again.
 */
package com.taldetra.mob.android.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.cron.SchedulingPattern;
import com.taldetra.mob.android.scheduler.db.MigrableSQLiteHelper;

import java.util.Date;
import java.util.Random;

/**
 * Keeps the tasks (class name and cron) in the default SharedPreferences and sets their alarms: a
 * broadcast to SchedulerReceiver, which starts ScheduledService. Each task has two alarms: the
 * cron one and a one-off one (run now, retry, network back), so neither replaces the other.
 */
public class SchedulerManager {

	/**
	 * Holds ";a;b" with a leading separator, which savedTasks strips before splitting.
	 */
	private static final String PREFS_TASKS_KEY = "taldetra.tasks";
	private static final String PREFS_TASK_PREFIX_KEY = "taldetra.task.";
	private static final String PREFS_RANDOMNESS_KEY = "taldetra.scheduler.randomness";

	/**
	 * The Random below is the only state in the object; everything else is read from preferences
	 * on each call.
	 */
	private static final SchedulerManager instance = new SchedulerManager();

	private final Random random = new Random();

	public static SchedulerManager getInstance() {
		return instance;
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * For example, task com.x.T and name "cron" give "taldetra.task.com.x.T.cron".
	 */
	private static String key(String taskClassName, String name) {
		return PREFS_TASK_PREFIX_KEY + taskClassName + "." + name;
	}

	private static String[] savedTasks(Context context) {
		String all = prefs(context).getString(PREFS_TASKS_KEY, "");
		// An empty list means no saved task. Otherwise substring(1) drops the leading ";", so
		// ";a;b" splits to [a, b] with no empty first element.
		return "".equals(all) ? new String[0] : all.substring(1).split(";");
	}

	public void saveGlobalRandomness(Context context, int millis) {
		prefs(context).edit().putInt(PREFS_RANDOMNESS_KEY, millis).commit();
	}

	public void saveTask(Context context, String cron, Class<?> task) {
		saveTask(context, cron, task.getName());
	}

	private void saveTask(Context context, String cron, String taskClassName) {
		SharedPreferences prefs = prefs(context);
		SharedPreferences.Editor edit = prefs.edit();
		String all = prefs.getString(PREFS_TASKS_KEY, "");
		// stored as ";a;b", like the analytics key lists
		if (!(all + ";").contains(";" + taskClassName + ";")) {
			// Appending ";" to the list before the search lets the last name match too, so ";a;b;"
			// contains ";b;". A name that only prefixes another, such as a against ";ab;", is
			// still added.
			edit.putString(PREFS_TASKS_KEY, all + ";" + taskClassName);
		}
		edit.putString(key(taskClassName, "cron"), cron);
		edit.commit();
	}

	/**
	 * null when the task was never saved.
	 */
	public ScheduledTask loadTask(Context context, String taskClassName) {
		SharedPreferences prefs = prefs(context);
		String cron = prefs.getString(key(taskClassName, "cron"), null);
		if (cron == null) {
			return null;
		}
		// A missing paused key reads as not paused.
		ScheduledTask task = new ScheduledTask(taskClassName, cron, false);
		task.paused = prefs.getBoolean(key(taskClassName, "paused"), false);
		return task;
	}

	/**
	 * Reads the same "taskClass" and "cron" extras that cronIntent writes, saves them, then
	 * schedules from now.
	 */
	public void handleConfigurationResult(Context context, Intent intent) {
		String taskClassName = intent.getStringExtra("taskClass");
		saveTask(context, intent.getStringExtra("cron"), taskClassName);
		scheduleNext(context, loadTask(context, taskClassName), 0L);
	}

	public void restart(Context context, Class<?> task) {
		scheduleNext(context, loadTask(context, task.getName()), 0L);
	}

	/**
	 * loadTask returns null for a name whose cron key is missing, and scheduleNext returns on
	 * null.
	 */
	public void restartAll(Context context) {
		for (String taskClassName : savedTasks(context)) {
			scheduleNext(context, loadTask(context, taskClassName), 0L);
		}
	}

	/**
	 * Un-pauses the paused tasks and schedules them again.
	 */
	public void restartPaused(Context context) {
		for (String taskClassName : savedTasks(context)) {
			ScheduledTask task = loadTask(context, taskClassName);
			if (task != null && task.paused) {
				// The key is removed rather than set to false, since loadTask reads a missing key
				// as not paused.
				prefs(context).edit().remove(key(taskClassName, "paused")).commit();
				task.paused = false;
				scheduleNext(context, task, 0L);
			}
		}
	}

	/**
	 * Sets the cron alarm at the first match after fromMillis (0: now), plus a random delay below
	 * the saved randomness. A missing, disabled or paused task gets no alarm.
	 */
	public void scheduleNext(Context context, ScheduledTask task, long fromMillis) {
		if (task == null || !task.isEnabled() || task.paused) {
			return;
		}
		long next = new SchedulingPattern(task.cron).next(fromMillis > 0 ? fromMillis : System.currentTimeMillis());
		// next returns -1 when nothing matches within about ten years, e.g. for "0 0 31 2 *".
		if (next < 0) {
			Log.w("taldetra-scheduler", "no next time for [" + task.taskClassName + "] cron [" + task.cron + "]");
			return;
		}
		int randomness = prefs(context).getInt(PREFS_RANDOMNESS_KEY, 0);
		if (randomness > 0) {
			// nextInt(randomness) is in [0, randomness), so 60000 delays the alarm by up to a
			// minute. The guard keeps nextInt from getting a zero or negative bound.
			next += random.nextInt(randomness);
		}
		// Reusing the cron request code replaces this task's earlier cron alarm but leaves its
		// one-off alarm in place.
		setAlarm(context, cronIntent(context, task.taskClassName, task.cron), cronCode(task.taskClassName), next);
	}

	public void runNow(Context context, Class<?> task, long delayMillis) {
		runOnce(context, task.getName(), delayMillis);
	}

	private void runOnce(Context context, String taskClassName, long delayMillis) {
		String cron = prefs(context).getString(key(taskClassName, "cron"), null);
		// The one-off code means a later runOnce or retry replaces this alarm, while the cron
		// alarm stays.
		setAlarm(context, cronIntent(context, taskClassName, cron), onceCode(taskClassName), System.currentTimeMillis() + delayMillis);
	}

	public void scheduleRetry(Context context, String taskClassName, String cron, long delayMillis, int retryCount) {
		Intent intent = cronIntent(context, taskClassName, cron);
		// Only retries carry this extra; read with a default of 0, it gives 0 for cron and runOnce
		// intents.
		intent.putExtra("retryCount", retryCount);
		setAlarm(context, intent, onceCode(taskClassName), System.currentTimeMillis() + delayMillis);
	}

	public void stopAll(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (String taskClassName : savedTasks(context)) {
			// AlarmManager matches a PendingIntent by request code and intent filter, not by
			// extras, so one intent with a null cron finds both alarms.
			Intent intent = cronIntent(context, taskClassName, null);
			am.cancel(PendingIntent.getBroadcast(context, cronCode(taskClassName), intent, PendingIntent.FLAG_UPDATE_CURRENT));
			am.cancel(PendingIntent.getBroadcast(context, onceCode(taskClassName), intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	public void notifyOk(Context context, String taskClassName, long time) {
		prefs(context).edit().putLong(key(taskClassName, "lastOk"), time).commit();
	}

	public void notifyError(Context context, String taskClassName, long time) {
		prefs(context).edit().putLong(key(taskClassName, "lastError"), time).commit();
	}

	/**
	 * Runs again, at once, the enabled and not paused tasks whose last run failed.
	 */
	public void reScheduleNetworkTasks(Context context) {
		SharedPreferences prefs = prefs(context);
		for (String taskClassName : savedTasks(context)) {
			ScheduledTask task = loadTask(context, taskClassName);
			// A task runs again when its last error is newer than its last success. A task that
			// never failed reads lastError 0 and is skipped, and delay 0 sets the one-off alarm
			// for now.
			if (task != null && task.isEnabled() && !task.paused
					&& prefs.getLong(key(taskClassName, "lastError"), 0) > prefs.getLong(key(taskClassName, "lastOk"), 0)) {
				runOnce(context, taskClassName, 0);
			}
		}
	}

	/**
	 * The explicit SchedulerReceiver target is what stopAll rebuilds to cancel; the extras carry
	 * the class name and the cron.
	 */
	private static Intent cronIntent(Context context, String taskClassName, String cron) {
		Intent intent = new Intent(context, SchedulerReceiver.class);
		intent.putExtra("taskClass", taskClassName);
		intent.putExtra("cron", cron);
		return intent;
	}

	// prefixed, so they differ from the notification codes of ScheduledService
	private static int cronCode(String taskClassName) {
		// String.hashCode of the prefixed name, so the "cron" and "once" prefixes give each task
		// two distinct codes unless their hashes collide.
		return ("taldetra.cron." + taskClassName).hashCode();
	}

	private static int onceCode(String taskClassName) {
		return ("taldetra.once." + taskClassName).hashCode();
	}

	private static void setAlarm(Context context, Intent intent, int requestCode, long time) {
		// ScheduledService opens the notification database, which it does not create
		MigrableSQLiteHelper.createFirstTime(context);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time even while the device sleeps. FLAG_UPDATE_CURRENT
		// puts the new extras, such as retryCount, into an existing PendingIntent with the same
		// code.
		am.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		Log.i("taldetra-scheduler", "[" + intent.getStringExtra("taskClass") + "] set to run at " + new Date(time));
	}

}
