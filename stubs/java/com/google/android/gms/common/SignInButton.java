// Stand-in for Google Play services: the Google sign-in button, a frame holding its label as a
// TextView child.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		label.setText("Sign in with Google");
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setClickable(true);
	}
}
