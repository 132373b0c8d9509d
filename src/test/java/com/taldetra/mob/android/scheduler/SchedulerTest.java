/*
 * Exercises the scheduler library the way Android drives it: tasks are saved with cron patterns,
 * alarms are fired through ShadowAlarmManager, started services are run by Harness, and system
 * broadcasts are delivered by idling the main looper. FailingTask and MessageTask give each run a
 * fixed outcome, set through their static fields. The tests cover retry delays and the run log,
 * rescheduling at boot, correction of stored analytics times after a clock change, reruns when the
 * network returns, notifications and click tracking, HTTP connection pooling, and parsing and
 * matching of cron patterns.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belritra.android.Harness;
import com.belritra.android.MainActivity;
import com.taldetra.mob.android.scheduler.TaskResult.RetryPolicy;
import com.taldetra.mob.android.scheduler.analytics.HttpUtils;
import com.taldetra.mob.android.scheduler.cron.SchedulingPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The scheduler library, run by its alarms and broadcasts as on Android. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/** A task whose runs fail, asking for the retry in policy. */
	public static class FailingTask implements Task {
		/**
		 * The field is static so a test can set the outcome of the instances the scheduler makes
		 * from the class, and volatile so a run on another thread sees the latest value.
		 */
		static volatile RetryPolicy policy;

		public String getId() {
			return "failing-task";
		}

		public String getTitle() {
			return "Failing task";
		}

		public TaskResult doWork(ContextWrapper context) {
			TaskResult result = new TaskResult();
			// The scheduler reads status 1 as an error, as the "got error result" entries in the
			// run log show.
			result.setStatus(1);
			result.setRetry(policy);
			return result;
		}
	}

	/** A task whose runs succeed with the messages in messages. */
	public static class MessageTask implements Task {
		/**
		 * setUp resets the messages before each test, so messages from one test never reach the
		 * next.
		 */
		static volatile List<NotificationMessage> messages = new ArrayList<NotificationMessage>();

		public String getId() {
			return "message-task";
		}

		public String getTitle() {
			return "Message task";
		}

		public TaskResult doWork(ContextWrapper context) {
			TaskResult result = new TaskResult();
			for (NotificationMessage message : messages) {
				result.addMessage(message);
			}
			return result;
		}
	}

	private Application app;
	private SharedPreferences prefs;
	private ShadowAlarmManager alarms;
	private SchedulerManager scheduler = SchedulerManager.getInstance();

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		MessageTask.messages = new ArrayList<NotificationMessage>();
	}

	@Test
	public void retriesFollowTheTaskResultAndEveryRunIsLoggedNewestFirst() throws Exception {
		scheduler.saveTask(app, "30 4 * * *", FailingTask.class);
		FailingTask.policy = RetryPolicy.WAIT_FIX;
		long start = System.currentTimeMillis();
		run(FailingTask.class);
		// WAIT_FIX retries after five minutes, with retryCount still 0.
		assertRetry(start, 5 * MINUTE, 0);

		FailingTask.policy = RetryPolicy.WAIT_EXPONENTIAL;
		start = System.currentTimeMillis();
		fireOnlyAlarm();
		// Exponential retries double the wait: 1 minute at count 1 and 2 minutes at count 2.
		assertRetry(start, MINUTE, 1);
		start = System.currentTimeMillis();
		fireOnlyAlarm();
		assertRetry(start, 2 * MINUTE, 2);
		// Jumping the count to 11 means the next failure retries at count 12. Doubling would give
		// 2^11 = 2048 minutes, but the wait is exactly one day of 1440 minutes, so the delay stops
		// growing there.
		scheduler.scheduleRetry(app, FailingTask.class.getName(), "30 4 * * *", 0, 11);
		start = System.currentTimeMillis();
		fireOnlyAlarm();
		assertRetry(start, DAY, 12);

		FailingTask.policy = RetryPolicy.CONTINUE_NO_RETRY;
		start = System.currentTimeMillis();
		fireOnlyAlarm();
		assertEquals(1, alarms.getScheduledAlarms().size());
		// CONTINUE_NO_RETRY drops the retry and goes back to the pattern: the next 04:30, within
		// one day of start.
		assertAt(4, 30, start, DAY, alarms.peekNextScheduledAlarm().triggerAtTime);

		FailingTask.policy = RetryPolicy.ABORT;
		fireOnlyAlarm();
		// ABORT leaves no alarm at all for the task.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		List<String> expected = new ArrayList<String>();
		// The log lists the newest run first, and each run adds two entries: the error message,
		// then the task id. "Log Reset" is the oldest entry.
		for (String policy : new String[] { "ABORT", "CONTINUE_NO_RETRY", "WAIT_EXPONENTIAL", "WAIT_EXPONENTIAL",
				"WAIT_EXPONENTIAL", "WAIT_FIX" }) {
			expected.add("Scheduler got error result. Retry? [" + policy + "]");
			expected.add("failing-task");
		}
		expected.add("Log Reset");
		List<String> logged = new ArrayList<String>();
		for (Logger.Entry entry : Logger.loadLog(app)) {
			logged.add(entry.taskName);
		}
		assertEquals(expected, logged);
	}

	@Test
	public void aBootSchedulesEverySavedTaskAgain() {
		scheduler.saveTask(app, "30 4 * * *", FailingTask.class);
		scheduler.saveTask(app, "0 12 * * 0", MessageTask.class);
		// Saving a task sets no alarm by itself; the boot broadcast schedules every saved task.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		long start = System.currentTimeMillis();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Map<String, Long> runs = runs();
		assertEquals(2, runs.size());
		assertAt(4, 30, start, DAY, runs.get(FailingTask.class.getName()));
		assertAt(12, 0, start, 7 * DAY, runs.get(MessageTask.class.getName()));
		Calendar sunday = Calendar.getInstance();
		sunday.setTimeInMillis(runs.get(MessageTask.class.getName()));
		// "0 12 * * 0" means noon on Sunday, so the run falls within seven days and on a Sunday.
		assertEquals(Calendar.SUNDAY, sunday.get(Calendar.DAY_OF_WEEK));
	}

	@Test
	public void aClockChangeShiftsTheStoredAnalyticsTimes() {
		long now = System.currentTimeMillis();
		// The stored wall time is 61 minutes ago, with the current uptime stored beside it. After
		// one minute of uptime, the clock is expected to read 60 minutes ago but reads now, so the
		// stored analytics times move forward by about one hour.
		prefs.edit().putLong("BootReceiverSchedulerManager.currentTimeMillis", now - HOUR - MINUTE)
				.putLong("BootReceiverSchedulerManager.elapsedRealtime", SystemClock.elapsedRealtime())
				.putLong("taldetra.analytics.installts", now - 10 * DAY).putLong("taldetra.analytics.sessionts", now - DAY).commit();
		// a minute of uptime since the times were stored, while the clock went on an hour more
		SystemClock.sleep(MINUTE);
		broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		long shift = prefs.getLong("taldetra.analytics.installts", 0) - (now - 10 * DAY);
		// The upper bound allows for the real time that passed while the test ran.
		assertTrue(shift >= HOUR && shift <= HOUR + System.currentTimeMillis() - now);
		assertEquals(now - DAY + shift, prefs.getLong("taldetra.analytics.sessionts", 0));

		// the times were stored again: under 10 s of uptime later, nothing is corrected
		broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		// The second change is not applied, so the install time keeps the single shift from the
		// first one.
		assertEquals(now - 10 * DAY + shift, prefs.getLong("taldetra.analytics.installts", 0));
	}

	@Test
	public void whenTheNetworkComesBackTheTasksWhoseLastRunFailedRunAgain() throws Exception {
		scheduler.saveTask(app, "30 4 * * *", FailingTask.class);
		scheduler.saveTask(app, "0 12 * * 0", MessageTask.class);
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		broadcast(change);
		FailingTask.policy = RetryPolicy.ABORT;
		// The aborted run leaves FailingTask with no alarm, while the successful MessageTask run
		// leaves its pattern alarm; that alarm's time is kept as cron.
		run(FailingTask.class);
		run(MessageTask.class);
		long cron = runs().get(MessageTask.class.getName());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// While the mobile network is down, the connectivity broadcast adds no alarm.
		broadcast(change);
		assertEquals(1, runs().size());

		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		broadcast(change);
		Map<String, Long> runs = runs();
		assertEquals(2, runs.size());
		assertTrue(runs.get(FailingTask.class.getName()) <= System.currentTimeMillis());
		// Once the network is back, only the task whose last run failed is set to run at once; the
		// successful task keeps its pattern time.
		assertEquals(cron, (long) runs.get(MessageTask.class.getName()));
	}

	@Test
	public void messagesBecomeNotificationsAndATapCountsAndOpensIt() throws Exception {
		// One message with two elements, one message with a single element that carries a click
		// target and extras, and one message marked not to show.
		NotificationMessage group = new NotificationMessage("Two prices fell", "Lamp and kettle")
				.addNotificationElement(new NotificationMessage("Lamp", "-10%"))
				.addNotificationElement(new NotificationMessage("Kettle", "-5%"));
		Bundle search = new Bundle();
		search.putString("EXTRA_ITEM_TO_SEARCH", "Chair");
		NotificationMessage single = new NotificationMessage("One price fell", "Chair")
				.addNotificationElement(new NotificationMessage("Chair", "-20%")
						.setNotificationClickIntentClass(MainActivity.class).setNotificationClickIntentBundle(search));
		NotificationMessage hidden = new NotificationMessage("Hidden", "Not shown");
		hidden.setDontShow(true);
		MessageTask.messages = Arrays.asList(group, single, hidden);
		scheduler.saveTask(app, "0 12 * * 0", MessageTask.class);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		prefs.edit().putBoolean("cron.statusBar", false).commit();
		run(MessageTask.class);
		// With cron.statusBar off, a run posts nothing.
		assertEquals(0, shadowOf(manager).size());

		prefs.edit().putBoolean("cron.statusBar", true).commit();
		run(MessageTask.class);
		Map<String, Notification> shown = new HashMap<String, Notification>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			shown.put(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), notification);
		}
		// Two notifications appear. The group is shown under its own title, while the single
		// message is shown under its element's title "Chair" with the element's text. The hidden
		// message is absent.
		assertEquals(2, shown.size());
		assertEquals("Lamp and kettle", shown.get("Two prices fell").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("-20%", shown.get("Chair").extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		shown.get("Chair").contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		// A tap records the goal ";not-click-message-task" in the analytics preferences and opens
		// MainActivity with the element's bundle as extras.
		assertTrue(prefs.getString("taldetra.analytics.goals", "").contains(";not-click-message-task"));
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Chair", opened.getStringExtra("EXTRA_ITEM_TO_SEARCH"));
	}

	/** HttpUtils keeps one client, and every answer, read or not, gives its connection back. */
	@Test
	public void httpCallsShareOneClientThatGetsItsConnectionsBack() throws Exception {
		String page = Harness.page("/http/page", "fine");
		for (int i = 0; i < 3; i++) {
			assertEquals(404, HttpUtils.http(app, page + ".missing", false).status);
		}
		assertEquals("fine", HttpUtils.http(app, page, false).getStringResponse());
		// Three missing pages answer 404 and their bodies are never read, yet the pool ends with
		// one connection held by the single shared client.
		assertEquals(1, ((ThreadSafeClientConnManager) HttpUtils.getAndroidClient().getConnectionManager()).getConnectionsInPool());
	}

	@Test
	public void cronPatternsMatchTheirTimesOnly() {
		SchedulingPattern crawler = new SchedulingPattern("0 */6 * * *");
		for (int hour = 0; hour < 24; hour++) {
			assertEquals(hour % 6 == 0, crawler.match(at(5, hour, 0)));
			assertFalse(crawler.match(at(5, hour, 30)));
		}
		// next returns the first match strictly after the given time, so 06:00 leads to 12:00
		// rather than to itself.
		assertEquals(at(5, 12, 0), crawler.next(at(5, 6, 0)));

		// March 2025: the 5th is a Wednesday, the 7th a Friday, the 8th and 9th the weekend
		SchedulingPattern office = new SchedulingPattern("15,45 9-17/4 * * 1-5");
		// Minutes 15 and 45 of hours 9, 13 and 17 on weekdays. At 13:45 on the 5th everything
		// matches; 13:30 misses the minute, 11:15 misses the hour step and the 8th is a weekend
		// day.
		assertTrue(office.match(at(5, 13, 45)));
		assertFalse(office.match(at(5, 13, 30)));
		assertFalse(office.match(at(5, 11, 15)));
		assertFalse(office.match(at(8, 9, 15)));
		// After Friday 17:45, the last match of the week, the next one is Monday the 10th at
		// 09:15.
		assertEquals(at(10, 9, 15), office.next(at(7, 17, 45)));
		// Both 7 and 0 mean Sunday. The second pattern needs day 1, 5 or 9 of month 3 and a
		// Sunday, and the 9th meets both.
		assertTrue(new SchedulingPattern("0 0 * * 7").match(at(9, 0, 0)));
		assertTrue(new SchedulingPattern("0 0 1-9/4 3 0").match(at(9, 0, 0)));

		// Refused in order: four fields, minute 60, a range that runs backward, a step of 0, day
		// of month 0 and a non-numeric field.
		for (String invalid : new String[] { "0 */6 * *", "60 * * * *", "0 5-1 * * *", "*/0 * * * *", "0 0 0 * *", "x * * * *" }) {
			try {
				new SchedulingPattern(invalid);
				fail("accepted " + invalid);
			} catch (IllegalArgumentException expected) {
				// refused
			}
		}
	}

	/** Runs the task once as its alarm does: the alarm of runNow goes off, the service runs the task. */
	private void run(Class<? extends Task> task) throws Exception {
		scheduler.runNow(app, task, 0);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Harness.runStartedService(app);
	}

	private void fireOnlyAlarm() throws Exception {
		// At most one alarm may exist, so the firing cannot pick the wrong task.
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Harness.runStartedService(app);
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling the main looper lets the registered receivers handle the broadcast before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The alarms set, one a task at most, by the task they run: its time. */
	private Map<String, Long> runs() {
		Map<String, Long> runs = new HashMap<String, Long>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// assertNull on put fails if two alarms carry the same taskClass, which keeps the rule
			// of one alarm per task.
			assertNull(runs.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("taskClass"), alarm.triggerAtTime));
		}
		return runs;
	}

	/** The only alarm is a run of FailingTask set since start to go off after delay, with retryCount. */
	private void assertRetry(long start, long delay, int retryCount) {
		assertEquals(1, alarms.getScheduledAlarms().size());
		ScheduledAlarm retry = alarms.peekNextScheduledAlarm();
		// The scheduler set the alarm at some moment between start and now, so its trigger time
		// lies within delay after those two moments.
		assertTrue(retry.triggerAtTime >= start + delay && retry.triggerAtTime <= System.currentTimeMillis() + delay);
		Intent run = shadowOf(retry.operation).getSavedIntent();
		assertEquals(FailingTask.class.getName(), run.getStringExtra("taskClass"));
		assertEquals(retryCount, run.getIntExtra("retryCount", -1));
	}

	/** time is at hour:minute, after from and at most within later. */
	private static void assertAt(int hour, int minute, long from, long within, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		assertEquals(hour * 60 + minute, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
		// The lower bound is exclusive, so a time equal to from does not pass.
		assertTrue(time > from && time <= from + within);
	}

	/** A time on the given day of March 2025. */
	private static long at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds, so a match compares whole minutes in the
		// local time zone.
		c.clear();
		c.set(2025, Calendar.MARCH, day, hour, minute);
		return c.getTimeInMillis();
	}
}
