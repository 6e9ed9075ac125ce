/*
 * Stand-in (stubs/): the activator of bundle com.ibm.ccl.help.preferenceharvester, another plug-in of the larger
 * product, with only the members that com.ibm.ut.ic.server calls (LOG_INFO, logError, logWarning, logDebug). At start
 * it makes the Local IC a default IC of the help system (see LocalHelp).
 */
package com.ibm.ccl.help.preferenceharvester;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.ccl.help.preferenceharvester"; //$NON-NLS-1$

	/** Whether to log additional information, debug option com.ibm.ccl.help.preferenceharvester/debug/info */
	public static boolean LOG_INFO = "true".equalsIgnoreCase(Platform.getDebugOption(PLUGIN_ID + "/debug/info")); //$NON-NLS-1$ //$NON-NLS-2$

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		LocalHelp.setDefaultLocalIC();
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static Activator getDefault() {
		return plugin;
	}

	public static void logError(String message, Throwable ex) {
		Platform.getLog(Activator.class).log(new Status(IStatus.ERROR, PLUGIN_ID, String.valueOf(message), ex));
	}

	public static void logWarning(String message, Throwable ex) {
		Platform.getLog(Activator.class).log(new Status(IStatus.WARNING, PLUGIN_ID, String.valueOf(message), ex));
	}

	public static void logDebug(String message) {
		if (LOG_INFO) {
			Platform.getLog(Activator.class).log(new Status(IStatus.INFO, PLUGIN_ID, String.valueOf(message)));
		}
	}
}
