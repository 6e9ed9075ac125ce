/*
 * Preference page with one check box that shows or hides the scope and search widget, plus a link
 * that opens the scope dialog. The check box reflects the stored "visible" preference; Apply and
 * OK write it back as "true" or "false" and pass the same value straight to the ScopeMenuControl
 * instance. Both the link and Apply reach that control through its static getInstance, so a
 * ScopeMenuControl must have been constructed first.
 */
package com.ibm.ut.widget.search;

import com.ibm.ut.help.common.prefs.Preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/**
 * Preference Page.
 */
public class SearchPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private Button visibleCheck;

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench) {
        
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createContents(Composite parent) {
        Composite mainComposite = new Composite(parent, SWT.NONE);
        GridData data = new GridData();
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        mainComposite.setLayoutData(data);
        
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        mainComposite.setLayout(layout);
        

        visibleCheck = new Button(mainComposite, SWT.CHECK);
        visibleCheck.setText(Messages.getString("ShowWidget"));
        // An empty stored value counts as visible, so the box starts checked until the user has
        // turned the widget off.
        visibleCheck.setSelection(Preferences.get("com.ibm.ut.widget.search","visible").equals("") || 
                Preferences.get("com.ibm.ut.widget.search","visible").equals("true"));
              
        Link link = new Link(mainComposite, SWT.NONE);
        // The link label reuses the help system's own advanced-search message, wrapped in an
        // anchor so it is clickable.
        link.setText("<a>" + org.eclipse.help.ui.internal.Messages.FederatedSearchPart_advanced +"</a>");
        link.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                ScopeMenuControl.getInstance().openScopeDialog();
            }            
        });
        
        return mainComposite;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#performApply()
     */
    @Override
    public void performApply() {        
        // Concatenating the boolean yields "true" or "false", the exact strings ScopeMenuControl
        // compares when it is created.
        Preferences.set("com.ibm.ut.widget.search","visible",visibleCheck.getSelection()+"");
        ScopeMenuControl.getInstance().setVisible(visibleCheck.getSelection());
        // The active shell is redrawn so the hidden or restored toolbar controls repaint at once.
        PlatformUI.getWorkbench().getDisplay().getActiveShell().redraw();
    }

    
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.preference.PreferencePage#performOk()
     */
    @Override
    public boolean performOk() {
        // OK applies the same change and returns true so the page may close.
        performApply();
        return true;
    }
}
