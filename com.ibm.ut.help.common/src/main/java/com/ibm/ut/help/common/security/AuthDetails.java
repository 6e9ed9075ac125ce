package com.ibm.ut.help.common.security;

import java.util.Properties;

/**
 * What an authenticator knows of a signed-in user. Sessions keep their "tstamp" and "token" in
 * the properties; authenticators may add more, such as group memberships.
 */
public class AuthDetails extends Properties {

	private static final long serialVersionUID = 1L;

	private String id;
	private String user;
	private String email;

	public AuthDetails(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
