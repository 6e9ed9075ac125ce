/*
 * Holds the plug-in's translated UI strings: when the class loads, NLS fills each public static
 * String field from the resource bundle, matching each field to the key of the same name.
 * LOCAL_HELP_DISABLED() then inserts the platform's preference label into the disabled message.
 */
package com.ibm.ut.ic.server;

import com.ibm.ut.help.common.connector.PlatformConnector;

import java.text.MessageFormat;

import org.eclipse.osgi.util.NLS;

/**
 * This is the externalized Strings class for this plug-in.
 */
public final class Messages extends NLS {
	/**
	 * NLS resolves this name to a properties file next to this class, so moving the class or the
	 * file breaks the lookup.
	 */
	private static final String BUNDLE_NAME = "com.ibm.ut.ic.server.Messages"; //$NON-NLS-1$

	/**
	 * Each field name is its key in the properties file, so a field and its key must be renamed
	 * together.
	 */
	public static String LOCAL_HELP_ERROR_TITLE;
	public static String LOCAL_HELP_INFO_TITLE;
	/**
	 * This is read as a MessageFormat pattern by the method of the same name, which supplies one
	 * argument.
	 */
	public static String LOCAL_HELP_DISABLED;
	public static String RCP_HELP_CONTENT_PREF;
	public static String ECLIPSE_HELP_CONTENT_PREF;
	public static String LOCAL_HELP_CONNECT_ERROR;
	public static String HELP_DIALOG_TITLE;
	public static String HELP_DIALOG_MESSAGE;
	public static String LAUNCH_LOCAL_HELP_UPDATER;
	public static String IGNORE_WARNING;
	public static String INSTALL_UPDATES_TITLE;
	public static String INSTALL_UPDATES_MESSAGE;
	public static String INSTALL_UPDATES;
	public static String REMIND_LATER;
	public static String DISABLE_AUTOMATIC_UPDATES;
	public static String GETTING_UPDATES;
	public static String CANCEL_UPDATES_TITLE;
	public static String CANCEL_UPDATES_MESSAGE;
	public static String CANCEL_UPDATE;
	public static String RESUME_UPDATE;
	public static String NETWORK_FAILURE_TITLE;
	public static String NETWORK_FAILURE_MESSAGE;
	public static String ROLLBACK_CHANGES;
	public static String RETRY_UPDATE;
	public static String RETRY_UPDATE_LATER;
	public static String SERVER_STARTUP;
	public static String LAUNCHING_LOCAL_HELP_UPDATER;
	public static String WAITING_LOCAL_HELP_UPDATER;
	public static String STARTUP_JOB_NAME;
	public static String STARTUP_JOB_SERVER_STARTUP;
	public static String STARTUP_JOB_SEARCH_FOLDER;
	public static String STARTUP_JOB_INSTALL_HELP;
	public static String STARTUP_JOB_SEARCH_UPDATES;
	public static String STARTUP_JOB_CANCEL;
	public static String STARTUP_JOB_COMPLETE;
	public static String INVALID_LOCAL_HELP_WAR_PATH;
	public static String ENABLE_AUTOMATIC_UPDATES;
	public static String ALWAYS_INSTALL_UPDATES;
	public static String CANCELLING;
	public static String INSTALLING_HELP;
	public static String UNINSTALLING_FEATURES;
	public static String WATCHED_FOLDER;
	public static String TASK_FAILED;
	public static String INSTALLING_UPDATES;
	public static String ROLLING_BACK_FEATURES;

	public static String LOCAL_HELP_REMOVED;
	public static String REMOTE_HELP_DISABLED;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only the static fields are used, so no instance is ever made.
	 */
	private Messages() {
	}

	/**
	 * Returns the platform specific "Local Help Disabled" message
	 * 
	 * @return the formatted message
	 */
	public static String LOCAL_HELP_DISABLED() {
		// RCP installs get the RCP preference label; every other platform gets the Eclipse one.
		if (PlatformConnector.isRCP()) {
			// MessageFormat treats single quotes as escapes, so an apostrophe in the translated
			// pattern must be written twice.
			return MessageFormat.format(LOCAL_HELP_DISABLED, RCP_HELP_CONTENT_PREF);
		} else {
			return MessageFormat.format(LOCAL_HELP_DISABLED, ECLIPSE_HELP_CONTENT_PREF);
		}
	}

}
