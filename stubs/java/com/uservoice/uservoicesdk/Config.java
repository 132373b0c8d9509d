// Stand-in for the UserVoice SDK: the feedback site and the user the messages come from.
package com.uservoice.uservoicesdk;

public class Config {

	final String site;
	boolean showKnowledgeBase = true;
	boolean showForum = true;
	boolean showPostIdea = true;
	String userId;
	String userName;
	String userEmail;

	public Config(String site) {
		this.site = site;
	}

	public void setShowKnowledgeBase(boolean showKnowledgeBase) {
		this.showKnowledgeBase = showKnowledgeBase;
	}

	public void setShowForum(boolean showForum) {
		this.showForum = showForum;
	}

	public void setShowPostIdea(boolean showPostIdea) {
		this.showPostIdea = showPostIdea;
	}

	public void identifyUser(String id, String name, String email) {
		userId = id;
		userName = name;
		userEmail = email;
	}
}
