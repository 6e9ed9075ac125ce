/*
 * Preference page that lays out an ICTable and an ICButtons panel in a two-column grid. Apply and
 * OK read the IC list back from the table, store it through ICPreferences and notify RemoteHelp of
 * the change. Restore Defaults only refills the table from the default list, so nothing is stored
 * until Apply or OK.
 */
package com.ibm.ut.ic.server.prefs;

import com.ibm.ut.help.common.prefs.ICPreferences;

import java.util.List;

import org.eclipse.help.internal.base.remote.RemoteHelp;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ContentPreferencePage extends PreferencePage implements
IWorkbenchPreferencePage {

  private ICTable table;

	@Override
  protected Control createContents( Composite parent ) {
    // create and set the main panel layout
    Composite top = new Composite( parent, SWT.NONE );
    GridLayout layout = new GridLayout( );
    layout.numColumns = 2;
    layout.marginHeight = 2;
    layout.marginWidth = 2;
    top.setLayout( layout );
    top.setLayoutData( new GridData( GridData.FILL_BOTH ) );
    // create the table panel and buttons panel
    table = new ICTable( top );
    new ICButtons( top, this );
    Dialog.applyDialogFont( top );
    return parent;
  }


  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
   */
  public void init( IWorkbench workbench ) {
  }

  /**
   * @see org.eclipse.jface.preference.DialogPage#setButtonLayoutData(org.eclipse.swt.widgets.Button)
   */
  @Override
  public GridData setButtonLayoutData( Button button ) {
    // Overridden to widen the inherited protected method to public, so code outside the page can
    // lay out buttons with the dialog's standard sizing.
    return super.setButtonLayoutData(button);
  }

  /**
   * @return the workbench Content table.
   */
  public ICTable getTable( ) {
    return table;
  }

  @Override
  protected void performApply( ) {
    List ics = table.getICs();
    ICPreferences.setICs( ics );
    // Notification comes after storing, so anything reacting to it sees the new list.
    RemoteHelp.notifyPreferenceChange( );
  }

  @Override
  public boolean performOk( ) {
    // OK stores the same way Apply does and always lets the dialog close.
    performApply();
    return true;
  }

  @Override
  public void performDefaults( ) {
    List ics = ICPreferences.getDefaultICs( );
    table.setICs( ics );
  }
}
