// Stand-in for the UserVoice SDK: "contact us" opens a mail to the configured site's feedback
// address, from the identified user. Before init() there is no site, so nothing opens.
package com.uservoice.uservoicesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class UserVoice {

	private static Config config;

	private UserVoice() {
	}

	public static void init(Config config, Context context) {
		UserVoice.config = config;
	}

	public static void launchContactUs(Context context) {
		if (config == null)
			return;
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@" + config.site));
		if (config.userEmail != null)
			intent.putExtra(Intent.EXTRA_TEXT, "From: " + config.userName + " <" + config.userEmail + ">");
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
