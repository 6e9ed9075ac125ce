package com.ibm.ut.ic.server.dialogs;

import com.ibm.ut.ic.server.Messages;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.help.internal.base.remote.PreferenceFileHandler;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog appears when the User is checking for remote updates and asks them to make a selection:<br>
 *   <ul>
 *   	<li><b>Cancel Update</b> - clicking on this button cancels (stops) the update action.</li>
 *   	<li><b>Resume Updates</b> - clicking on this button lets the update action continue.</li>
 *   </ul>
 */
public class CancelUpdatesDialog extends AbstractMessageDialog
	{
	
	/** Dialog window title */
	private static final String DIALOG_WINDOW_TITLE = Messages.CANCEL_UPDATES_TITLE;
	
	/**
	 * Button ID for the cancel update button 
	 */
	private static final String CANCEL_UPDATE_BTN_LABEL = Messages.CANCEL_UPDATE;
	/**
	 * Cancel Update maps to OK_ID and Resume maps to CANCEL_ID. Closing the window without
	 * pressing a button returns the same CANCEL code as Resume, but the flag below is left
	 * unchanged.
	 */
	private static final int CANCEL_UPDATE_BTN_ID = IDialogConstants.OK_ID;
	
	/**
	 * Button ID for the resume update button
	 */
	private static final String RESUME_UPDATE_BTN_LABEL = Messages.RESUME_UPDATE;
	private static final int RESUME_UPDATE_BTN_ID = IDialogConstants.CANCEL_ID;
	
	/** Blank string constant */
	public static final String BLANK_STRING = "";
	
	/**
	 * The flag is static, so it is shared by every instance and keeps its value after the dialog
	 * closes. It stays "" until a button is pressed, and callers compare it against
	 * "updateIsCanceled" or "updateIsResumed".
	 */
	private static String isUpdateCanceled = BLANK_STRING;

	public CancelUpdatesDialog(Shell parentShell)
		{
		// The buttons themselves are made by createButtonsForButtonBar below, which makes Resume
		// the default button.
		super(parentShell, DIALOG_WINDOW_TITLE, null, Messages.CANCEL_UPDATES_MESSAGE, MessageDialog.INFORMATION, new String[] {
				CANCEL_UPDATE_BTN_LABEL, RESUME_UPDATE_BTN_LABEL  }, 0);
		}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent)
		{
		createButton(parent, CANCEL_UPDATE_BTN_ID, CANCEL_UPDATE_BTN_LABEL, false);
		createButton(parent, RESUME_UPDATE_BTN_ID, RESUME_UPDATE_BTN_LABEL, true);
		}
	

	/**
	 * @see {@link MessageDialog#createButtonBar(Composite)}
	 */
	protected Control createButtonBar(Composite parent)
		{
		Control buttonSection = super.createButtonBar(parent);
		((GridData)buttonSection.getLayoutData()).grabExcessHorizontalSpace = false;
		return parent;
		}
	
	/** 
	 * Sets the flag that holds whether we should continue pulling
	 * updates to the resumed state
	 */
	public static void setUpdateCancelFlagToFalse(){
		isUpdateCanceled = "updateIsResumed";
	}
	
	/** 
	 * Sets the flag that holds whether we should continue pulling
	 * updates to the canceled state
	 */
	public static void setUpdateCancelFlagToTrue(){
		isUpdateCanceled = "updateIsCanceled";
	}
	
	public static String returnIsUpdateCanceledFlag(){
		return isUpdateCanceled;
	}
	
	/**
	 * @see {@link MessageDialog#buttonPressed(int)}
	 */
	protected void buttonPressed(int buttonId)
		{
		switch(buttonId)
			{
			case CANCEL_UPDATE_BTN_ID:
				// The flag is set before the dialog closes, so it already holds the choice when
				// open() returns.
				setUpdateCancelFlagToTrue();
				super.okPressed();
				break;
			case RESUME_UPDATE_BTN_ID:
				setUpdateCancelFlagToFalse();
				super.cancelPressed();
				break;
			default:
				super.buttonPressed(buttonId);	
			}
		}
	
	/**
	 * Adds accessible listeners for the dialog image
	 * @param label The label that contains the image
	 * @param image The image in the label
	 */
	private void addAccessibleListeners(Label label, final Image image)
	{
		label.getAccessible().addAccessibleListener(new AccessibleAdapter (){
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
	 * @param image The image to get the corresponding accessible message for
	 * @return String the accesible message, null if the image is not on the standard images
	 */
	private String getAccessibleMessageFor(Image image){
	if (image.equals(getErrorImage())){
		return JFaceResources.getString("error"); //$NON-NLS-1$
		}
	if (image.equals(getWarningImage())){
		return JFaceResources.getString("warning"); //$NON-NLS-1$
		}
	if (image.equals(getInfoImage())){
		return JFaceResources.getString("info"); //$NON-NLS-1$
		}
	if (image.equals(getQuestionImage())){
		return JFaceResources.getString("question"); //$NON-NLS-1$
		}
		return null;
	}

	public String getLocalHelpURL(){
		String localHelpURL = "";


		PreferenceFileHandler prefsHandler = new PreferenceFileHandler();
		String[] hostEntries = prefsHandler.getHostEntries();
		String[] portEntries = prefsHandler.getPortEntries();
		String[] pathEntries = prefsHandler.getPathEntries();
		String[] enabledEntries = prefsHandler.getEnabledEntries();



		String PROTOCOL = "http://";

		// If several entries match, the last one wins. If none match, only
		// "/updater/updatewar.jsp" is returned, which has no protocol.
		for(int i = 0; i < hostEntries.length; i++){
			String currHost = hostEntries[i];
			currHost = currHost.toLowerCase();

			String currEnabled = enabledEntries[i];


			if((currHost.equals("localhost") || currHost.equals("127.0.0.1")) && currEnabled.equals("true")){
				// Port 80 is the HTTP default, so it is left out of the URL.
				if(portEntries[i].equals("80")){
					localHelpURL = PROTOCOL + currHost + pathEntries[i];
				}else{
					localHelpURL = PROTOCOL + hostEntries[i] + ":" + portEntries[i] + pathEntries[i];
				}
			}


		}

		if(localHelpURL.endsWith("/")){
			localHelpURL = localHelpURL + "updater/updatewar.jsp";
		}else{
			localHelpURL = localHelpURL + "/updater/updatewar.jsp";
		}
		return localHelpURL;
		
	}
	
	
	
	/**
	 * This only opens a connection and reads no response, so any HTTP status counts as reachable.
	 * A malformed URL, such as one with no protocol, gives false.
	 */
	public boolean canConnect(String localHelpURL){
		
		
		boolean canConnect = true;
		try{
			URL helpURL = new URL(localHelpURL);
			
			URLConnection testConnection = helpURL.openConnection();
			testConnection.connect();
			if(testConnection instanceof HttpURLConnection){
				((HttpURLConnection) testConnection).disconnect();
			}
		}catch(Exception e){

			canConnect = false;
		}

		return canConnect;	
	}
	
}
