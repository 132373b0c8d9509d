/*
 * Robolectric tests for the Buy now button. Each test serves a page through Harness, tracks it,
 * clicks the button from the track list, the detail screen or the price-reached screen, then
 * checks the started activity intent or the toast. The page markup picks the case: a canonical
 * store link, a partner meta tag, a plain page, or no price.
 */
package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.belritra.android.rest.client.RestClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyNowTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Every test starts from a fresh app with a signed-in session.
		app = Harness.begin();
		Harness.signIn(app);
	}

	/**
	 * Serves a page under path with the given head and price markup, tracks it through Harness and
	 * returns its url for the assertions.
	 */
	private String trackPage(String path, String head, String price) {
		String url = Harness.page(path, "<html><head>" + head + "</head><body><h1 id=\"title\">Item " + path
				+ "</h1>" + price + "</body></html>");
		Harness.track(app, url, 1);
		return url;
	}

	@Test
	public void amazonProductOpensTheStoreAppWhereInstalledElseTheBrowser() {
		trackPage("/amazon-book", "<link rel=\"canonical\" href=\"https://www.amazon.com/dp/B00TEST123\">",
				"<span itemprop=\"price\">$9.00</span>");
		View buyNow = Harness.firstTrackRow().findViewById(R.id.btnBuyNow);

		// With no store app registered, the click must fall back to a browser view of the
		// canonical link.
		buyNow.performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.amazon.com/dp/B00TEST123", browser.getDataString());

		IntentFilter deepLinks = new IntentFilter(Intent.ACTION_VIEW);
		deepLinks.addCategory(Intent.CATEGORY_DEFAULT);
		deepLinks.addDataScheme("com.amazon.mobile.shopping");
		ComponentName storeApp = new ComponentName("com.amazon.mShop.android.shopping", "com.amazon.mShop.home.HomeActivity");
		// Registering an activity with a VIEW filter for the deep-link scheme lets the same click
		// resolve to the store app.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(storeApp);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(storeApp, deepLinks);
		buyNow.performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The product id from the canonical link moves into the deep link's products path.
		assertEquals("com.amazon.mobile.shopping://www.amazon.com/products/B00TEST123", store.getDataString());
	}

	@Test
	public void twoTapPartnerProductOpensItsCheckoutPageFromTheDetail() throws Exception {
		String url = trackPage("/partner-lamp", "<meta name=\"partner\" content=\"TWO_TAP\">", "<span itemprop=\"price\">$30.00</span>");
		// This button is on the detail screen, not on the list row.
		Harness.openDetail(app).findViewById(R.id.btnBuyNow).performClick();
		Intent twoTap = shadowOf(app).getNextStartedActivity();
		assertEquals(TwoTapActivity.class.getName(), twoTap.getComponent().getClassName());
		assertEquals(url, twoTap.getDataString());

		// Building TwoTapActivity from the started intent shows that the intent alone is enough to
		// load the checkout page.
		TwoTapActivity checkout = Robolectric.buildActivity(TwoTapActivity.class, twoTap).setup().get();
		String loaded = shadowOf((WebView) checkout.findViewById(R.id.twotap_webview)).getLastLoadedUrl();
		assertTrue(loaded, loaded.startsWith("https://checkout.twotap.com/?"));
		// The tracked url must appear encoded as the products parameter, with other parameters on
		// both sides, hence the ampersands.
		assertTrue(loaded, loaded.contains("&products=" + Uri.encode(url) + "&"));
	}

	@Test
	public void otherProductOpensTheBrowserFromThePriceReachedScreen() {
		String url = trackPage("/desk", "", "<span itemprop=\"price\">$80.00</span>");
		// The track id comes from the server so that PriceReachedActivity can be opened directly
		// with its extra.
		long trackId = RestClient.getUserService(app).track(DeoSession.token, null, null, true).result.get(0).id;
		PriceReachedActivity reached = Robolectric.buildActivity(PriceReachedActivity.class,
				new Intent(app, PriceReachedActivity.class).putExtra(PriceReachedActivity.EXTRA_ITEM_REACHED_ID, trackId)).setup().get();
		// The screen fills in after the track loads, so waitUntil polls until the detail layout
		// shows.
		Harness.waitUntil("the track", () -> reached.findViewById(R.id.layoutDetailItem).getVisibility() == View.VISIBLE);

		reached.findViewById(R.id.btnBuyNow).performClick();
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url, browser.getDataString());
	}

	@Test
	public void productWithoutPriceIsUnavailable() {
		trackPage("/sold-out", "", "");
		Harness.firstTrackRow().findViewById(R.id.btnBuyNow).performClick();
		// A page with no price gives the unavailable toast, and assertNull shows that no activity
		// was started.
		assertEquals(app.getString(R.string.currently_unavailable_message), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
