/*
 * Checks the help and feedback paths of MainActivity's menu. Each test signs a new user in on the
 * local Deo server through Harness, builds MainActivity with Robolectric, picks a menu item and
 * reads the Intent the app starts next from the application's shadow. The help test then builds
 * HelpActivity from that Intent and drives its WebView clients into and out of a fullscreen custom
 * view before clicking Contact us. Both tests end in assertContactMessage, which reads
 * DeoSession.email as set by the latest Harness.signIn.
 */
package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Help and feedback. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Harness.begin clears the DeoSession fields and rebuilds RestClient, so no test sees an
		// earlier test's sign-in.
		app = Harness.begin();
	}

	/**
	 * Harness.signIn makes a new email on each call, so calling this twice leaves DeoSession
	 * holding the second user.
	 */
	private MainActivity signedInMain() {
		Harness.signIn(app);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The feedback stand-in's contact message, from the signed-in user. */
	private void assertContactMessage(Intent intent) {
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto", intent.getData().getScheme());
		// The body must name the current DeoSession.email in angle brackets; the body itself is
		// the failure message, so a mismatch shows what was written.
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT), intent.getStringExtra(Intent.EXTRA_TEXT).contains("<" + DeoSession.email + ">"));
	}

	@Test
	public void helpShowsTheVideoPageInAndOutOfFullscreenAndContactUsWritesAndCloses() {
		signedInMain().onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		// getNextStartedActivity takes the Intent off the shadow's queue, so the later call after
		// Contact us sees only the mail Intent.
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		String url = shadowOf((WebView) activity.findViewById(R.id.helpVideo)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http"));

		// a link followed in the page plays its video fullscreen, then leaves it
		WebView page = activity.findViewById(R.id.helpVideo);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://video.example/watch");
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		View video = new View(activity);
		boolean[] hidden = new boolean[1];
		// The callback only sets hidden[0] when the activity calls it, which the check after
		// onHideCustomView relies on.
		chrome.onShowCustomView(video, () -> hidden[0] = true);
		assertEquals(View.GONE, activity.findViewById(R.id.linearlayout).getVisibility());
		chrome.onHideCustomView();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearlayout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.fullscreen_custom_content).getVisibility());
		assertNull(video.getParent());
		assertTrue(hidden[0]);

		activity.findViewById(R.id.btnContactUs).performClick();
		assertContactMessage(shadowOf(app).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void feedbackMenuWritesFromTheSignedInUserAlsoAfterAnotherOne() {
		// The first user is signed in and its screen built, then a second user replaces it; the
		// message must carry the second email.
		signedInMain();
		signedInMain().onOptionsItemSelected(new RoboMenuItem(R.id.action_feedback));
		assertContactMessage(shadowOf(app).getNextStartedActivity());
	}
}
