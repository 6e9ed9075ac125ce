/*
 * Shows an information dialog after an update failure, offering to roll back the changes, retry
 * now, or retry later. The choice is recorded in a static message string rather than only in the
 * dialog's return code, so other code can read it through returnIsUpdateCanceledFlag after the
 * dialog is gone. The string is "cancelChanges" for rollback, "retryInstallation" for retry, and
 * empty for retry later. getLocalHelpURL builds the updater page address from the remote help
 * preference entries, and canConnect probes whether an address answers.
 */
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

public class NetworkFailureDialog extends AbstractMessageDialog{
    
    private static final String DIALOG_WINDOW_TITLE = Messages.NETWORK_FAILURE_TITLE;
    
    private static final String ROLLBACK_CHANGES_BTN_LABEL = Messages.ROLLBACK_CHANGES;
    /**
     * Rollback closes with the OK id, retry later with the Cancel id, and retry with a custom id
     * that buttonPressed maps onto Cancel.
     */
    private static final int ROLLBACK_CHANGES_BTN_ID = IDialogConstants.OK_ID;
    
    private static final String RETRY_UPDATE_BTN_LABEL = Messages.RETRY_UPDATE;
    private static final int RETRY_UPDATE_BTN_ID = 1029;
    
    private static final String RETRY_UPDATE_LATER_BTN_LABEL = Messages.RETRY_UPDATE_LATER;
    private static final int RETRY_UPDATE_LATER_BTN_ID = IDialogConstants.CANCEL_ID;
    
    public final static String BLANK_STRING = "";
    
    /**
     * Static and shared across instances, so it can be read after the dialog closes. Each new
     * dialog clears it, so retry later leaves it empty.
     */
    private static String message = "";

    
    public NetworkFailureDialog(Shell parentShell) {
        super( parentShell, DIALOG_WINDOW_TITLE, null, Messages.NETWORK_FAILURE_MESSAGE, 
               MessageDialog.INFORMATION, new String[] {ROLLBACK_CHANGES_BTN_LABEL, 
                                                     RETRY_UPDATE_BTN_LABEL,
                                                     RETRY_UPDATE_LATER_BTN_LABEL }, 0 );
        // Resetting the shared flag here stops a choice made in an earlier dialog from being read
        // as this dialog's answer.
        message = BLANK_STRING;
    }

    protected void createButtonsForButtonBar( Composite parent ) {
        createButton( parent, ROLLBACK_CHANGES_BTN_ID, ROLLBACK_CHANGES_BTN_LABEL, false );
        // Retry is the default button.
        createButton( parent, RETRY_UPDATE_BTN_ID, RETRY_UPDATE_BTN_LABEL, true );
        createButton( parent, RETRY_UPDATE_LATER_BTN_ID, RETRY_UPDATE_LATER_BTN_LABEL, false );
    }
    
    protected Control createButtonBar( Composite parent ) {
        Control buttonSection = super.createButtonBar( parent );
        
        ((GridData)buttonSection.getLayoutData()).grabExcessHorizontalSpace = false;
        
        return parent;
    }
    
    public static void setCancelMessage(){
        message = "cancelChanges";
    }
    
    public static void setRetryMessage(){
        message = "retryInstallation";
    }
    
    /**
     * Returns "cancelChanges", "retryInstallation", or the empty string, depending on which of the
     * setters last ran since the last dialog was constructed.
     */
    public static String returnIsUpdateCanceledFlag(){

        return message;
    }
    
    protected void buttonPressed( int buttonId ) {
        switch( buttonId ) {

            case ROLLBACK_CHANGES_BTN_ID:
                // The flag is set before okPressed, so it is already in place when the dialog
                // closes with the OK code.
                setCancelMessage();
                super.okPressed();
                break;
            case RETRY_UPDATE_BTN_ID:
                // There is no break here, so retry falls through to cancelPressed. Both retry
                // buttons close with the Cancel code, and only the static message tells them
                // apart.
                setRetryMessage();
            case RETRY_UPDATE_LATER_BTN_ID:
                super.cancelPressed();
                break;
            default:
                super.buttonPressed( buttonId );
                break;
        }
    }
    
    private void addAccessibleListeners( Label label, final Image image ) {
        label.getAccessible().addAccessibleListener( new AccessibleAdapter() {
            public void getName( AccessibleEvent event ) {
                String accessibleMessage = getAccessibleMessageFor( image );
                if ( accessibleMessage == null ) {
                    return;
                }
                // Found a match, so set the result
                event.result = accessibleMessage;
            }
        });
    }
    
    private String getAccessibleMessageFor( Image image ) {
        if ( image.equals( getErrorImage() ) ) {
            return JFaceResources.getString( "error" );//$NON-NLS-1$
        }
        if ( image.equals( getWarningImage() ) ) {
            return JFaceResources.getString( "warning" );//$NON-NLS-1$
        }
        if ( image.equals( getInfoImage() ) ) {
            return JFaceResources.getString( "info" );//$NON-NLS-1$
        }
        if ( image.equals( getQuestionImage() ) ) {
            return JFaceResources.getString( "question" );//$NON-NLS-1$
        }
        return null;
    }
    
    public String getLocalHelpURL(){
    
        String localHelpURL= BLANK_STRING;

        //the port and host we used to access help is stored in preferences
        PreferenceFileHandler prefsHandler = new PreferenceFileHandler();   
        String[] hostEntries = prefsHandler.getHostEntries();
        String[] portEntries = prefsHandler.getPortEntries();
        String[] pathEntries = prefsHandler.getPathEntries();
        String[] enabledEntries = prefsHandler.getEnabledEntries();
        //check to see if we've found local help        
        String currHost, currEnabled;
        String PROTOCOL="http://";
        for (int i=0; i< hostEntries.length; i++){
            currHost=hostEntries[i];
            currHost = currHost.toLowerCase();
            currEnabled=enabledEntries[i];

            if ( (currHost.equals("localhost") || currHost.equals("127.0.0.1")) && currEnabled.equals("true") ){            
                
                //if the host uses the default port, we don't append that port on the end
                if (portEntries[i].equals("80")){
                    localHelpURL = PROTOCOL + currHost + pathEntries[i];
                }
                else {
                    localHelpURL = PROTOCOL + hostEntries[i] + ":" + portEntries[i] + pathEntries[i];                
                }
            }            
        }
        // If no entry matched, the result is only "/updater/updatewar.jsp", which has no protocol,
        // so new URL in canConnect throws and the probe returns false.
        if (localHelpURL.endsWith("/")){  //ensure that we have one and only one slash
         
            localHelpURL+="updater/updatewar.jsp";   
        }
        else {
        localHelpURL+= "/updater/updatewar.jsp";               
        }
        
        return localHelpURL;
        
    }
    
    /**
     * Returns true only if the URL parses and the connection opens and connects. Any exception
     * gives false. HTTP connections are disconnected afterwards without reading a response.
     */
    public boolean canConnect(String localHelpURL){
        boolean canConnect=true;

        try {
            URL testURL = new URL(localHelpURL);        
            URLConnection testConnection = testURL.openConnection();
            testConnection.connect();
            if (testConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) testConnection).disconnect();
            }
        } catch (Exception e) {
        
            canConnect=false;
        }   
        
        return canConnect;
        
    }
}
