package com.ibm.ut.ic.server;

import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.help.common.IContentChangeListener;
import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.common.event.ContentChangeEvent;
import com.ibm.ut.help.common.event.ContentChangeEventManager;
import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.ic.server.dialogs.AbstractMessageDialog;
import com.ibm.ut.ic.server.dialogs.CancelUpdatesDialog;
import com.ibm.ut.ic.server.dialogs.HelpWarningDialog;
import com.ibm.ut.ic.server.dialogs.InstallUpdatesDialog;
import com.ibm.ut.ic.server.dialogs.LHUConnectMessageDialog;
import com.ibm.ut.ic.server.dialogs.NetworkFailureDialog;
import com.ibm.ut.ic.server.jobs.PrefPageReplacerJob;
import com.ibm.ut.ic.server.jobs.ServerJob;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin implements IStartup {

	/** The plug-in ID **/
	public static final String PLUGIN_ID = "com.ibm.ut.ic.server"; //$NON-NLS-1$

	/** Whether to log warnings **/
	public static boolean LOG_WARN = "true".equalsIgnoreCase(Platform.getDebugOption("com.ibm.ut.ic.server/debug/warn")); //$NON-NLS-1$ //$NON-NLS-2$

	/** Whether to log additional information about the plug-in **/
	public static boolean LOG_INFO = "true".equalsIgnoreCase(Platform.getDebugOption("com.ibm.ut.ic.server/debug/info")); //$NON-NLS-1$ //$NON-NLS-2$

	// The shared instance
	private static Activator plugin;

	private ServerJob serverJob;

	/**
	 * The constructor
	 */
	public Activator() {

	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// super.start must run first, so the bundle is fully started before getDefault can return
		// this instance.
		super.start(context);
		// From here on getDefault is non-null, which the static log methods below rely on.
		plugin = this;

		// make sure prefharv is launched
		Bundle prefHarv = Platform.getBundle("com.ibm.ccl.help.preferenceharvester");
		// The preference harvester is started explicitly if not yet active, before preferences and
		// the server job read its local IC state.
		if(prefHarv.getState() != Bundle.ACTIVE) {
			prefHarv.start();
		}

		// add listener to initialize preferences
		initializePreferences();

		// replace the preference page
		replacePrefPage();

		// Scheduled last, after the content listener is registered and the page replacement is
		// queued.
		serverJob = new ServerJob(true);
		serverJob.schedule();
	}

	/*
	 * Sets the default watched folder and registers a listener that starts or
	 * stops the server when the local IC is added, removed, enabled or disabled.
	 */
	public void initializePreferences() {
		Preferences prefs = new Preferences(this.PLUGIN_ID);
		String p = prefs.get("watchedFolder");
		// When no watched folder is stored, it defaults to an "updates" folder under the
		// configuration location, created if missing.
		File updateDir = new File(PlatformConnector.getConfigurationLocation(), "updates"); //$NON-NLS-1$
		if (p.equals("")) { //$NON-NLS-1$
			if (updateDir != null && !updateDir.exists()) {
				updateDir.mkdirs();
			}
			prefs.set("watchedFolder", updateDir.getAbsolutePath()); //$NON-NLS-1$
		}
		// The default is set at every start, so restoring defaults gives the same folder.
		prefs.setDefault("watchedFolder", updateDir.getAbsolutePath()); //$NON-NLS-1$

		ContentChangeEventManager.addContentChangeListener(new IContentChangeListener() {
			// Snapshot taken at registration; edit events compare against it to detect an enabled
			// state change.
			private List prev = ICPreferences.getICs();

			@Override
			public void contentChanged(ContentChangeEvent e) {
				List ics = ICPreferences.getICs();

				// Connection additions, removals and edits are handled; other
				// actions only refresh the snapshot.
				if (e.getAction() == ContentChangeEvent.CONNECTION_ADDED) {
					// ensure it's the local help page being added
					for (int i = 0; i < ics.size(); i++) {
						// Only an IC named Local, ignoring case, that the previous list did not hold
						// triggers startServer, which schedules a new server job.
						if (((IC) ics.get(i)).getName().equalsIgnoreCase("Local") && !prev.contains(ics.get(i))) { //$NON-NLS-1$
							startServer();
						}
					}
				} else if (e.getAction() == ContentChangeEvent.CONNECTION_REMOVED) {
					// if the new list of ics contains the IC, check if removed
					if (!ics.contains(LocalHelp.getLocalIC())) {
						// if removed then stop server
						stopServer();
					}
				} else if (e.getAction() == ContentChangeEvent.CONNECTION_EDITED) {
					boolean before = false;
					boolean after = false;
					// A flag stays false when no Local IC is in that list, so a missing Local IC
					// counts as disabled.
					for (int p = 0; p < prev.size(); p++) {
						if (((IC) prev.get(p)).getName().equalsIgnoreCase("Local")) { //$NON-NLS-1$
							before = ((IC) prev.get(p)).isEnabled();
						}
					}
					for (int i = 0; i < ics.size(); i++) {
						if (((IC) ics.get(i)).getName().equalsIgnoreCase("Local")) { //$NON-NLS-1$
							after = ((IC) ics.get(i)).isEnabled();
						}
					}
					if (before != after) {
						// ensure it is local help being edited
						if (after == true) {
							// IC was enabled start server
							startServer();
						} else {
							// IC was disabled
							stopServer();
						}
					}
				}
				// Refreshed after every event, handled or not, so the next edit compares against
				// the latest list.
				prev = ICPreferences.getICs();
			}
		});
	}

	public void replacePrefPage() {
		PrefPageReplacerJob job = new PrefPageReplacerJob();
		job.schedule();
	}

	public ServerJob startServer() {
		// Each call replaces the field, so getServerJob returns only the most recently scheduled
		// job.
		serverJob = new ServerJob();
		serverJob.schedule();
		return serverJob;
	}

	/**
	 * Whether the installed preference harvester is version 2.0.2 or later, which leaves the local help server and
	 * its updater to this plug-in.
	 */
	public static boolean isPrefHarv_202() {
		Bundle prefHarv = Platform.getBundle("com.ibm.ccl.help.preferenceharvester"); //$NON-NLS-1$
		return prefHarv != null && prefHarv.getVersion().compareTo(new Version(2, 0, 2)) >= 0;
	}

	public ServerJob getServerJob() {
		return serverJob;
	}

	public void stopServer() {
		// Only the server is stopped; the last server job stays referenced.
		LocalServer.getInstance().stop();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// After this getDefault returns null, so the static log methods must not be called once
		// the bundle is stopping.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	public void earlyStartup() {
	}

	public static synchronized void logError(String message, Throwable ex) {
		// A null message is replaced with empty text before building the status.
		if (null == message) {
			message = ""; //$NON-NLS-1$
		}
		IStatus errorStatus = new Status(IStatus.ERROR, PLUGIN_ID, message, ex);
		getDefault().getLog().log(errorStatus);
	}

	public static synchronized void logWarning(String message) {
		logWarning(message, null);
	}

	public static synchronized void logWarning(String message, Throwable ex) {
		// Warnings are logged only when plug-in debugging and the warn debug option are both on.
		if (getDefault().isDebugging() && LOG_WARN) {
			if (null == message) {
				message = ""; //$NON-NLS-1$
			}
			IStatus warningStatus = new Status(IStatus.WARNING, PLUGIN_ID, 0, message, ex);
			getDefault().getLog().log(warningStatus);
		}
	}

	public static synchronized void logDebug(String message) {
		if (getDefault().isDebugging() && LOG_INFO) {
			if (null == message) {
				message = ""; //$NON-NLS-1$
			}
			IStatus status = new Status(IStatus.INFO, PLUGIN_ID, message);
			getDefault().getLog().log(status);
		}
	}

	public static synchronized void logStatus(IStatus status) {
		// Errors are always logged, warnings only under the same debug switches, and all other
		// severities are dropped.
		if (status.getSeverity() == IStatus.ERROR) {
			getDefault().getLog().log(status);
		} else if (status.getSeverity() == IStatus.WARNING && getDefault().isDebugging() && LOG_WARN) {
			getDefault().getLog().log(status);
		}
	}

	public static int displayDialog(String cls) {
		// Without a running workbench no dialog is shown and -1 is returned.
		if (!PlatformUI.isWorkbenchRunning()) {
			return -1;
		}
		IWorkbench wb = PlatformUI.getWorkbench();
		DialogRunnable runnable = new DialogRunnable(cls);
		// syncExec waits until the dialog has closed, so the code read next is the pressed button's.
		wb.getDisplay().syncExec(runnable);
		return runnable.getReturnCode();
	}

	public static void displayHelpWarningDialog() {
		displayDialog(HelpWarningDialog.class.getCanonicalName());
	}
	public static int displayInstallUpdateDialog() {
		return displayDialog(InstallUpdatesDialog.class.getCanonicalName());
	}
	public static int displayCancelWarningDialog() {
		return displayDialog(CancelUpdatesDialog.class.getCanonicalName());
	}
	public static void displayNetworkFailureDialog() {
		displayDialog(NetworkFailureDialog.class.getCanonicalName());
	}

	public static void displayLHUActionErrorDialog() {
		displayDialog(LHUConnectMessageDialog.class.getCanonicalName());
	}

	/**
	 * Loads a dialog class by name; it needs a public constructor taking a Shell and must extend
	 * AbstractMessageDialog. The code stays -1 if loading or opening fails.
	 */
	static class DialogRunnable implements Runnable {
		private String clsName;
		private int code = -1;

		public DialogRunnable(String clsName) {
			this.clsName = clsName;
		}

		public void run() {
			try {
				IWorkbench wb = PlatformUI.getWorkbench();
				Class cls = Class.forName(clsName);
				Constructor constructor = cls.getConstructor(new Class[] { Shell.class });
				AbstractMessageDialog dialog = (AbstractMessageDialog) constructor.newInstance(new Object[] { wb
								.getActiveWorkbenchWindow().getShell() });
				if (dialog != null) {
					// Blocking makes open return only after the dialog closes; the pressed button's
					// code is then read through getReturnCode, which a dialog may override.
					dialog.setBlockOnOpen(true);
					dialog.open();
					code = dialog.getReturnCode();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public int getReturnCode() {
			return code;
		}
	}

}
