/*
 * Preference page with an automatic-updates checkbox and a watched-folder directory field. The
 * checkbox is loaded from and saved to UpdaterPreferences, while the folder is kept under the key
 * watchedFolder in a Preferences store for this plug-in's id. Both values are loaded when the
 * controls are created and saved only by performApply, which performOk also calls. performDefaults
 * resets both controls without saving.
 */
package com.ibm.ut.ic.server.prefs;

import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.prefs.UpdaterPreferences;
import com.ibm.ut.ic.server.Messages;

import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LHUPreferencePage extends FieldEditorPreferencePage implements
IWorkbenchPreferencePage {

	private DirectoryFieldEditor watchedFolderField;

	private Button haveAutomaticUpdates; // checkbox

	private Preferences prefs = new Preferences( "com.ibm.ut.ic.server" );

	public LHUPreferencePage() {
	  // GRID places all field editors in a single shared grid layout.
	  super(GRID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init( IWorkbench workbench ) {
	}

	@Override
	protected void createFieldEditors( ) {

		// The checkbox is built first so it appears above the folder field.
		createAutomaticUpdatesCheckBox();

		watchedFolderField = new DirectoryFieldEditor( "watchedFolder", Messages.WATCHED_FOLDER, getFieldEditorParent( ) );
		// Empty input is rejected, and the page shows the error message below while the field is
		// invalid.
		watchedFolderField.setEmptyStringAllowed(false);
		watchedFolderField.setErrorMessage( Messages.INVALID_LOCAL_HELP_WAR_PATH );
		// The starting value comes from prefs, not from the page's own preference store.
		watchedFolderField.setStringValue( prefs.get("watchedFolder"));

		addField( watchedFolderField);

	}

	@Override
	public Composite getFieldEditorParent( ) {
		// Each call creates a new composite beside the inherited field-editor parent, giving the
		// folder field a 400 by 400 area of its own. The checkbox code calls
		// super.getFieldEditorParent to stay in the shared parent.
		Composite fieldEditorParent = new Composite(super.getFieldEditorParent().getParent(), SWT.NONE);
		
	    GridData directoryPathData = new GridData(
	    	SWT.FILL, 
	    	SWT.TOP, 
	    	true, 
	    	false);
	    
	    directoryPathData.widthHint = 400;
	    directoryPathData.heightHint = 400;

		fieldEditorParent.setLayoutData(directoryPathData);
		return fieldEditorParent;
	}

	/**
	 * create the check box for enabling or disabling automatic updates.
	 */
	public void createAutomaticUpdatesCheckBox( ) {
		
		// Create the parent composite
		Composite checkBoxComposite = new Composite(super.getFieldEditorParent(), SWT.NONE);
		
	    GridData checkBoxData = new GridData(
	    	SWT.LEFT, 
	    	SWT.BEGINNING, 
	    	false, 
	    	true);

		checkBoxComposite.setLayoutData(checkBoxData);
		
		GridLayout layout = new GridLayout();
		checkBoxComposite.setLayout(layout);
		
		// Initialize the preference for automatic updates from the UT Common updater preferences.
		boolean autoUpdate = com.ibm.ut.help.common.prefs.UpdaterPreferences.getAutoUpdate();
		
		// A plain SWT button rather than a field editor, so the base class neither loads nor
		// stores it; performApply and performDefaults handle it.
		haveAutomaticUpdates = new Button( checkBoxComposite, SWT.CHECK );		
		haveAutomaticUpdates.setText( Messages.ENABLE_AUTOMATIC_UPDATES );
		haveAutomaticUpdates.setSelection(autoUpdate);

	}

	public void performApply( ) {
		String watchedFolder = watchedFolderField.getStringValue( );
		prefs.set("watchedFolder", watchedFolder);

		UpdaterPreferences.setAutoUpdate(haveAutomaticUpdates.getSelection());
	}

	@Override
	public boolean performOk( ) {
		performApply();
		// The inherited OK handling then runs on the registered field editors.
		return super.performOk();
	}

	@Override
	public void performDefaults( ) {
	  
		// The default is held as a string; any value other than true (ignoring case) leaves the
		// box unchecked.
		haveAutomaticUpdates.setSelection( Boolean.parseBoolean(UpdaterPreferences.AUTO_UPDATE_DEFAULT) );

		// reset the watched folder to its default value
		String wf = prefs.getDefault( "watchedFolder" );
		// Only the controls change here; prefs is written when Apply or OK follows.
		watchedFolderField.setStringValue( wf );
	
	}

}
