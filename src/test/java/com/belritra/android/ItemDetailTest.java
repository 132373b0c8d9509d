/*
 * Exercises ItemDetailActivity against the local Deo server. Each test signs in, tracks a product
 * page served by Harness's local store, opens the detail as the first list row's Details button
 * does, then reads or edits its views. Updates and removals are checked both through the toast
 * they show and through the server's own list of tracks. addServerHistory writes a past price
 * straight into the server's products map by reflection, so the chart spans more than one day.
 * Results from worker threads are awaited with Harness.waitUntil, which idles the main looper
 * between checks.
 */
package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritra.android.beans.model.Product;
import com.belritra.android.beans.model.ProductHistory;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.beans.model.WaitPeriodUnit;
import com.belritra.android.utils.UiUtils;
import com.belritra.deo.server.DeoServer;
import com.db.chart.model.Point;
import com.db.chart.view.LineChartView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemDetailTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
	}

	private static String text(ItemDetailActivity detail, int id) {
		// Returns the view's text as shown, including any leading space the activity adds before a
		// price.
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/** Clicks the button and waits for the toast it leads to. */
	private static String clickForToast(ItemDetailActivity detail, int id) {
		// Counting toasts rather than comparing their text lets repeated clicks that show the same
		// message each be awaited; a text check would pass at once on the second click of the loop
		// below.
		int shown = ShadowToast.shownToastCount();
		detail.findViewById(id).performClick();
		Harness.waitUntil("a toast", () -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Adds a reading of the product from days ago on the server (the stand-in only reads pages now). */
	@SuppressWarnings("unchecked")
	private static void addServerHistory(long productId, Calendar day, double price) throws Exception {
		// The private products field of DeoServer maps product ids to products; reflection opens
		// it so a reading can be added without the server fetching a page.
		Field products = DeoServer.class.getDeclaredField("products");
		products.setAccessible(true);
		// Locks the server object while appending to the product's history, so the append is
		// serialized with any code that synchronizes on that same object.
		synchronized (Harness.deo) {
			ProductHistory history = new ProductHistory();
			history.price = price;
			// The reading is dated to the given day; the chart starts from the earliest such date.
			history.checkedDate = day.getTime();
			((Map<Long, Product>) products.get(Harness.deo)).get(productId).productHistory.add(history);
		}
	}

	@Test
	public void detailShowsTheTrackAndUpdateSavesIt() throws Exception {
		Harness.signIn(app);
		Harness.track(app, Harness.productPage("Red kettle", "$40.00"), 30);
		Calendar threeDaysAgo = Calendar.getInstance();
		threeDaysAgo.add(Calendar.DATE, -3);
		// The product id comes from the server's track list; the reading sets 50 three days back,
		// while the page itself reads 40 today.
		addServerHistory(Harness.serverTracks(app).get(0).product.id, threeDaysAgo, 50);

		ItemDetailActivity detail = Harness.openDetail(app);
		assertEquals("Red kettle", text(detail, R.id.itemName));
		// The price keeps the page's currency sign and gets a leading space.
		assertEquals(" $40.00", text(detail, R.id.itemCurrentPrice));
		// The site shown is the host of the product URL, which Harness.page builds on 127.0.0.1.
		assertEquals("127.0.0.1", text(detail, R.id.itemCurrentPriceSite));
		// Harness.track asked for 30, shown with two decimals; the wait fields show the 3 WEEKS it
		// also sent.
		assertEquals("30.00", text(detail, R.id.edtTargetPrice));
		assertEquals("3", text(detail, R.id.edtTimeLeftValue));
		assertEquals("WEEKS", ((Spinner) detail.findViewById(R.id.edtTimeLeftUnit)).getSelectedItem().toString());
		// one point a day from the first reading to today, each day carrying the last price read
		LineChartView chart = detail.findViewById(R.id.linechart);
		assertEquals(View.VISIBLE, chart.getVisibility());
		List<Float> prices = new ArrayList<Float>();
		for (Point point : chart.getData().get(0).getEntries()) {
			prices.add(point.getValue());
		}
		// Days -3, -2 and -1 carry the 50 reading and today carries the page's 40, giving four
		// points in that order.
		assertEquals(List.of(50f, 50f, 50f, 40f), prices);
		// The first label is the date of the oldest reading, formatted the way the activity
		// formats chart labels.
		assertEquals(UiUtils.dateFormatForChart(threeDaysAgo.getTime()), chart.getData().get(0).getEntries().get(0).getLabel());

		((EditText) detail.findViewById(R.id.edtTargetPrice)).setText("35");
		((EditText) detail.findViewById(R.id.edtTimeLeftValue)).setText("5");
		((Spinner) detail.findViewById(R.id.edtTimeLeftUnit)).setSelection(WaitPeriodUnit.DAYS.ordinal());
		// On success the activity toasts, finishes, and the server then holds 35, 5 and DAYS.
		assertEquals(app.getString(R.string.item_on_track_updated_with_success), clickForToast(detail, R.id.btnUpdate));
		assertTrue(detail.isFinishing());
		UserProductTrack saved = Harness.serverTracks(app).get(0);
		assertEquals(35.0, saved.targetPrice, 0);
		assertEquals(5, saved.waitPeriodValue);
		assertEquals(WaitPeriodUnit.DAYS, saved.waitPeriodUnit);
	}

	@Test
	public void updateShowsInputErrorsOnTheFields() {
		Harness.signIn(app);
		Harness.track(app, Harness.productPage("Green kettle", "$40.00"), 30);
		ItemDetailActivity detail = Harness.openDetail(app);
		EditText target = detail.findViewById(R.id.edtTargetPrice);
		EditText period = detail.findViewById(R.id.edtTimeLeftValue);
		String withErrors = app.getString(R.string.item_with_errors);

		// An empty field and a lone dot are rejected, and so is 40, the current price, while 39.99
		// below it is accepted further down.
		for (String wrongTarget : new String[] { "", ".", "40" }) {
			target.setText(wrongTarget);
			assertEquals(withErrors, clickForToast(detail, R.id.btnUpdate));
			assertEquals(app.getString(R.string.invalid_target_price), target.getError().toString());
		}

		target.setText("39.99");
		// With a valid target and a zero wait, only the wait field carries an error, so errors are
		// set again per field on each click.
		period.setText("0");
		assertEquals(withErrors, clickForToast(detail, R.id.btnUpdate));
		assertNull(target.getError());
		assertEquals(app.getString(R.string.invalid_wait_period), period.getError().toString());
		assertTrue(!detail.isFinishing());
		// Nothing was sent: the server still holds the 30 set when tracking.
		assertEquals(30.0, Harness.serverTracks(app).get(0).targetPrice, 0);
	}

	@Test
	public void serverErrorsOnUpdatingOrLoadingSayDeoIsUnavailable() throws Exception {
		Harness.signIn(app);
		Harness.track(app, Harness.productPage("Grey kettle", "$40.00"), 30);
		// The id is read before requests are made to fail, since the server list cannot be read
		// afterwards.
		long id = Harness.serverTracks(app).get(0).id;
		ItemDetailActivity detail = Harness.openDetail(app);
		// From here RestClient talks to the local store, which answers every Deo path with 404.
		Harness.failRequests(app);

		detail.findViewById(R.id.btnUpdate).performClick();
		Harness.waitForDeoUnavailable(app);
		// A failed update keeps the detail open.
		assertFalse(detail.isFinishing());

		// A new detail built from only the track id loads the track itself, and that load fails
		// too; the second wait sees a new toast because the first wait reset them.
		Robolectric.buildActivity(ItemDetailActivity.class,
				new Intent(app, ItemDetailActivity.class).putExtra(ItemDetailActivity.EXTRA_ITEM_TO_DETAIL_ID, id)).setup();
		Harness.waitForDeoUnavailable(app);
	}

	@Test
	public void detailOfAProductWithoutPriceHasNoChart() {
		Harness.signIn(app);
		// The page has a title but no price element, so the product has no price to show.
		Harness.track(app, Harness.page("/no-price", "<html><body><h1 id=\"title\">Old radio</h1></body></html>"), 30);
		ItemDetailActivity detail = Harness.openDetail(app);
		assertEquals(" " + app.getString(R.string.currently_unavailable), text(detail, R.id.itemCurrentPrice));
		assertEquals(View.GONE, detail.findViewById(R.id.linechart).getVisibility());
	}

	@Test
	public void choosingAnotherOptionShowsItsPriceImageAndChart() {
		Harness.signIn(app);
		String small = Harness.productPage("Shirt S", "$10.00");
		String medium = Harness.productPage("Shirt M", "$12.00");
		String options = Harness.page("/shirt-options?id=1", "<html><body>"
				+ "<a class=\"a-touch-link\" href=\"" + small + "\"><img src=\"" + small + ".png\">Small <span itemprop=\"price\">$10.00</span></a>"
				+ "<a class=\"a-touch-link a-active\" href=\"" + medium + "\"><img src=\"" + medium + ".png\">Medium <span itemprop=\"price\">$12.00</span></a>"
				+ "</body></html>");
		// The options page is keyed with its query string, because the local store looks pages up
		// by the full request URI; its two links become the spinner entries and the one marked
		// a-active starts selected.
		Harness.track(app, Harness.page("/shirt", "<html><body><h1 id=\"title\">Shirt</h1><span itemprop=\"price\">$12.00</span>"
				+ "<a id=\"options\" href=\"" + options + "\">Sizes</a></body></html>"), 11);

		ItemDetailActivity detail = Harness.openDetail(app);
		Spinner spinner = detail.findViewById(R.id.edtOptions);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.itemOptions).getVisibility());
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("Small", spinner.getAdapter().getItem(0).toString());
		assertEquals("Medium", spinner.getSelectedItem().toString());
		assertEquals(" $12.00", text(detail, R.id.itemCurrentPrice));

		spinner.setSelection(0);
		// Picking another option loads it on a worker thread; the price text is the sign that it
		// is done.
		Harness.waitUntil("the small shirt", () -> text(detail, R.id.itemCurrentPrice).equals(" $10.00"));
		ImageView image = detail.findViewById(R.id.itemImage);
		// The image URI must start with the Small page's png, the image given in its option link.
		assertTrue(ImageLoader.getInstance().getLoadingUriForView(image).startsWith(small + ".png"));
		LineChartView chart = detail.findViewById(R.id.linechart);
		assertEquals(View.VISIBLE, chart.getVisibility());
		// The chart's first point now shows the small shirt's 10.
		assertEquals(10f, chart.getData().get(0).getEntries().get(0).getValue(), 0);
	}

	@Test
	public void removeAsksThenRemovesTheTrackAndCloses() {
		Harness.signIn(app);
		Harness.track(app, Harness.productPage("Blue kettle", "$40.00"), 30);
		ItemDetailActivity detail = Harness.openDetail(app);

		detail.findViewById(R.id.btnRemove).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Remove asks first; confirming with the positive button removes the track, closes the
		// detail and toasts, and the server list is then empty.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.waitUntil("the detail to close", detail::isFinishing);
		assertEquals(app.getString(R.string.item_removed_from_tracking), ShadowToast.getTextOfLatestToast());
		assertTrue(Harness.serverTracks(app).isEmpty());
	}
}
