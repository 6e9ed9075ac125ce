package com.ibm.ut.help.common.security;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Abstract implementation of a session based authenticator. This class will keep session details in
 * memory for the time the server runs.
 */
public abstract class AbstractSessionAuthenticator implements IAuthenticator {

	protected String sessionName;
	protected Hashtable<String, Properties> sessions = new Hashtable<String, Properties>();

	public AbstractSessionAuthenticator(String sessionName) {

		this.sessionName = sessionName;

		// Create a thread that will clean the sessions every hour
		Thread cleaner = new Thread() {
			@Override
			public void run() {
				while (true) {
					try {
						// 60000 * 60 = 3,600,000 ms, one hour between sweeps.
						Thread.sleep(60000 * 60);
					} catch (Exception e) {
						// Just in case
					}
					cleanSessions();
				}
			}
		};
		cleaner.setDaemon(true);
		cleaner.start();
	}

	protected void cleanSessions() {

		long time = new Date().getTime();
		Enumeration<String> keys = sessions.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Properties props = sessions.get(key);
			// The cast requires every stored entry to hold a Long "tstamp", which createToken
			// sets; an entry without one fails this sweep.
			long tstamp = (Long) props.get("tstamp");
			// 30 * 60000 = 1,800,000 ms, or 30 minutes from the stored time. With the hourly
			// sweep, an entry may stay usable for up to about 90 minutes.
			if ((time - tstamp) > (30 * 60000)) {
				// Timed out
				sessions.remove(key);
			}
		}

	}

	@Override
	public Properties getAuthenticationDetails(HttpServletRequest req, HttpServletResponse resp) {

		Cookie[] cookies = req.getCookies();
		if (cookies == null) {
			return null;
		}
		for (int c = 0; c < cookies.length; c++) {
			if (cookies[c].getName().equals(sessionName)) {
				// The first cookie with the session name decides the result; an unknown token
				// yields null.
				return sessions.get(cookies[c].getValue());
			}
		}

		return null;
	}

	@Override
	public Properties getAuthenticationDetails(String token) {
		return sessions.get(token);
	}

	@Override
	public boolean isAuthenticated(HttpServletRequest req, HttpServletResponse resp) {

		if (getAuthenticationDetails(req, resp) != null) {
			return true;
		} else {
			return false;
		}
	}

	public String createToken(HttpServletResponse resp, Properties props) {

		String token = UUID.randomUUID().toString();

		// Create and add a cookie to the response
		Cookie cookie = new Cookie(sessionName, token);
		// A negative age keeps the cookie only until the browser closes.
		cookie.setMaxAge(-1);
		cookie.setPath("/help");
		resp.addCookie(cookie);

		// Create a tstamp in the properties
		props.put("tstamp", new Date().getTime());

		// Store the token and its properties
		sessions.put(token, props);
		return token;
	}
}
