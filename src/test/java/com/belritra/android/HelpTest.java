package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Job 16: help and feedback. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
	}

	private MainActivity signedInMain() {
		Harness.signIn(app);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The feedback stand-in's contact message, from the signed-in user. */
	private void assertContactMessage(Intent intent) {
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto", intent.getData().getScheme());
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT), intent.getStringExtra(Intent.EXTRA_TEXT).contains("<" + DeoSession.email + ">"));
	}

	@Test
	public void helpShowsTheVideoPageAndContactUsWritesAndCloses() {
		signedInMain().onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
		Intent help = shadowOf(app).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		String url = shadowOf((WebView) activity.findViewById(R.id.helpVideo)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http"));

		activity.findViewById(R.id.btnContactUs).performClick();
		assertContactMessage(shadowOf(app).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void feedbackMenuWritesFromTheSignedInUserAlsoAfterAnotherOne() {
		signedInMain();
		signedInMain().onOptionsItemSelected(new RoboMenuItem(R.id.action_feedback));
		assertContactMessage(shadowOf(app).getNextStartedActivity());
	}
}
