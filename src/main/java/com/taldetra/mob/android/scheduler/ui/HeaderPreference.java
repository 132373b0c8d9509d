/*
 * Draws a custom header row for a preference screen: a bold, centred line and, unless the
 * application meta-data flag SchedulerPreferenceActivity.showSlimHeader is true, a second line
 * plus a click handler that opens an information dialog. The dialog's neutral button starts a
 * browser at a web page whose query string carries the app's package name. The header stores no
 * value.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HeaderPreference extends Preference {

	public HeaderPreference(Context context) {
		super(context);
		// Not persistent, so showing or clicking this header writes nothing to shared preferences.
		setPersistent(false);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());
		// Both text views share these parameters: width and height wrap the text, and the text is
		// centred horizontally with weight 1.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.weight = 1;

		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView text1 = new TextView(getContext());
		text1.setText(getTitle());
		text1.setTextSize(18f);
		text1.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		text1.setGravity(Gravity.CENTER_HORIZONTAL);
		text1.setLayoutParams(params);
		text1.setTextColor(Color.parseColor("#FABE53"));
		text1.setText("Powered by TaldeTra SDK");
		layout.addView(text1);
		
		// Read from the application meta-data through MetaDataUtils; if the key is absent, the
		// default false gives the full header.
		boolean showSlimHeader = MetaDataUtils.getBoolean(this.getContext(), "SchedulerPreferenceActivity.showSlimHeader", false);

		if (!showSlimHeader) {
			TextView text2 = new TextView(getContext());
			text2.setText(getTitle());
			text2.setTextSize(14f);
			text2.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			text2.setGravity(Gravity.CENTER_HORIZONTAL);
			text2.setTextColor(Color.parseColor("#53B9FA"));
			text2.setLayoutParams(params);
			text2.setText("Android Developer? Add TaldeTra SDK to your App for free. Click to learn more.");
			layout.addView(text2);
			layout.setId(999);
			// The listener is set only in the full-header case, and onCreateView sets it again
			// each time the view is created.
			setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// setCancelable(true) lets the back key dismiss the dialog as well as the
					// Close button.
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setCancelable(true)
							.setTitle("TaldeTra SDK")
							.setMessage(
											"TaldeTra SDK for Android developers allow you to schedule a background task within minutes and gives you advanced notifications settings.\n\nThe SDK is free to use and also gives you free real-time analytics about your App.\n\nLearn more at\n http://hub.example")
							.setNeutralButton("go to hub.example",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											getContext().startActivity(
													new Intent(
															Intent.ACTION_VIEW,
															Uri.parse("http://hub.example/m/sdk?utm_source=app&utm_medium="+getContext().getPackageName()+"&utm_campaign=sdkconfig")));
										}
									}).setPositiveButton("Close", null);
					AlertDialog di = builder.create();
					di.show();
					// Returning true marks the click as handled.
					return true;
				}
			});
		}

		return layout;
	}

}
