/*
 * Sets up the UserVoice contact form for the logged-in session user and opens it.
 */
package com.belritra.android.utils;

import android.content.Context;

import com.belritra.android.DeoSession;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public final class Feedback {
	
	/**
	 * Email the SDK was last set up for; init skips setup while it matches the session email.
	 */
	private static String userVoiceStartedFor = null;

	public static void init(Context context) {
		if (userVoiceStartedFor == null || !userVoiceStartedFor.equals(DeoSession.email)) {
			// When logged out nothing changes, so a later init call tries again.
			if (DeoSession.isLogged()) {
				Config config = new Config("feedback.example");
				config.setShowKnowledgeBase(false);
				config.setShowForum(false);
				config.setShowPostIdea(false);
				config.identifyUser(null, DeoSession.userName, DeoSession.email);
				UserVoice.init(config, context);
				userVoiceStartedFor = DeoSession.email;
			}
			
		}
	}
	
	public static void launch(Context context) {
		UserVoice.launchContactUs(context);
	}
}
