/*
 * Shows an information dialog that offers to install content updates, remind later, or turn off
 * automatic updates, with a checkbox for always installing updates. The checkbox starts from the
 * stored auto-update preference, and every button press writes it back, so the preference follows
 * the user's last choice even when the dialog only closes. Each button press routes through
 * buttonPressed and may set the public result field. getReturnCode returns that field instead of
 * the inherited close code, so callers read it after the dialog closes. canConnect is a separate
 * probe that opens a connection to a URL.
 */
package com.ibm.ut.ic.server.dialogs;

import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.prefs.UpdaterPreferences;
import com.ibm.ut.ic.server.Messages;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class InstallUpdatesDialog extends AbstractMessageDialog {
    
    private static final String DIALOG_WINDOW_TITLE = Messages.INSTALL_UPDATES_TITLE;
    
    private static final String INSTALL_UPDATE_BTN_LABEL = Messages.INSTALL_UPDATES;
    /**
     * A custom id distinct from the OK id used by remind later, so buttonPressed can route the
     * install press on its own.
     */
    private static final int INSTALL_UPDATE_BTN_ID = 1025;
    
    private static final String REMIND_LATER_BTN_LABEL = Messages.REMIND_LATER;
    /**
     * Reuses the OK id so that the inherited buttonPressed treats remind later as an ordinary OK
     * and closes the dialog.
     */
    private static final int REMIND_LATER_BTN_ID = IDialogConstants.OK_ID;
    
    private static final String DISABLE_AUTOMATIC_UPDATES_BTN_LABEL = Messages.DISABLE_AUTOMATIC_UPDATES;
    private static final int DISABLE_AUTOMATIC_UPDATES_BTN_ID = 1027;
    
    /** Checkbox determining whether or not updates should be installed automatically */
    private Button alwaysInstallUpdatesCheckBox;
    private static final String ALWAYS_INSTALL_UPDATES_LABEL = Messages.ALWAYS_INSTALL_UPDATES;
    
    private IStatusLineManager statusLineManager = null;

    
    private static final String UPDATE_WAR_FILE = "updatewar.jsp";
    private static final String UPDATE_AUTOMATIC_PREFERENCE = "config?op=updateAutomaticPreference";
    
    private Preferences prefs = new Preferences("com.ibm.ccl.help.preferenceharvester");
    
    /**
     * Kept per dialog. It is -1 until install (0) or disable automatic updates (1027) is chosen.
     */
    public int result = -1;

    public InstallUpdatesDialog(Shell parentShell) {
        super( parentShell, DIALOG_WINDOW_TITLE, null, Messages.INSTALL_UPDATES_MESSAGE, 
               MessageDialog.INFORMATION, new String[] {INSTALL_UPDATE_BTN_LABEL, 
                                                     REMIND_LATER_BTN_LABEL,
                                                     DISABLE_AUTOMATIC_UPDATES_BTN_LABEL }, 0);
    }

    /**
     * Adds the three buttons in display order, with disable automatic updates as the default
     * button, then places the checkbox in the same button bar composite.
     */
    protected void createButtonsForButtonBar( Composite parent ) {
        createButton( parent, INSTALL_UPDATE_BTN_ID, INSTALL_UPDATE_BTN_LABEL, false );
        createButton( parent, REMIND_LATER_BTN_ID, REMIND_LATER_BTN_LABEL, false );
        createButton( parent, DISABLE_AUTOMATIC_UPDATES_BTN_ID, DISABLE_AUTOMATIC_UPDATES_BTN_LABEL, true );
        createAlwaysInstallUpdatesCheckBox( parent );
    }
    
    /**
     * The checkbox is set from UpdaterPreferences.getAutoUpdate, so it opens showing the current
     * setting. It must exist before any button press, because storeCheckBoxPreference reads the
     * widget.
     */
    private void createAlwaysInstallUpdatesCheckBox( Composite parent ) {
        alwaysInstallUpdatesCheckBox = new Button( parent, SWT.CHECK );
        alwaysInstallUpdatesCheckBox.setText( ALWAYS_INSTALL_UPDATES_LABEL );
        boolean alwaysInstall = UpdaterPreferences.getAutoUpdate();
        alwaysInstallUpdatesCheckBox.setSelection( alwaysInstall );
        Dialog.applyDialogFont( alwaysInstallUpdatesCheckBox );
    }
    
    /**
     * Precondition: createButtonsForButtonBar has already created the checkbox.
     */
    private void storeCheckBoxPreference() {
        UpdaterPreferences.setAutoUpdate( alwaysInstallUpdatesCheckBox.getSelection() );
    }

    /**
     * Keeps the button section at the width its buttons need rather than letting it take spare
     * horizontal space; its layout data must be a GridData or the cast throws.
     */
    protected Control createButtonBar( Composite parent ) {
        Control buttonSection = super.createButtonBar( parent );
        
        ((GridData)buttonSection.getLayoutData()).grabExcessHorizontalSpace = false;
        
        return parent;
    }
    
    /**
     * Every branch stores the checkbox state first, so the preference is saved whichever button is
     * pressed.
     */
    protected void buttonPressed( int buttonId ) {
        switch( buttonId ) {
            case REMIND_LATER_BTN_ID:
                storeCheckBoxPreference();
                super.buttonPressed( buttonId );
                break;
            case INSTALL_UPDATE_BTN_ID:
                storeCheckBoxPreference();
                // Closing the shell directly skips the inherited buttonPressed, so this press does
                // not set the inherited return code; the value callers see is result 0, via
                // getReturnCode.
                result = 0;
                getShell().close();
                break;
            case DISABLE_AUTOMATIC_UPDATES_BTN_ID:
                storeCheckBoxPreference();
                // This runs after the checkbox is stored, so disable wins: auto-update ends up
                // false even if the box was checked.
                UpdaterPreferences.setAutoUpdate( false );
                result = DISABLE_AUTOMATIC_UPDATES_BTN_ID;
                super.buttonPressed( buttonId );
                break;
            default:
                storeCheckBoxPreference();
                super.buttonPressed( buttonId );
                break;
        }
    }
    
    /**
     * Returns this dialog's result, not the value set by closing the dialog: 0 after an install
     * press, 1027 after disable automatic updates, otherwise -1.
     */
    public int getReturnCode(){
        return result;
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

	/**
	 * Returns true only when the URL parses and the connection opens and connects. Any exception,
	 * such as a malformed URL or a refused connection, gives false. HTTP connections are
	 * disconnected afterwards, and no response body is read.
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
