/*
 * Checks the list of tracked products in MainActivity: row contents and formats, unavailable
 * prices, the empty state with pull-to-refresh, a rejected token, search, removal and its
 * failures, and the store status flag. setUp begins a session and signs in. Tests create tracks on
 * the server through Harness.track before launching, so the first load already contains them. The
 * row and text helpers read laid-out child views, and search drives the search dialog and launches
 * a new MainActivity with the intent it started.
 */
package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import java.lang.reflect.Field;
import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackedItemsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
		Harness.signIn(app);
	}

	private MainActivity launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static ListView list(MainActivity main) {
		return (ListView) main.findViewById(R.id.listItems);
	}

	private static View row(MainActivity main, int position) {
		return list(main).getChildAt(position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}


	@Test
	public void rowsShowNamePriceSiteTargetAndTimeLeft() {
		// The page declares a canonical link on the Amazon store, so its row shows the provider
		// icon and an empty site name. The lamp's plain page shows its host instead.
		String amazon = Harness.page("/amazon/" + Harness.newEmail(), "<html><head><link rel=\"canonical\" href=\"https://www.amazon.com/dp/"
				+ Harness.newEmail() + "\"></head><body><h1 id=\"title\">Amazon Kettle</h1><span itemprop=\"price\">$1,234.5</span></body></html>");
		Harness.track(app, amazon, 1000);
		String lamp = Harness.productPage("Store Lamp", "$19.99");
		Harness.track(app, lamp, 15.5);

		MainActivity main = launch(null);
		Harness.waitForList(main, 2);

		View first = row(main, 0);
		assertEquals("Amazon Kettle", text(first, R.id.itemName));
		// The page price "$1,234.5" is shown with a grouping comma, two decimals and a leading
		// space, as " $1,234.50".
		assertEquals(" $1,234.50", text(first, R.id.itemCurrentPrice));
		assertNotNull(((ImageView) first.findViewById(R.id.itemCurrentPriceProvider)).getDrawable());
		assertEquals("", text(first, R.id.itemCurrentPriceSite));
		assertEquals(" $1,000.00", text(first, R.id.itemTargetPrice));
		assertEquals(app.getString(R.string.time_left) + " 3 WEEKS", text(first, R.id.itemTimeLeft));

		View second = row(main, 1);
		assertEquals("Store Lamp", text(second, R.id.itemName));
		assertEquals(" $19.99", text(second, R.id.itemCurrentPrice));
		assertNull(((ImageView) second.findViewById(R.id.itemCurrentPriceProvider)).getDrawable());
		assertEquals(URI.create(lamp).getHost(), text(second, R.id.itemCurrentPriceSite));
		assertEquals(" $15.50", text(second, R.id.itemTargetPrice));
		assertEquals(View.GONE, main.findViewById(R.id.noItems).getVisibility());

		// the lamp's row, with its image, recycled for the kettle, which has none
		ImageView image = (ImageView) second.findViewById(R.id.itemImage);
		image.setImageDrawable(new ColorDrawable(Color.YELLOW));
		// Passing the lamp's row as the recycled view for position 0 checks that the adapter
		// clears an image the kettle lacks. Without that, the yellow drawable would stay on
		// screen.
		list(main).getAdapter().getView(0, second, list(main));
		assertNull(image.getDrawable());
	}

	@Test
	public void unavailablePriceShowsCurrentlyUnavailable() {
		// The page has a title but no price span, which the list shows as currently unavailable.
		Harness.track(app, Harness.page("/gone/" + Harness.newEmail(), "<html><body><h1 id=\"title\">Sold Out Drone</h1></body></html>"), 10);

		MainActivity main = launch(null);
		Harness.waitForList(main, 1);

		View row = row(main, 0);
		assertEquals(" " + app.getString(R.string.currently_unavailable), text(row, R.id.itemCurrentPrice));
		// The provider icon and site name become INVISIBLE rather than GONE, so the row keeps its
		// layout.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.itemCurrentPriceProvider).getVisibility());
		assertEquals(View.INVISIBLE, row.findViewById(R.id.itemCurrentPriceSite).getVisibility());
	}

	@Test
	public void emptyListShowsNoItemsAndPullToRefreshLoadsAgain() throws Exception {
		MainActivity main = launch(null);
		Harness.waitForList(main, 0);
		assertEquals(View.VISIBLE, main.findViewById(R.id.noItems).getVisibility());
		assertFalse(main.isFinishing());

		// The track is added on the server after the first load, so only the refresh can bring it
		// into the list.
		Harness.track(app, Harness.productPage("Fresh Bread Maker", "$80.00"), 60);
		SwipeRefreshLayout layout = (SwipeRefreshLayout) main.findViewById(R.id.swiperefresh);
		pullToRefresh(layout);

		Harness.waitForList(main, 1);
		assertFalse(layout.isRefreshing());
		assertEquals("Fresh Bread Maker", text(row(main, 0), R.id.itemName));
		assertEquals(View.GONE, main.findViewById(R.id.noItems).getVisibility());
	}

	/**
	 * Pulls the list down; the layout calls its OnRefreshListener when its spinner animation ends,
	 * which Robolectric does not run, so the listener is called as the layout would.
	 */
	private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
		// All events share the down time t; the pointer moves from y 10 to 100 and then to 1000,
		// far enough to start a refresh before it is released.
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 100, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 1000, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 1000, 0));
		assertTrue(layout.isRefreshing());
		// The listener is read from the private field mListener, so a support library that renames
		// the field breaks this test.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	@Test
	public void rejectedTokenSignsOut() {
		// The server does not accept this token, so the first list load is refused and the
		// activity must sign out.
		DeoSession.token = "no-longer-valid";

		MainActivity main = launch(null);

		// The one-element array lets the lambda keep the intent it finds, since
		// getNextStartedActivity removes the intent it returns.
		Intent[] started = new Intent[1];
		Harness.waitUntil("LoginActivity started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
		assertNull(DeoSession.token);
		assertFalse(DeoSession.isLogged());
	}

	private MainActivity search(MainActivity main, String text) {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(text);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the click handling that starts the search activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(text, intent.getStringExtra(MainActivity.EXTRA_ITEM_TO_SEARCH));
		// The new MainActivity is built from the started intent, so the search term arrives as
		// EXTRA_ITEM_TO_SEARCH, as it would on a device.
		return launch(intent);
	}

	@Test
	public void searchShowsOnlyTheMatchingTracks() {
		Harness.track(app, Harness.productPage("Red Kettle", "$30.00"), 20);
		Harness.track(app, Harness.productPage("Toaster", "$40.00"), 20);
		Harness.track(app, Harness.productPage("Blue kettle", "$35.00"), 20);
		MainActivity main = launch(null);
		Harness.waitForList(main, 3);

		MainActivity found = search(main, "Kettle");

		Harness.waitForList(found, 2);
		// The match ignores case: "Kettle" finds "Red Kettle" and "Blue kettle" but not "Toaster",
		// and the two keep the order in which they were tracked.
		assertEquals("Red Kettle", text(row(found, 0), R.id.itemName));
		assertEquals("Blue kettle", text(row(found, 1), R.id.itemName));
		assertFalse(found.isFinishing());
	}

	@Test
	public void searchWithoutMatchSaysNoItemsFoundAndCloses() {
		Harness.track(app, Harness.productPage("Garden Hose", "$25.00"), 20);
		MainActivity main = launch(null);
		Harness.waitForList(main, 1);

		MainActivity found = search(main, "piano");

		Harness.waitForToast(app, R.string.no_items_found);
		// A search with no match shows a toast and closes its screen, leaving the original list
		// behind it.
		assertTrue(found.isFinishing());
	}

	private static AlertDialog askToRemove(MainActivity main, int position) {
		row(main, position).findViewById(R.id.btnRemove).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.are_you_sure), shadowOf(question).getMessage().toString());
		return question;
	}

	@Test
	public void removeAsksThenRemovesOnTheServerAndReloads() {
		Harness.track(app, Harness.productPage("Old Radio", "$50.00"), 40);
		Harness.track(app, Harness.productPage("New Radio", "$90.00"), 70);
		MainActivity main = launch(null);
		Harness.waitForList(main, 2);

		// Only the positive answer sends the removal; the reload that follows leaves the second
		// track as the only row.
		askToRemove(main, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Harness.waitForToast(app, R.string.item_removed_from_tracking);
		Harness.waitForList(main, 1);
		assertEquals("New Radio", text(row(main, 0), R.id.itemName));
		assertEquals(1, Harness.serverTracks(app).size());
	}

	@Test
	public void serverErrorsOnRemovingOrLoadingSayDeoIsUnavailable() throws Exception {
		Harness.track(app, Harness.productPage("Desk Fan", "$30.00"), 20);
		MainActivity main = launch(null);
		Harness.waitForList(main, 1);
		// Requests start failing only after the list has loaded, so both the removal and a fresh
		// launch meet the failure.
		Harness.failRequests(app);

		askToRemove(main, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.waitForDeoUnavailable(app);

		MainActivity failed = launch(null);
		Harness.waitForDeoUnavailable(app);
		// The failed load must still stop the refresh spinner.
		assertFalse(((SwipeRefreshLayout) failed.findViewById(R.id.swiperefresh)).isRefreshing());
	}

	@Test
	public void answeringNoToRemoveChangesNothing() {
		Harness.track(app, Harness.productPage("Kept Clock", "$50.00"), 40);
		MainActivity main = launch(null);
		Harness.waitForList(main, 1);

		AlertDialog question = askToRemove(main, 0);
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling processes the dismissal before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(question.isShowing());
		assertEquals(1, Harness.serverTracks(app).size());
		assertEquals(1, list(main).getAdapter().getCount());
		// No toast at all shows that nothing was sent to the server.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storeStatusReachesTheListenerAndTheScreens() {
		// The flag is set to true before launch; it reads false after the launch and the idle,
		// once the store status has reached the listener.
		ParentActivity.amazonPurchaseSupported = true;

		launch(null);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(AmazonPurchasingListener.getInstance().isSDKInitialized());
		assertFalse(ParentActivity.amazonPurchaseSupported);
	}
}
