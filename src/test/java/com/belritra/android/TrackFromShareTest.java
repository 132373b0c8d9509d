/*
 * Feeds shared text to TrackFromShareActivity as a plain-text SEND intent and checks the product
 * it resolves, the track it creates, and the messages shown when a link cannot be used. setUp
 * signs in before every test. share first checks that the package manager routes such a share to
 * this activity, then builds the activity with the resulting intent. waitShown waits until the
 * product detail layout becomes visible, which the tests need before they read product fields.
 * price reads the current-price text, whose format includes a leading space.
 */
package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belritra.android.beans.ResolverFilter;
import com.belritra.android.beans.model.ExternalService;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.PreferencesUtils;
import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackFromShareTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
		Harness.signIn(app);
	}

	/** Shares the text with the app as another app does: Android picks the activity for the share. */
	private TrackFromShareActivity share(String text) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
		// resolveActivity returns null when no activity answers, so a missing manifest filter
		// makes this line throw; any other activity answering fails the assert below.
		String chosen = app.getPackageManager().resolveActivity(send, 0).activityInfo.name;
		assertEquals(TrackFromShareActivity.class.getName(), chosen);
		// setClassName makes the intent explicit, so the activity is built with the same extras it
		// would receive from a real share.
		return Robolectric.buildActivity(TrackFromShareActivity.class, send.setClassName(app, chosen)).setup().get();
	}

	private static void waitShown(TrackFromShareActivity activity) {
		Harness.waitUntil("the product", () -> activity.findViewById(R.id.layoutDetailItem).getVisibility() == View.VISIBLE);
	}

	private static String price(TrackFromShareActivity activity) {
		return ((TextView) activity.findViewById(R.id.itemCurrentPrice)).getText().toString();
	}

	@Test
	public void sharedLinkIsResolvedAndTracked() {
		String url = Harness.productPage("Blue lamp", "$25.50");
		// The link sits inside other words, so the activity has to pick the URL out of the text
		// rather than take the whole extra.
		TrackFromShareActivity activity = share("Look at this lamp " + url + " it is nice");
		waitShown(activity);
		assertEquals("Blue lamp", ((TextView) activity.findViewById(R.id.itemName)).getText().toString());
		// The price is shown with a leading space and a space after the currency sign; for example
		// "$25.50" on the page becomes " $ 25.50".
		assertEquals(" $ 25.50", price(activity));

		((EditText) activity.findViewById(R.id.edtTargetPrice)).setText("20");
		activity.findViewById(R.id.btnTrack).performClick();
		Harness.waitUntil("the track", activity::isFinishing);
		assertEquals(app.getString(R.string.item_on_track_created_with_success), ShadowToast.getTextOfLatestToast());
		UserProductTrack track = Harness.serverTracks(app).get(0);
		assertEquals("Blue lamp", track.product.name);
		assertEquals(url, track.productUrlOriginal);
		// The typed text "20" becomes a target price of 20.0, compared exactly with a delta of 0.
		assertEquals(20.0, track.targetPrice, 0);
	}

	@Test
	public void productWithVariantsAsksToChooseAnOptionBeforeTracking() {
		String small = Harness.productPage("Cap S", "$10.00");
		String large = Harness.productPage("Cap L", "$14.00");
		// The options page lists the two variants as links, with the first one marked active. The
		// product page reaches it through the link whose id is "options".
		String options = Harness.page("/cap-options?id=1", "<html><body>"
				+ "<a class=\"a-touch-link a-active\" href=\"" + small + "\">Small <span itemprop=\"price\">$10.00</span></a>"
				+ "<a class=\"a-touch-link\" href=\"" + large + "\">Large <span itemprop=\"price\">$14.00</span></a></body></html>");
		TrackFromShareActivity activity = share(Harness.page("/cap", "<html><body><h1 id=\"title\">Cap</h1>"
				+ "<span itemprop=\"price\">$10.00</span><a id=\"options\" href=\"" + options + "\">Sizes</a></body></html>"));
		waitShown(activity);
		// When a product has variants, no price is shown until an option is picked; the prompt
		// fills the price field instead.
		assertEquals(" " + app.getString(R.string.choose_an_option), price(activity));
		Spinner spinner = activity.findViewById(R.id.edtOptions);
		assertEquals(app.getString(R.string.choose_an_option), spinner.getSelectedItem().toString());
		// The prompt is item 0 of the spinner, so the two options follow as items 1 and 2 and
		// "Large" is item 2.
		assertEquals("Large", spinner.getAdapter().getItem(2).toString());

		((EditText) activity.findViewById(R.id.edtTargetPrice)).setText("8");
		// The toast count is taken before the click, so the wait detects a new toast even if the
		// same text was shown earlier.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.btnTrack).performClick();
		Harness.waitUntil("the refusal", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals(app.getString(R.string.choose_an_option_error), ShadowToast.getTextOfLatestToast());
		// The refused click must not create a track on the server.
		assertTrue(Harness.serverTracks(app).isEmpty());

		spinner.setSelection(2);
		Harness.waitUntil("the large cap", () -> price(activity).equals(" $14.00"));
	}

	@Test
	public void linksThatCannotBeResolvedAreReportedAndTheScreenCloses() {
		ResolverFilter odd = new ResolverFilter();
		odd.url = "httpx://127.0.0.1/cap";
		// The refusal text is asked from the server's product service first, so the toast is
		// compared with whatever message the server gives for this URL.
		String refusal = RestClient.getProductService(app).resolve(odd).errorMessage;
		TrackFromShareActivity activity = share("Odd link " + odd.url);
		Harness.waitUntil("the server's refusal", activity::isFinishing);
		assertEquals(refusal, ShadowToast.getTextOfLatestToast());

		String gone = Harness.page("/gone", "");
		// The page is registered to get its URL and then removed, so the link is well formed but
		// fetching it fails.
		Harness.PAGES.remove("/gone");
		TrackFromShareActivity missing = share(gone);
		Harness.waitUntil("the failed fetch", missing::isFinishing);
		assertEquals(app.getString(R.string.item_could_not_be_resolved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void textWithoutALinkOrAServerErrorIsReported() throws Exception {
		share("No link in this text");
		Harness.waitForToast(app, R.string.url_was_not_sent);

		// After failRequests, the share of a valid product page must end in the unavailable
		// message instead of showing the product.
		Harness.failRequests(app);
		share(Harness.productPage("Red vase", "$12.00"));
		Harness.waitForDeoUnavailable(app);
	}

	@Test
	public void linkSharedWhileSignedOutIsShownAfterSignIn() throws Exception {
		// Beginning again after the sign-in in setUp leaves the app signed out. The remembered
		// Facebook provider lets the LoginActivity that follows sign in by itself.
		Harness.begin();
		String email = Harness.newEmail();
		PreferencesUtils.setLastLoginProvider(app, ExternalService.FACEBOOK);
		Session.setDeviceAccount("fb-" + email, "Facebook Tester", email);

		// A share made while signed out finishes at once and starts LoginActivity; after sign-in,
		// TrackFromShareActivity starts again and shows the shared product.
		assertTrue(share(Harness.productPage("Green vase", "$12.00")).isFinishing());
		Harness.next(app, LoginActivity.class);
		TrackFromShareActivity activity = Harness.next(app, TrackFromShareActivity.class);
		waitShown(activity);
		assertEquals("Green vase", ((TextView) activity.findViewById(R.id.itemName)).getText().toString());
	}
}
