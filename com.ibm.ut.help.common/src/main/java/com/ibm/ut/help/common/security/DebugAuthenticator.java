package com.ibm.ut.help.common.security;

import com.ibm.ut.help.common.prefs.Preferences;

import java.util.List;

import org.osgi.service.useradmin.Role;

/**
 * Logs in the user with all local groups if username and password, joined by a colon, equal the
 * launch property help.debug.login. Anything else, or no such property (the default), and debug login will fail.
 */
public class DebugAuthenticator implements IAuthenticator {

	/**
	 * Perform the authentication
	 */
	@Override
	public AuthDetails authenticate(String user, String password) throws AuthException {

		if ((user + ":" + password).equals(Preferences.getProperty("help.debug.login"))) {
			
			AuthDetails details = new AuthDetails (user);
			
			List<Role> groups = UserAdminAuthenticator.getGroups();
			for (int g=0; g<groups.size(); g++) {
				Role group = groups.get(g);
				details.setProperty(group.getName(), "true");
			}
			
			return details;
		}

		throw new AuthException ("Invalid Authentication");
	}

	/**
	 * Always lets through
	 */
	@Override
	public boolean isMember(AuthDetails user, String group) {
		return true;
	}
}
