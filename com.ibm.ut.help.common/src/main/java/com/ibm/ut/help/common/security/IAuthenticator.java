package com.ibm.ut.help.common.security;

/**
 * The interface to an authenticator
 */
public interface IAuthenticator {

	/**
	 * Authenticates a request, throws exceptions if not authenticated
	 */
	AuthDetails authenticate (String user, String password) throws AuthException;

	/**
	 * Tells whether a user is a member of a security group
	 * 
	 * @param user A set of details about the user
	 * @param group A security group
	 * @return True if in the group, false otherwise
	 */
	boolean isMember (AuthDetails user, String group);
}
