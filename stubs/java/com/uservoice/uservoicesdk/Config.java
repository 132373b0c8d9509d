// Stand-in for the UserVoice SDK: the feedback site and the user the messages come from.
package com.uservoice.uservoicesdk;

public class Config {

	final String site;
	String userName;
	String userEmail;

	public Config(String site) {
		this.site = site;
	}

	// The stand-in offers only the contact form, so there is no section to hide.
	public void setShowKnowledgeBase(boolean showKnowledgeBase) {
	}

	public void setShowForum(boolean showForum) {
	}

	public void setShowPostIdea(boolean showPostIdea) {
	}

	public void identifyUser(String id, String name, String email) {
		userName = name;
		userEmail = email;
	}
}
