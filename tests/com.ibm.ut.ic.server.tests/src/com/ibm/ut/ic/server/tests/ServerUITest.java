/*
 * Drives the plug-in's workbench UI from the display thread. Modal dialogs are answered from a
 * display timer, buttons are pressed by their label, and the event loop is spun until a condition
 * holds or 60 s pass. The tests cover the cancel prompt during install monitoring, the updater
 * command, two preference pages, the move of the help content page and the plug-in's dialogs. Most
 * tests first wait for the server with serverUp. Tests that change the Local IC or preferences
 * restore them in finally, so the server can run for whatever comes next.
 */
package com.ibm.ut.ic.server.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.prefs.UpdaterPreferences;
import com.ibm.ut.ic.server.Activator;
import com.ibm.ut.ic.server.LocalServer;
import com.ibm.ut.ic.server.Messages;
import com.ibm.ut.ic.server.dialogs.CancelUpdatesDialog;
import com.ibm.ut.ic.server.dialogs.NetworkFailureDialog;
import com.ibm.ut.ic.server.jobs.LaunchUpdaterJob;
import com.ibm.ut.ic.server.jobs.PrefPageReplacerJob;
import com.ibm.ut.ic.server.jobs.StateMonitorJob;
import com.ibm.ut.ic.server.prefs.PreferenceHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

/** The server plug-in in the workbench: cancelling an install, the updater command, the preference pages, the replacement of the help content page and the dialogs. */
public class ServerUITest {

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** Once a shell titled title shows, records its texts, types the texts into its fields and presses button. */
	static List<String> answer(String title, String button, String... texts) {
		// Polls every 100 ms on the UI thread and returns the list at once; the list fills only
		// after the dialog shows. Only the first visible shell with that title is handled, once.
		// Controls are walked in tree order, and controls that are neither labels nor buttons add
		// an empty entry.
		List<String> seen = new ArrayList<>();
		display().timerExec(100, new Runnable() {
			public void run() {
				// Adding "stop" to the returned list cancels a pending answer whose dialog never
				// showed.
				if (seen.contains("stop")) {
					return;
				}
				for (Shell shell : display().getShells()) {
					if (shell.isVisible() && title.equals(shell.getText())) {
						List<Control> controls = controls(shell, new ArrayList<>());
						int t = 0;
						for (Control c : controls) {
							seen.add(c instanceof Label ? ((Label) c).getText() : c instanceof Button ? ((Button) c).getText() : "");
							if (c instanceof Text && t < texts.length) {
								((Text) c).setText(texts[t++]);
							}
						}
						click(shell, button);
						return;
					}
				}
				// Reschedules itself until a matching shell appears.
				display().timerExec(100, this);
			}
		});
		return seen;
	}

