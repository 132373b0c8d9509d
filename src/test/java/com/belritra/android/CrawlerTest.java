package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belritra.android.beans.model.Product;
import com.belritra.android.beans.model.ProductHistory;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.PreferencesUtils;
import com.belritra.deo.server.DeoServer;
import com.taldetra.mob.android.scheduler.SchedulerReceiver;

import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The background crawler, run by the scheduler from its alarms. */
@RunWith(RobolectricTestRunner.class)
public class CrawlerTest {

	private static final long HOUR = 60 * 60 * 1000L;

	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Harness.signIn(app);
	}

	@After
	public void tearDown() throws Exception {
		// Restores the server's freshness window, which the first test sets to 0 so the crawl
		// resolves the track again.
		Harness.deo.freshMillis = DeoServer.SIX_HOURS;
	}

	@Test
	public void mainActivitySchedulesTheCrawlerWhoseAlarmResolvesEveryTrackAgain() throws Exception {
		String url = Harness.productPage("Crawled lamp", "$40.00");
		Harness.track(app, url, 30);
		// Marking a crawl as just done means opening MainActivity sets only the cron alarm, which
		// onlyAlarm checks.
		PreferencesUtils.setLastTimeCrawled(app, System.currentTimeMillis());
		long start = System.currentTimeMillis();
		Robolectric.buildActivity(MainActivity.class).setup();

		ScheduledAlarm cron = onlyAlarm();
		assertCronSlot(start, cron.triggerAtTime);
		Intent fired = shadowOf(cron.operation).getSavedIntent();
		assertEquals(SchedulerReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals(CrawlerTask.class.getName(), fired.getStringExtra("taskClass"));
		assertEquals("0 */6 * * *", fired.getStringExtra("cron"));

		String path = url.substring(url.indexOf("/p/"));
		// Changes the served price so the crawl has a new value to record.
		Harness.PAGES.put(path, Harness.PAGES.get(path).replace("$40.00", "$35.00"));
		Harness.deo.freshMillis = 0;
		long run = System.currentTimeMillis();
		alarms.fireAlarm(cron);
		// A fired alarm is removed from the shadow; the next cron alarm appears only after the
		// service runs.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		Harness.runStartedService(app);

		List<ProductHistory> history = trackedProduct().productHistory;
		// The first resolve and the crawl give two history entries, the second at the new price.
		assertEquals(2, history.size());
		assertEquals(35.0, history.get(1).price, 0.001);
		assertTrue(PreferencesUtils.getLastTimeCrawled(app) >= start);
		// After the run, the service set the next cron alarm counting from the run time.
		assertCronSlot(run, onlyAlarm().triggerAtTime);
	}

	@Test
	public void anOldCrawlOrTheMenuRunsTheCrawlerSoon() {
		// One minute short of six hours old, so opening MainActivity sets only the cron alarm.
		PreferencesUtils.setLastTimeCrawled(app, System.currentTimeMillis() - 6 * HOUR + 60000);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ScheduledAlarm cron = onlyAlarm();

		// Exactly six hours old, so resume adds a one-off run 30 seconds later beside the cron
		// alarm.
		PreferencesUtils.setLastTimeCrawled(app, System.currentTimeMillis() - 6 * HOUR);
		long start = System.currentTimeMillis();
		main.pause().resume();
		assertOnce(cron, start, 30000, 0);

		start = System.currentTimeMillis();
		// The menu action moves that one-off run to now; there are still two alarms in all.
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_run_crawler_now));
		assertOnce(cron, start, 0, 0);
	}

	@Test
	public void offlineOrAServerErrorIsAnErrorThatIsRetried() throws Exception {
		Harness.track(app, Harness.productPage("Offline kettle", "$20.00"), 10);
		long crawled = System.currentTimeMillis();
		PreferencesUtils.setLastTimeCrawled(app, crawled);
		Robolectric.buildActivity(MainActivity.class).setup();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// Makes a disconnected Wi-Fi network the active one, so the crawl sees no connection.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		long start = System.currentTimeMillis();
		alarms.fireAlarm(onlyAlarm());
		Harness.runStartedService(app);
		// No cron alarm follows this failed run; the only alarm is retry 1, one minute out.
		assertOnce(null, start, 60000, 1);

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Back online but pointed at a closed url, the crawl fails again, and the retry delay
		// doubles to two minutes with retryCount 2.
		Harness.pointRestClientAt(app, Harness.closedUrl());
		start = System.currentTimeMillis();
		alarms.fireAlarm(onlyAlarm());
		Harness.runStartedService(app);
		assertOnce(null, start, 120000, 2);
		// Failed crawls leave the last crawl time unchanged.
		assertEquals(crawled, PreferencesUtils.getLastTimeCrawled(app));
	}

	/** The product of the user's only track, as the server has it now. */
	private Product trackedProduct() {
		return RestClient.getUserService(app).track(DeoSession.token, null, null, true).result.get(0).product;
	}

	private ScheduledAlarm onlyAlarm() {
		// Fails unless exactly one alarm is set, then returns it.
		assertEquals(1, alarms.getScheduledAlarms().size());
		return alarms.peekNextScheduledAlarm();
	}

	/**
	 * Besides the cron alarm (null: none), one alarm for one run of the crawler, set since start to
	 * go off after delay, carrying retryCount.
	 */
	private void assertOnce(ScheduledAlarm cron, long start, long delay, int retryCount) {
		List<ScheduledAlarm> all = alarms.getScheduledAlarms();
		assertEquals(cron == null ? 1 : 2, all.size());
		for (ScheduledAlarm alarm : all) {
			// The cron alarm is recognized by its request code and must keep its earlier trigger
			// time.
			if (cron != null && shadowOf(alarm.operation).getRequestCode() == shadowOf(cron.operation).getRequestCode()) {
				assertEquals(cron.triggerAtTime, alarm.triggerAtTime);
				continue;
			}
			// Allows for the time spent before the check: the alarm must fall between start plus
			// delay and now plus delay.
			assertTrue(alarm.triggerAtTime >= start + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
			Intent run = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(CrawlerTask.class.getName(), run.getStringExtra("taskClass"));
			assertEquals(retryCount, run.getIntExtra("retryCount", 0));
		}
	}

	/** A time the crawler's cron matches (00:00, 06:00, 12:00 or 18:00), within six hours after from. */
	private static void assertCronSlot(long from, long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// The slot must come strictly after from and no later than one six-hour period after it.
		assertTrue(time > from && time <= from + 6 * HOUR);
		assertEquals(0, c.get(Calendar.HOUR_OF_DAY) % 6);
		// Minutes, seconds and milliseconds are folded into one value that must be 0, so the time
		// falls exactly on the hour.
		assertEquals(0, c.get(Calendar.MINUTE) * 60000 + c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND));
	}

}
