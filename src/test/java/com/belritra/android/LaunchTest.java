/*
 * Checks that the app's launcher entry resolves to LoginActivity and that the login screen built
 * from that launch Intent shows both the Facebook and the Google sign-in buttons. setUp has
 * cleared any session, so login starts signed out.
 */
package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Harness.begin();
	}

	@Test
	public void launcherOpensLoginWithBothSignInButtons() {
		// setPackage limits the lookup to this app's own activities.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
		assertEquals(LoginActivity.class.getName(), info.activityInfo.name);

		// The Intent gets the resolved class name so the activity is built from the launch Intent
		// itself.
		Activity login = Robolectric.buildActivity(LoginActivity.class, launch.setClassName(app, info.activityInfo.name))
				.setup().get();
		assertTrue(login.findViewById(R.id.btnLoginFacebook).getVisibility() == View.VISIBLE);
		assertTrue(login.findViewById(R.id.sign_in_button).getVisibility() == View.VISIBLE);
	}
}
