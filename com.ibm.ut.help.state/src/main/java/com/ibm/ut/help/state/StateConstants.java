/*
 * Integer codes for what a State reports. They are stored in a State's id field and written as the
 * id element by State.toXML. UNDEFINED (-1) is the default id of a State and the id of State.NULL.
 * IDLE (0) is the id of State.IDLE. The codes are plain ints with no range check, so any int goes
 * through toXML and parsing back unchanged.
 */
package com.ibm.ut.help.state;

/**
 * Constants for repository operations.
 *
 */
public class StateConstants {
	/**
	 * Unknown or undefined state.
	 */
	public static final int UNDEFINED = -1;
	/**
	 * Nothing is happening.
	 */
	public static final int IDLE = 0;
	/**
	 * Add or remove a local site.
	 */
	public static final int ADD_OR_REMOVE_LOCAL_SITE = 1;

	/**
	 * Install a feature.
	 */
	public static final int INSTALL_FEATURE = 2;

	/**
	 * List features at a site.
	 */
	public static final int LIST_FEATURES = 3;

	/**
	 * From here on the codes run without gaps from 4 to 25. Each value differs from the others and
	 * from the documented codes above.
	 */
	public static final int SEARCH_FOR_UPDATES = 4;
	public static final int LIST_FEATURES_IN_ROLLUP = 5;
	public static final int LIST_INSTALLED_FEATURES_IN_ROLLUP = 6;
	public static final int LIST_INSTALLED_FEATURES = 7;
	public static final int UPDATE_SITE_RETRIEVER = 8;
	public static final int SAVE_LOCAL_SITES = 9;
	public static final int REGISTERED_SITE_RETRIEVER = 10;
	public static final int PENDING_TASK_TO_COMPLETE = 11;
	public static final int RESET_FEATURES_TO_INSTALL = 12;
	public static final int UNINSTALL_FEATURE = 13;
	public static final int INSTALL_UPDATE_SITE = 14;
	public static final int INSTALL_UPDATES = 15;
	public static final int INSTALL_CATEGORIES = 16;
	public static final int REMOVE_CATEGORIES = 17;
	public static final int CHECK_FOR_UPDATES = 18;
	public static final int INSTALLED_RETRIEVER = 19;
	public static final int INSTALL_SITE = 20;
	public static final int UPDATE_AUTOMATIC_PREFERENCE = 21;
	public static final int SITE_INFO = 22;
	public static final int INSTALL_CATEGORY = 23;
	public static final int DOWNLOAD = 24;
	public static final int UPDATE_PROGRESS_STATUS = 25;

}