	/**
	 * Flattens the control tree in pre-order into all and returns that same list.
	 */
	static List<Control> controls(Control control, List<Control> all) {
		all.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				controls(child, all);
			}
		}
		return all;
	}

	static void click(Control in, String label) {
		for (Control c : controls(in, new ArrayList<>())) {
			// The label is matched after removing '&' mnemonic markers. Selection listeners are
			// notified directly instead of by a real mouse press. A missing button fails the test.
			if (c instanceof Button && label.equals(((Button) c).getText().replace("&", ""))) {
				((Button) c).notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		fail("no button " + label);
	}

	static void spinUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// The 60 s limit stops a hung dialog or job from blocking the run. Dispatching events lets
		// timers, dialogs and async UI work run, and the 20 ms sleep happens only when no event
		// was waiting.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display().readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	static void serverUp() throws InterruptedException {
		// Waits until the activator exists and its server job has finished (state NONE), and until
		// the server reports itself started.
		spinUntil(() -> Activator.getDefault() != null && Activator.getDefault().getServerJob() != null
				&& Activator.getDefault().getServerJob().getState() == Job.NONE && LocalServer.getInstance().isStarted());
	}

	static boolean running(Class<?> job) {
		// True while any job of that class is known to the job manager, running or waiting.
		return Arrays.stream(Job.getJobManager().find(null)).anyMatch(job::isInstance);
	}

	static void setLocalEnabled(boolean enabled) throws Exception {
		IC local = LocalHelp.getLocalIC();
		LocalHelp.setLocalIC(new IC(local.getName(), local.getHref(), enabled));
	}

	@Test
	void cancellingAnInstallAsksAndThenCallsCancel() throws Exception {
		serverUp();
		List<String> requests = new ArrayList<>();
		HttpServer help = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		help.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		help.start();
		IC local = LocalHelp.getLocalIC();
		// Points the Local IC at a stub that records each request and answers 404, so a cancel
		// request can be seen.
		LocalHelp.setLocalIC(new IC(local.getName(), "http://127.0.0.1:" + help.getAddress().getPort() + "/help", true));
		try {
			for (String button : new String[] { Messages.RESUME_UPDATE, Messages.CANCEL_UPDATE }) {
				List<String> seen = answer(Messages.CANCEL_UPDATES_TITLE, button);
				IStatus[] status = { null };
				NullProgressMonitor monitor = new NullProgressMonitor();
				// A monitor that is already cancelled makes the job raise the cancel prompt.
				monitor.setCanceled(true);
				StateMonitorJob job = new StateMonitorJob("xid-" + button.length(), "Installing");
				new Thread(() -> status[0] = job.run(monitor)).start();
				// Resuming clears the cancel flag on the monitor, and cancelling ends the job.
				// Either way the loop exits once the prompt has been answered.
				spinUntil(() -> !seen.isEmpty() && (status[0] != null || !monitor.isCanceled()));
				job.stopMonitoring();
				spinUntil(() -> status[0] != null);
				assertTrue(seen.contains(Messages.CANCEL_UPDATES_MESSAGE));
				// Only pressing cancel yields CANCEL_STATUS and a request to /help/updater/cancel
				// with that xid.
				assertEquals(button.equals(Messages.CANCEL_UPDATE), status[0] == Status.CANCEL_STATUS);
				assertEquals(button.equals(Messages.CANCEL_UPDATE), requests.contains("/help/updater/cancel?xid=xid-" + button.length()), requests.toString());
			}
		} finally {
			LocalHelp.setLocalIC(local);
			help.stop(0);
		}
	}

	@Test
	void commandOpensTheUpdaterOrSaysLocalHelpIsDisabled() throws Exception {
		serverUp();
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		// The error answer is set up before the command runs, so an error dialog would be
		// recorded. An empty list shows that none appeared.
		List<String> error = answer(Messages.LOCAL_HELP_ERROR_TITLE, "OK");
		handlers.executeCommand("com.ibm.ut.ic.server.launchUpdater", null);
		spinUntil(() -> !running(LaunchUpdaterJob.class));
		assertEquals(List.of(), error);
		assertTrue(LaunchUpdaterJob.canConnect(LocalHelp.getUpdaterURL()));
		assertTrue(ServerTest.get(LocalHelp.getUpdaterURL()).contains("Local Help Updater"));
		// Cancels that pending answer before the info answer is set up.
		error.add("stop");
		setLocalEnabled(false);
		try {
			assertFalse(LocalServer.getInstance().isStarted());
			List<String> info = answer(Messages.LOCAL_HELP_INFO_TITLE, "OK");
			handlers.executeCommand("com.ibm.ut.ic.server.launchUpdater", null);
			spinUntil(() -> !info.isEmpty() && !running(LaunchUpdaterJob.class));
			assertTrue(info.contains(Messages.LOCAL_HELP_DISABLED()), info.toString());
		} finally {
			setLocalEnabled(true);
		}
		serverUp();
	}

	@Test
	void contentPreferencePageEditsTheICs() throws Exception {
		List originals = ICPreferences.getICs();
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.ibm.ut.ic.server.prefs.ContentPreferencePage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Shell shell = dialog.getShell();
			Table table = (Table) controls(((org.eclipse.jface.preference.IPreferencePage) dialog.getSelectedPage()).getControl(), new ArrayList<>()).stream()
					.filter(Table.class::isInstance).findFirst().get();
			// The answer must be set up before the click, because the click opens a modal dialog
			// that runs its own event loop. The timer fires inside that loop.
			answer("Add Help Content", "OK", "Test IC", "http://127.0.0.1:9/help");
			click(shell, "Add...");
			click(shell, "Apply");
			assertTrue(ICPreferences.getICs().contains(new IC("Test IC", "http://127.0.0.1:9/help", true)));
			// The new IC is appended after the originals, so its row index is originals.size().
			table.setSelection(originals.size());
			answer("Edit Help Content", "OK", "Test IC 2", "http://127.0.0.1:9/help2");
			click(shell, "Edit...");
			// Toggles the edited IC to disabled, which the next assertion expects.
			click(shell, "Enable/Disable");
			click(shell, "Apply");
			assertTrue(ICPreferences.getICs().contains(new IC("Test IC 2", "http://127.0.0.1:9/help2", false)));
			table.setSelection(originals.size());
			click(shell, "Remove");
			click(shell, "Apply");
			assertEquals(originals, ICPreferences.getICs());
			// Row 0 is the Local IC, and disabling it and applying closes the server's port.
			table.setSelection(0);
			click(shell, "Enable/Disable");
			click(shell, "Apply");
			assertTrue(ServerTest.closed(LocalHelp.getLocalIC().getPort()));
			// Restore Defaults fills the table with the single default Local IC before Apply saves
			// it.
			click(shell, "Restore Defaults");
			assertEquals(List.of(new IC("Local", "http://127.0.0.1:63650/help", true)),
					((com.ibm.ut.ic.server.prefs.ContentPreferencePage) dialog.getSelectedPage()).getTable().getICs());
			click(shell, "Apply");
		} finally {
			dialog.close();
			// Restoring the original list re-enables the Local IC, and serverUp waits for the
			// restart.
			ICPreferences.setICs(originals);
			serverUp();
		}
	}

	@Test
	void localHelpUpdaterPageStoresAutomaticUpdatesAndTheWatchedFolder() throws Exception {
		String watched = Preferences.get("com.ibm.ut.ic.server", "watchedFolder");
		File folder = Files.createTempDirectory("watched").toFile();
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "com.ibm.ut.ic.server.prefs.LHUPreferencePage", null, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			List<Control> controls = controls(((org.eclipse.jface.preference.IPreferencePage) dialog.getSelectedPage()).getControl(), new ArrayList<>());
			Button auto = (Button) controls.stream().filter(c -> c instanceof Button && Messages.ENABLE_AUTOMATIC_UPDATES.equals(((Button) c).getText())).findFirst().get();
			Text field = (Text) controls.stream().filter(Text.class::isInstance).findFirst().get();
			assertEquals(watched, field.getText());
			// The box is flipped from the stored value and the field set to a fresh temporary
			// folder, then Apply must store both.
			auto.setSelection(!UpdaterPreferences.getAutoUpdate());
			field.setText(folder.getPath());
			click(dialog.getShell(), "Apply");
			assertTrue(UpdaterPreferences.getAutoUpdate());
			assertEquals(folder.getPath(), Preferences.get("com.ibm.ut.ic.server", "watchedFolder"));
			// Restore Defaults turns automatic updates off. After Apply the watched folder returns
			// to the updates folder under the configuration location.
			click(dialog.getShell(), "Restore Defaults");
			assertFalse(auto.getSelection());
			click(dialog.getShell(), "Apply");
			assertFalse(UpdaterPreferences.getAutoUpdate());
			assertEquals(new File(PlatformConnector.getConfigurationLocation(), "updates").getAbsolutePath(),
					Preferences.get("com.ibm.ut.ic.server", "watchedFolder"));
		} finally {
			dialog.close();
			UpdaterPreferences.setAutoUpdate(false);
			Preferences.set("com.ibm.ut.ic.server", "watchedFolder", watched);
			// The temporary folder is still empty, so a plain delete removes it.
			folder.delete();
		}
	}

	@Test
	void helpContentPageChildrenMoveUnderContentPreferencePage() throws Exception {
		serverUp();
		// The move runs in a job, so the preference tree is read only after it ends. The help
		// content page should then be gone, with its contributed child under the plug-in's page.
		// That page sits under the browsers page, and remote help is switched on.
		spinUntil(() -> !running(PrefPageReplacerJob.class));
		IPreferenceNode[] roots = PlatformUI.getWorkbench().getPreferenceManager().getRootSubNodes();
		assertNull(PreferenceHandler.getPageNode("org.eclipse.help.ui.contentPreferencePage", roots));
		IPreferenceNode page = PreferenceHandler.getPageNode("com.ibm.ut.ic.server.prefs.ContentPreferencePage", roots);
		assertNotNull(page.findSubNode("com.ibm.ut.ic.server.tests.contentChild"));
		assertEquals("org.eclipse.help.ui.browsersPreferencePage", PreferenceHandler.getPageParentNode(page.getId(), roots).getId());
		assertEquals("true", Preferences.get("org.eclipse.help.base", "remoteHelpOn"));
	}

	@Test
	void dialogsShowTheirButtonsAndReportThePressedOne() throws Exception {
		UpdaterPreferences.setAutoUpdate(true);
		List<String> seen = answer(Messages.INSTALL_UPDATES_TITLE, Messages.DISABLE_AUTOMATIC_UPDATES);
		// Pressing the disable button returns this code and turns automatic updates off. Install
		// returns 0 and remind-later returns -1.
		assertEquals(1027, Activator.displayInstallUpdateDialog());
		assertTrue(seen.containsAll(List.of(Messages.INSTALL_UPDATES_MESSAGE, Messages.INSTALL_UPDATES, Messages.REMIND_LATER,
				Messages.DISABLE_AUTOMATIC_UPDATES, Messages.ALWAYS_INSTALL_UPDATES)), seen.toString());
		assertFalse(UpdaterPreferences.getAutoUpdate());
		answer(Messages.INSTALL_UPDATES_TITLE, Messages.INSTALL_UPDATES);
		assertEquals(0, Activator.displayInstallUpdateDialog());
		answer(Messages.INSTALL_UPDATES_TITLE, Messages.REMIND_LATER);
		assertEquals(-1, Activator.displayInstallUpdateDialog());
		seen = answer(Messages.CANCEL_UPDATES_TITLE, Messages.RESUME_UPDATE);
		// Resume returns CANCEL_ID and sets the dialog's static flag to "updateIsResumed".
		assertEquals(IDialogConstants.CANCEL_ID, Activator.displayCancelWarningDialog());
		assertTrue(seen.containsAll(List.of(Messages.CANCEL_UPDATES_MESSAGE, Messages.CANCEL_UPDATE, Messages.RESUME_UPDATE)), seen.toString());
		assertEquals("updateIsResumed", CancelUpdatesDialog.returnIsUpdateCanceledFlag());
		seen = answer(Messages.NETWORK_FAILURE_TITLE, Messages.ROLLBACK_CHANGES);
		Activator.displayNetworkFailureDialog();
		assertTrue(seen.containsAll(List.of(Messages.NETWORK_FAILURE_MESSAGE, Messages.ROLLBACK_CHANGES, Messages.RETRY_UPDATE,
				Messages.RETRY_UPDATE_LATER)), seen.toString());
		// Rollback sets the flag to "cancelChanges", and retry-later leaves it empty.
		assertEquals("cancelChanges", NetworkFailureDialog.returnIsUpdateCanceledFlag());
		answer(Messages.NETWORK_FAILURE_TITLE, Messages.RETRY_UPDATE_LATER);
		Activator.displayNetworkFailureDialog();
		assertEquals("", NetworkFailureDialog.returnIsUpdateCanceledFlag());
		seen = answer(Messages.HELP_DIALOG_TITLE, Messages.IGNORE_WARNING);
		Activator.displayHelpWarningDialog();
		assertTrue(seen.containsAll(List.of(Messages.HELP_DIALOG_MESSAGE, Messages.LAUNCH_LOCAL_HELP_UPDATER, Messages.IGNORE_WARNING)), seen.toString());
		// The dialog title depends on whether the Local IC is enabled, but both dialogs carry the
		// connect-error text.
		seen = answer(LocalHelp.getLocalIC().isEnabled() ? Messages.LOCAL_HELP_ERROR_TITLE : Messages.LOCAL_HELP_INFO_TITLE, "OK");
		Activator.displayLHUActionErrorDialog();
		assertTrue(seen.contains(Messages.LOCAL_HELP_CONNECT_ERROR), seen.toString());
	}
}
