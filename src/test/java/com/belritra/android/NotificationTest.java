/*
 * Covers price notifications. receive sends a GCM broadcast, idles the main looper so the receiver
 * can start GcmIntentService, then runs that service until it stops itself, and the tests read
 * what the NotificationManager holds. Other tests raise the same notifications from MainActivity's
 * simulate menu items, which use the signed-in user's first track or, with no track, toast
 * instead. The tests expect a notification for the signed-in email and none for another email or
 * with nobody signed in; its content Intent opens PriceReachedActivity for a reached price and
 * ItemDetailActivity otherwise.
 */
package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belritra.android.beans.model.UserProductTrack;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Price notifications from GCM messages, and the simulated ones of the menu. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
	}

	/** Delivers a GCM message as Android does and runs the service the receiver starts until it stops. */
	private void receive(String id, String reached, String name, String price, String email) {
		// Every extra is sent as a string, as a GCM message carries them; the receiver then starts
		// the service.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("itemTrackedId", id).putExtra("itemTrackedReached", reached).putExtra("itemTrackedName", name)
				.putExtra("itemTrackedPrice", price).putExtra("userEmail", email));
		shadowOf(Looper.getMainLooper()).idle();
		// Checking the class catches the receiver starting a different service or none.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// The service works on a thread of its own, so its end is awaited through stopSelf rather
		// than returned from startCommand.
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
		Harness.waitUntil("the message handled", () -> shadowOf(service).isStoppedBySelf());
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static Intent opens(Notification notification) {
		// The shadow keeps the Intent the PendingIntent was made with, which tapping the
		// notification would start.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void reachedPriceMessageNotifiesAndOpensPriceReached() {
		String email = Harness.signIn(app);
		// The email is padded with spaces and upper-cased yet still matches, and 1234.5 shows as
		// 1,234.50.
		receive("7", "true", "Blue Kettle", "1234.5", "  " + email.toUpperCase() + " ");

		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertTrue(text(notification), text(notification).contains("Blue Kettle") && text(notification).contains("1,234.50"));
		Intent opens = opens(notification);
		assertEquals(PriceReachedActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(7L, opens.getLongExtra(PriceReachedActivity.EXTRA_ITEM_REACHED_ID, -1));
	}

	@Test
	public void notReachedMessageOpensDetailAndUnavailablePriceShowsSo() {
		String email = Harness.signIn(app);
		// The test expects this price to be shown as the unavailable text instead of a number.
		receive("8", "false", "Red Lamp", "9999999999999.99", email);

		Notification notification = notifications().get(0);
		assertTrue(text(notification), text(notification).contains("Red Lamp")
				&& text(notification).contains(app.getString(R.string.currently_unavailable)));
		Intent opens = opens(notification);
		assertEquals(ItemDetailActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(8L, opens.getLongExtra(ItemDetailActivity.EXTRA_ITEM_TO_DETAIL_ID, -1));
	}

	@Test
	public void messageForNobodySignedInOrAnotherEmailPostsNothing() {
		// Nobody is signed in yet, since setUp cleared the session.
		receive("9", "true", "Green Cup", "10", Harness.newEmail());
		assertTrue(notifications().isEmpty());

		Harness.signIn(app);
		// A user is signed in now, but the message is for another new email.
		receive("9", "true", "Green Cup", "10", Harness.newEmail());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void simulatedNotificationsPostTheFirstTrackReachedOrNot() {
		Harness.signIn(app);
		Harness.track(app, Harness.productPage("Yellow Chair", "$45.00"), 40);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Harness.waitForList(main, 1);
		ListView list = (ListView) main.findViewById(R.id.listItems);
		// The track is read from the list adapter so the notification's id can be compared with
		// it.
		UserProductTrack track = (UserProductTrack) list.getAdapter().getItem(0);

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_simulate_notification));
		// The simulated notification is posted after the menu call returns, so it is awaited.
		Harness.waitUntil("a notification", () -> !notifications().isEmpty());
		Notification notification = notifications().get(0);
		assertTrue(text(notification), text(notification).contains("Yellow Chair") && text(notification).contains("45.00"));
		assertEquals(PriceReachedActivity.class.getName(), opens(notification).getComponent().getClassName());
		assertEquals(track.id.longValue(), opens(notification).getLongExtra(PriceReachedActivity.EXTRA_ITEM_REACHED_ID, -1));

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_simulate_notification_not_reached));
		Harness.waitUntil("the not reached notification", () -> opens(notifications().get(0)).getComponent()
				.getClassName().equals(ItemDetailActivity.class.getName()));
		// Still one notification: the not-reached one takes the place of the reached one rather
		// than adding another.
		assertEquals(1, notifications().size());
		assertEquals(track.id.longValue(), opens(notifications().get(0)).getLongExtra(ItemDetailActivity.EXTRA_ITEM_TO_DETAIL_ID, -1));
	}

	@Test
	public void simulatedNotificationWithoutTracksSaysNoItemsFound() {
		Harness.signIn(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for the adapter makes sure the empty track list has loaded before the menu item
		// reads it.
		Harness.waitUntil("the empty list", () -> ((ListView) main.findViewById(R.id.listItems)).getAdapter() != null);

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_simulate_notification));
		// With no tracks, the menu item toasts and posts nothing.
		Harness.waitForToast(app, R.string.no_items_found);
		assertTrue(notifications().isEmpty());
	}
}
