/*
 * Checks PriceReachedActivity as a tap on a reached-price notification opens it. tracked creates a
 * track on the local Deo server and reads it back filtered by product name; openFromNotification
 * posts the notification through GcmIntentService.sendNotification and builds the activity from
 * the PendingIntent's saved Intent. The activity then loads the track itself, so the tests wait
 * for its detail layout to show or for a toast.
 */
package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.rest.client.RestClient;
import com.db.chart.model.LineSet;
import com.db.chart.view.ChartView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The price reached screen, opened from the notification of a reached price. */
@RunWith(RobolectricTestRunner.class)
public class PriceReachedTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
	}

	/** Tracks a product and returns its track as the server lists it. */
	private UserProductTrack tracked(String name, String price, double target) {
		Harness.track(app, Harness.productPage(name, price), target);
		// The name filter picks this product's track; get(0) takes the first match.
		return RestClient.getUserService(app).track(DeoSession.token, name, null, true).result.get(0);
	}

	/** Posts the reached price notification of the track and opens what tapping it opens. */
	private PriceReachedActivity openFromNotification(UserProductTrack track) {
		// The email is the signed-in one and reached is true, so the posted notification opens
		// PriceReachedActivity; each test starts with no notifications, so it is the first.
		GcmIntentService.sendNotification(DeoSession.email, track.id, track.product.getLowestPrice(), track.product.name, true, app);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		return Robolectric.buildActivity(PriceReachedActivity.class, intent).setup().get();
	}

	private static String text(PriceReachedActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheReachedTrackAndKeepTrackingGoesBack() {
		Harness.signIn(app);
		PriceReachedActivity activity = openFromNotification(tracked("Silver Watch", "$120.00", 100));
		// The detail layout turns visible once the track has loaded.
		Harness.waitUntil("the track shown", () -> activity.findViewById(R.id.layoutDetailItem).getVisibility() == View.VISIBLE);

		assertEquals("Silver Watch", text(activity, R.id.itemName));
		assertEquals(" $120.00", text(activity, R.id.itemCurrentPrice));
		// The target of 100 is shown as a price with the currency and a leading space, like the
		// current price.
		assertEquals(" $100.00", text(activity, R.id.txtTargetPrice));
		ChartView chart = (ChartView) activity.findViewById(R.id.linechart);
		assertEquals(View.VISIBLE, chart.getVisibility());
		LineSet line = chart.getData().get(0);
		// The chart's last point is the current price of 120.
		assertEquals(120f, line.getEntries().get(line.size() - 1).getValue(), 0.001f);

		activity.findViewById(R.id.btnKeepTracking).performClick();
		// Keep tracking only closes the screen.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void serverErrorSaysDeoIsUnavailable() throws Exception {
		Harness.signIn(app);
		UserProductTrack track = tracked("Brass Lamp", "$80.00", 60);
		// The track is made before requests fail; only the activity's own load of it then meets
		// the 404.
		Harness.failRequests(app);

		PriceReachedActivity activity = openFromNotification(track);
		Harness.waitForDeoUnavailable(app);
		// After the failure the detail layout stays INVISIBLE.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutDetailItem).getVisibility());
	}

	@Test
	public void trackRemovedInTheMeantimeSaysSo() {
		Harness.signIn(app);
		UserProductTrack track = tracked("Copper Pan", "$80.00", 60);
		// The track is removed on the server before the notification opens it, so the activity's
		// load finds nothing and toasts item_was_removed.
		RestClient.getUserService(app).removeTrack(DeoSession.token, track.id, null);

		PriceReachedActivity activity = openFromNotification(track);
		Harness.waitForToast(app, R.string.item_was_removed);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutDetailItem).getVisibility());
	}
}
