/*
 * Runs RssReaderTask the way the scheduler does, through its alarm and the service that alarm
 * starts, against a feed page at a fixed path, and counts the notifications each run posts. setUp
 * saves the task with an hourly pattern and points it at the feed. serve rewrites the feed with
 * the given stories, and runOnly clears the notifications, runs the task once and asserts how many
 * appeared. The task keeps the stories it has seen from run to run, so the order of runOnly calls
 * inside a test matters.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belritra.android.Harness;
import com.taldetra.mob.android.scheduler.task.RssReaderTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The RSS reader task, run by the scheduler from its alarm. */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTaskTest {

	private Application app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;
	/**
	 * A fixed path makes each serve call replace the same page whose URL setUp gave to the task.
	 */
	private static final String PATH = "/feed/news.xml";

	private String feed;
	/**
	 * The link prefix of each story; the first test changes it to show that links alone do not
	 * make a story new.
	 */
	private String site = "http://news.example/";

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		SchedulerManager.getInstance().saveTask(app, "0 * * * *", RssReaderTask.class);
		// The page starts empty; its URL is kept in feed so a test can point the task at a missing
		// variant and back.
		feed = Harness.page(PATH, "");
		RssReaderTask.setRssUrl(app, feed);
	}

	@Test
	public void newStoriesBecomeOneNotificationAndOnlyNewerOnesComeNext() throws Exception {
		serve("Three", "Two", "One");
		// Three unseen stories give one summary notification, titled with the feed title and the
		// count, with the newest story as its text.
		Notification summary = runOnly(1)[0];
		assertEquals("News - 3 new", summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Three", summary.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The same feed served again has nothing newer, so nothing is posted.
		runOnly(0);

		serve("Four", "Three", "Two", "One");
		// A single new story is posted on its own, with the story as its title and a tap that
		// opens the story's link.
		Notification story = runOnly(1)[0];
		assertEquals("Four", story.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		story.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://news.example/Four", opened.getDataString());

		// the stories move to other links and keep their guids: none is new
		site = "https://news.example/";
		serve("Four", "Three", "Two", "One");
		runOnly(0);
	}

	@Test
	public void aFeedThatCannotBeReadPostsNothingAndKeepsTheLastStory() throws Exception {
		serve("Two", "One");
		runOnly(1);
		RssReaderTask.setRssUrl(app, feed + ".missing");
		// A feed that cannot be read posts nothing. After switching back, the run still posts
		// nothing because the last story seen was kept.
		runOnly(0);
		RssReaderTask.setRssUrl(app, feed);
		runOnly(0);
	}

	/** Serves the feed "News" with these stories, newest first. */
	private void serve(String... stories) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
				+ "<link>http://news.example/</link>");
		for (String story : stories) {
			// Each story's guid is its title, and its link is the site prefix followed by the
			// title.
			xml.append("<item><title>").append(story).append("</title><link>").append(site).append(story)
					.append("</link><guid>").append(story).append("</guid></item>");
		}
		Harness.page(PATH, xml.append("</channel></rss>").toString());
	}

	/**
	 * Clears the notifications, runs the task once as its alarm does, and returns the notifications
	 * the run posted, which must be count.
	 */
	private Notification[] runOnly(int count) throws Exception {
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		SchedulerManager.getInstance().runNow(app, RssReaderTask.class, 0);
		// runNow only sets an alarm; firing it starts the service, which Harness.runStartedService
		// then runs so the task does its work.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Harness.runStartedService(app);
		assertEquals(count, notifications.size());
		return notifications.getAllNotifications().toArray(new Notification[0]);
	}
}
