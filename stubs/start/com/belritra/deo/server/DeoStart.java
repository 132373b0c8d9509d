// Start of the app with the Deo server stand-in (DeoServer), under Robolectric as the Android host.
package com.belritra.deo.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritra.android.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with the Deo server stand-in: starts DeoServer on a local port, then launches
 * the app under Robolectric as Android launches it (the MAIN/LAUNCHER intent of the manifest) with
 * SERVER_URL pointing at the stand-in, and prints what the launched screen shows. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DeoStart {

	public static void main(String[] args) throws Exception {
		DeoServer deo = DeoServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Deo server stand-in at " + deo.url());
		System.setProperty("deo.url", deo.url());
		Result result = new JUnitCore().run(DeoStart.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		deo.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PreferencesUtils.setServerUrl(context, System.getProperty("deo.url"));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Launched " + info.activityInfo.name + " (" + info.loadLabel(context.getPackageManager()) + "), the screen shows:");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
