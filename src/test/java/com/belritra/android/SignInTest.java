/*
 * Drives LoginActivity under Robolectric through Facebook and Google sign-in, the
 * remembered-provider shortcut, refused sign-ins and sign-out, then checks the screen that
 * follows, the stored preferences and the user record the server holds. Each test starts from
 * Harness.begin in setUp. userWithTrack prepares a server user with one tracked product and then
 * clears the remembered provider and email. The device accounts set through
 * Session.setDeviceAccount and GoogleApiClient.setDeviceAccount decide who signs in when a button
 * is clicked. Harness.next takes the next started activity, and waitForList, waitForToast and
 * waitUntil block until the asynchronous results arrive.
 */
package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belritra.android.beans.model.ExternalService;
import com.belritra.android.beans.model.User;
import com.belritra.android.beans.model.UserExternalIdentification;
import com.belritra.android.utils.PreferencesUtils;
import com.facebook.Session;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
	}

	/** A user known to the server with one tracked product, signed out again with nothing remembered. */
	private String userWithTrack(String productName) throws Exception {
		String email = Harness.signIn(app);
		Harness.track(app, Harness.productPage(productName, "$120.00"), 100);
		// Harness.begin runs again once the track is saved. The two preference resets after it
		// make LoginActivity open with no remembered provider, so it shows its buttons instead of
		// signing in at once, as rememberedProviderSignsInAtOnceBehindTheProgressDialog shows.
		Harness.begin();
		PreferencesUtils.setLastLoginProvider(app, null);
		PreferencesUtils.setEmailLogged(app, null);
		return email;
	}

	private LoginActivity launch() {
		// setup() takes the activity through create, start and resume, so its views exist and can
		// be clicked straight away.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static String trackName(MainActivity main, int position) {
		// getChildAt counts only the rows that are laid out, so the position must be on screen;
		// after waitForList this holds for the first rows.
		View row = ((ListView) main.findViewById(R.id.listItems)).getChildAt(position);
		return ((TextView) row.findViewById(R.id.itemName)).getText().toString();
	}

	private static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void facebookSignInOpensTheUsersTracksAndIsRemembered() throws Exception {
		String email = userWithTrack("Facebook Camera");
		// The Facebook id is built from the email and the account shares that same email, so the
		// server matches the user that userWithTrack created.
		Session.setDeviceAccount("fb-" + email, "Facebook Tester", email);

		LoginActivity login = launch();
		login.findViewById(R.id.btnLoginFacebook).performClick();
		MainActivity main = Harness.next(app, MainActivity.class);

		Harness.waitForList(main, 1);
		assertEquals("Facebook Camera", trackName(main, 0));
		assertTrue(login.isFinishing());
		assertEquals(ExternalService.FACEBOOK, PreferencesUtils.getLastLoginProvider(app));
		assertEquals(email, PreferencesUtils.getEmailLogged(app));
		String gcmId = PreferencesUtils.getGcmRegistrationId(app);
		assertNotNull(gcmId);
		// The GCM registration id stored on the device must equal the identification of the first
		// notification entry the server keeps for this user. This shows that sign-in registered
		// the device.
		assertEquals(gcmId, Harness.deo.user(email).notifications.iterator().next().identification);
	}

	@Test
	public void facebookAccountWithoutEmailSignsInUnderAnAddressBuiltFromItsId() {
		// Replacing '@' in a fresh email gives an id that is unique on each run and contains no
		// '@'. The null email means the account shares no address, so the expected login email is
		// that id with a fixed domain added.
		String id = Harness.newEmail().replace('@', '-');
		Session.setDeviceAccount(id, "No Email Shared", null);

		launch().findViewById(R.id.btnLoginFacebook).performClick();
		Harness.waitForList(Harness.next(app, MainActivity.class), 0);

		String email = id + "@app-user.example";
		assertEquals(email, PreferencesUtils.getEmailLogged(app));
		assertEquals(id, Harness.deo.user(email).externalIds.iterator().next().externalCode);
	}

	@Test
	public void googleSignInSendsItsTokenAndOpensTheUsersTracks() throws Exception {
		String email = userWithTrack("Google Phone");
		// The argument order here is email, id, name, unlike Session.setDeviceAccount, which takes
		// id, name, email.
		GoogleApiClient.setDeviceAccount(email, "g-" + email, "Google Tester");

		launch().findViewById(R.id.sign_in_button).performClick();
		MainActivity main = Harness.next(app, MainActivity.class);

		Harness.waitForList(main, 1);
		assertEquals("Google Phone", trackName(main, 0));
		assertEquals(ExternalService.GOOGLE, PreferencesUtils.getLastLoginProvider(app));
		assertEquals(email, PreferencesUtils.getEmailLogged(app));
		User user = Harness.deo.user(email);
		UserExternalIdentification external = user.externalIds.iterator().next();
		assertEquals(ExternalService.GOOGLE, external.service);
		assertEquals("g-" + email, external.externalCode);
		// A non-null authKey on the stored Google identification shows that the token reached the
		// server along with the account id.
		assertNotNull(external.authKey);
		assertEquals(PreferencesUtils.getGcmRegistrationId(app), user.notifications.iterator().next().identification);
	}

	@Test
	public void rememberedProviderSignsInAtOnceBehindTheProgressDialog() throws Exception {
		String email = userWithTrack("Remembered Radio");
		PreferencesUtils.setLastLoginProvider(app, ExternalService.FACEBOOK);
		Session.setDeviceAccount("fb-" + email, "Facebook Tester", email);

		LoginActivity login = launch();
		// With a provider remembered, both buttons are hidden at launch and a ProgressDialog shows
		// until MainActivity has loaded its list.
		assertFalse(visible(login, R.id.btnLoginFacebook));
		assertFalse(visible(login, R.id.sign_in_button));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());

		Harness.waitForList(Harness.next(app, MainActivity.class), 1);
		assertFalse(progress.isShowing());
	}

	@Test
	public void facebookRefusalsShowTheirMessages() throws Exception {
		LoginActivity login = launch();

		// nobody signed in at Facebook
		login.findViewById(R.id.btnLoginFacebook).performClick();
		// An empty device account is refused by Facebook itself, so the denied message shows
		// before any request is sent to the server.
		Harness.waitForToast(app, R.string.login_facebook_denied);

		// an account without an email address is refused by the Deo server
		Session.setDeviceAccount("fb-noemail", "No Email", "");
		login.findViewById(R.id.btnLoginFacebook).performClick();
		Harness.waitForToast(app, R.string.deo_login_error);

		// the Deo server unreachable
		Session.setDeviceAccount("fb-unreachable", "Unreachable", Harness.newEmail());
		// Every later request goes to Harness.closedUrl, so this third click cannot reach the
		// server at all.
		Harness.pointRestClientAt(app, Harness.closedUrl());
		login.findViewById(R.id.btnLoginFacebook).performClick();
		Harness.waitForToast(app, R.string.deo_unavailable);

		// None of the three refusals may start an activity, leave the progress dialog up or
		// remember Facebook as the provider.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(PreferencesUtils.getLastLoginProvider(app));
	}

	@Test
	public void nobodyAtGoogleShowsThePlayServicesErrorDialog() {
		LoginActivity login = launch();
		login.findViewById(R.id.sign_in_button).performClick();
		// The progress dialog is captured before waiting, so the wait ends only when a different
		// dialog, the Play Services error, becomes the latest.
		Dialog progress = ShadowDialog.getLatestDialog();

		Harness.waitUntil("error dialog", () -> ShadowDialog.getLatestDialog() != progress);
		assertFalse(progress.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The Google failure is reported only through the dialog; no toast shows and no session
		// starts.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(DeoSession.isLogged());
	}

	@Test
	public void signOutClearsTheSessionAndShowsBothButtons() throws Exception {
		String email = userWithTrack("Signed Out Shoes");
		Session.setDeviceAccount("fb-" + email, "Facebook Tester", email);
		launch().findViewById(R.id.btnLoginFacebook).performClick();
		MainActivity main = Harness.next(app, MainActivity.class);
		Harness.waitForList(main, 1);

		// A RoboMenuItem with the logout id calls the handler directly, without inflating the
		// options menu.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));

		assertTrue(main.isFinishing());
		LoginActivity login = Harness.next(app, LoginActivity.class);
		assertFalse(DeoSession.isLogged());
		assertNull(DeoSession.token);
		assertNull(DeoSession.email);
		// Sign-out also closes the Facebook session, so the next launch cannot sign in again
		// quietly.
		assertNull(Session.getActiveSession());
		assertNull(PreferencesUtils.getLastLoginProvider(app));
		assertNull(PreferencesUtils.getEmailLogged(app));
		assertTrue(visible(login, R.id.btnLoginFacebook));
		assertTrue(visible(login, R.id.sign_in_button));
	}
}
