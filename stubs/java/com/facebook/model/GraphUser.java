// Stand-in for the Facebook SDK 3: the Graph API user (id, name and the "email" property).
package com.facebook.model;

public class GraphUser {

	private final String id;
	private final String name;
	private final String email;

	public GraphUser(String id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Object getProperty(String propertyName) {
		return "email".equals(propertyName) ? email : null;
	}
}
