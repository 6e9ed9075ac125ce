/*
 * Checked exception for authentication failures that carries only a message, with public string
 * constants that callers can pass as that message.
 */
package com.ibm.ut.help.common.security;

/**
 * Exception thrown during authentication
 */
@SuppressWarnings("serial")
public class AuthException extends Exception {

	public final static String USER_EXIST = "User already exist";
	
	public final static String PASSWORD_MISMATCH = "New password doesn't match with retyped password";
	
	public final static String OLD_PW_INVALID = "Old password doesn't match";

	public final static String USER__NOT_EXIST = "User does not exist";
	
	/**
	 * Constructor
	 * 
	 * @param message Message describing the problem
	 */
	public AuthException(String message) {
		// Handing the message to Exception makes it the value getMessage() returns.
		super(message);
	}

}
