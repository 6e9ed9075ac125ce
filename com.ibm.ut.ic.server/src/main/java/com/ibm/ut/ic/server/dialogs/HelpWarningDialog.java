/*
 * Shows an information dialog whose non-default button starts the local help server if needed and
 * then schedules the updater job, while the default ignore button just closes the dialog.
 * createButtonsForButtonBar builds the two buttons with their own IDs, and buttonPressed sends the
 * custom launch ID to a blocking start-and-check sequence and hands every other ID to the
 * superclass. If the server still is not running, an error box explains why, with text that
 * depends on whether the local help is enabled.
 */
package com.ibm.ut.ic.server.dialogs;

import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.ic.server.Activator;
import com.ibm.ut.ic.server.LocalServer;
import com.ibm.ut.ic.server.Messages;
import com.ibm.ut.ic.server.jobs.LaunchUpdaterJob;
import com.ibm.ut.ic.server.jobs.ServerJob;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Warning dialog that offers to launch the local help updater
 */
public class HelpWarningDialog extends AbstractMessageDialog {

	/** Dialog window title */
	private static final String DIALOG_WINDOW_TITLE = Messages.HELP_DIALOG_TITLE;

	/** Launch updater button constants */
	private static final String LAUNCH_LOCAL_HELP_UPDATER_BTN_LABEL = Messages.LAUNCH_LOCAL_HELP_UPDATER;
	
	/**
	 * Custom button ID; it must not equal IDialogConstants.OK_ID, or the ignore button would also
	 * reach the launch branch in buttonPressed.
	 */
	private static final int LAUNCH_UPDATER_BTN_ID = 1025;
	

	private IStatusLineManager statusLineManager = null;

	public HelpWarningDialog(Shell parentShell) {
		super(parentShell, DIALOG_WINDOW_TITLE, null,
				Messages.HELP_DIALOG_MESSAGE, MessageDialog.INFORMATION,
				new String[] { LAUNCH_LOCAL_HELP_UPDATER_BTN_LABEL,
						Messages.IGNORE_WARNING }, 0);
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// Launch is created first and not as the default, so pressing Enter selects the ignore
		// button, whose OK_ID falls through to the superclass handler.
		createButton(parent, LAUNCH_UPDATER_BTN_ID,
				LAUNCH_LOCAL_HELP_UPDATER_BTN_LABEL, false);
		createButton(parent, IDialogConstants.OK_ID, 
				Messages.IGNORE_WARNING, true);
	}

	/**
	 * @see {@link MessageDialog#createButtonBar(Composite)}
	 */
	protected Control createButtonBar(Composite parent) {
		// The bar is built by the superclass first so that its layout data exists before the grab
		// flag is changed.
		Control buttonSection = super.createButtonBar(parent);
		((GridData) buttonSection.getLayoutData()).grabExcessHorizontalSpace = true;
		return parent;
	}

	/**
	 * @see {@link MessageDialog#buttonPressed(int)}
	 */
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case LAUNCH_UPDATER_BTN_ID:
			// The whole start-and-launch sequence runs under a busy cursor and blocks until it
			// finishes, because join waits for the server job.
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					if(!LocalServer.getInstance().isStarted()){
						ServerJob job = Activator.getDefault().startServer();
					
						try{
							// Waits for the start job so the second isStarted check sees its
							// outcome; if interrupted, the check still runs and may report the
							// server as not started.
							job.join();
						}catch(InterruptedException e){
							e.printStackTrace();
						}	
					}
					
					
					
					if(!LocalServer.getInstance().isStarted()){
						MessageBox connectErrorBox = new MessageBox(Display
							.getCurrent().getActiveShell(), SWT.ICON_ERROR);
						connectErrorBox
								.setText(Messages.LOCAL_HELP_ERROR_TITLE);

						// A disabled local help gets its own message; any other failure to start
						// gets the generic connect error.
						if(!LocalHelp.getLocalIC().isEnabled()){
							connectErrorBox.setMessage(Messages.LOCAL_HELP_DISABLED());	
						}else{
							connectErrorBox.setMessage(Messages.LOCAL_HELP_CONNECT_ERROR);	
						}
						
						connectErrorBox.open();
					}else{
						// The updater is scheduled only after the server is confirmed running, and
						// the job runs on its own after this runnable returns.
						LaunchUpdaterJob launchJob = new LaunchUpdaterJob();
						launchJob.schedule();
					}
					
				}
			});

			// Closes the dialog on both outcomes, once the busy sequence and any error box it
			// opened are done.
			getShell().close();
			break;
		default:
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Adds accessible listeners for the dialog image
	 * 
	 * @param label
	 *            The label that contains the image
	 * @param image
	 *            The image in the label
	 */
	private void addAccessibleListeners(Label label, final Image image) {
		label.getAccessible().addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				String accessibleMessage = getAccessibleMessageFor(image);
				if (accessibleMessage == null)
					return;
				e.result = accessibleMessage;
			}
		});
	}

	/**
	 * Returns the accessible message for the given image
	 * 
	 * @param image
	 *            The image to get the corresponding accessible message for
	 * @return String the accesible message, null if the image is not on the
	 *         standard images
	 */
	private String getAccessibleMessageFor(Image image) {
		if (image.equals(getErrorImage())) {
			return JFaceResources.getString("error"); //$NON-NLS-1$
		}
		if (image.equals(getWarningImage())) {
			return JFaceResources.getString("warning"); //$NON-NLS-1$
		}
		if (image.equals(getInfoImage())) {
			return JFaceResources.getString("info"); //$NON-NLS-1$
		}
		if (image.equals(getQuestionImage())) {
			return JFaceResources.getString("question"); //$NON-NLS-1$
		}
		return null;
	}
}
