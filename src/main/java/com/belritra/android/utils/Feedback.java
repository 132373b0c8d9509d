package com.belritra.android.utils;

import android.content.Context;

import com.belritra.android.DeoSession;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public final class Feedback {
	
	private static boolean userVoiceStarted = false;

	public static void init(Context context) {
		if (!userVoiceStarted) {
			if (DeoSession.isLogged()) {
				Config config = new Config("feedback.example");
				config.setShowKnowledgeBase(false);
				config.setShowForum(false);
				config.setShowPostIdea(false);
				config.identifyUser(null, DeoSession.userName, DeoSession.email);
				UserVoice.init(config, context);
				userVoiceStarted = true;
			}
			
		}
	}
	
	public static void launch(Context context) {
		UserVoice.launchContactUs(context);
	}
}
