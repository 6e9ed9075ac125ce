package com.ibm.ut.help.common.security;

import java.util.List;

import org.osgi.service.useradmin.Role;

/**
 * Logs in the user with all local groups if java.io.IOException is typed as username and password.
 * Anything else and debug login will fail.
 */
public class DebugAuthenticator implements IAuthenticator {

	/**
	 * Perform the authentication
	 */
	@Override
	public AuthDetails authenticate(String user, String password) throws AuthException {

		if (user.equals("java.io.IOException") && password.equals("java.io.IOException")) {
			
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
