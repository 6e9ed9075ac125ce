/*
 * Builds the preference scope page for one search engine within a scope set, in one of two
 * layouts. createScopeContents looks for an online engine whose name equals the page title. If one
 * is found, createSpecificUI lets the user keep a local override of its URL and search terms.
 * Otherwise createGenericUI shows an editable feed table driven by SyndicationUIButtons. Overrides
 * are stored through SyndicationPreferences under the key scopeSetName + '/' + engine id, and
 * scopeSetName is set only in init, so init has to run before the contents are built. performOk
 * writes or deletes the override and saves the shared new-window preference.
 */
package com.ibm.ut.widget.search.engine.syndication.ui;

import com.ibm.ut.help.common.MessageLibrary;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.widget.search.Activator;
import com.ibm.ut.widget.search.Messages;
import com.ibm.ut.widget.search.engine.SearchEngine;
import com.ibm.ut.widget.search.engine.SearchEngineParser;
import com.ibm.ut.widget.search.engine.syndication.Feed;
import com.ibm.ut.widget.search.engine.syndication.SyndicationPreferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.ui.IEngineDescriptor;
import org.eclipse.help.ui.RootScopePage;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Scope page for one engine in a scope set. If an engine of the online engine list
 * (SearchEngineParser) has this page's title as its name, the page lets the user override that
 * engine's URL and search terms locally. Otherwise it shows an editable table of feeds.
 */
public class SyndicationEnginePage extends RootScopePage
{
    /**
     * Set only by createGenericUI, so it stays null on the specific layout.
     */
    private SyndicationUITable table;

    /**
     * Full descriptor id from init, used by SyndicationUIButtons as the preference key for the
     * generic feed table.
     */
    private String engineId;
    
    /**
     * Online engine matched by title; when it is non-null the specific layout is built and
     * performOk manages its override.
     */
    private SearchEngine publicEngine;
    /**
     * First stored feed under this engine's key; non-null means a local override already exists.
     */
    private Feed privateEngine = null;
    
    /**
     * These five controls are created only by the online branch of createSpecificUI, except
     * nwCheck, which the generic layout also creates; all stay null when offline.
     */
    private Text urlText;
    private Text addText;
    private Button editCheck;
    private Composite updateComposite;
    private Button nwCheck;

    private String scopeSetName;
    
    /**
     * Re-reads the new-window preference each time the page is shown, so a value saved elsewhere
     * appears on this check box; the null check covers the offline layout and calls made before
     * the contents exist.
     */
    public void setVisible (boolean visible)
    {
    	 if (nwCheck != null)
    	 {
    		 nwCheck.setSelection(Preferences.get("com.ibm.ut.widget.search", "newResultsWindow").equals("true"));
    	 }
    	super.setVisible(visible);
    }

    /**
     * Sets the engine descriptor model of this page.
     * 
     * @param ed the engine descriptor for this page
     * @param scopeSetName name of the scope set this page belongs to
     */
    public void init(IEngineDescriptor ed, String scopeSetName)
    {
        super.init(ed, scopeSetName);
        engineId = ed.getId();
        this.scopeSetName = scopeSetName;
    }

    /**
     * The loop does not stop at the first match, so if several online engines share the title, the
     * last one is used.
     */
    protected int createScopeContents(Composite parent)
    {
    	// determine if an online update site matches this engine exists
    	List<SearchEngine> engines = SearchEngineParser.getEngines();
    	for (int e = 0; e < engines.size(); e++)
    	{
    		if (engines.get(e).getName().equals(getTitle()))
    		{
    			publicEngine = engines.get(e);
    		}
    	}
    	if (publicEngine != null)
    	{
    		return createSpecificUI(parent);
    	} else {
    		return createGenericUI(parent);
    	}
    }
    
    protected int createSpecificUI(Composite parent)
    {
    	// Offline, the page shows only a message spanning both columns, and every control field
    	// stays null, which performOk and setVisible rely on to skip saving.
    	if (!SearchEngineParser.isOnline())
    	{
    		GridData hSpan = new GridData(GridData.FILL_HORIZONTAL);
    		hSpan.horizontalSpan = 2;
    		Label label = new Label(parent, SWT.NONE);
    		label.setText(Messages.getString("SearchEnginesFeedUnavailable"));
    		label.setLayoutData(hSpan);
    		return 0;
    	}
    	
    	GridLayout layout = new GridLayout();
        layout.numColumns = 2;
		layout.marginHeight = 2;
        layout.marginWidth = 2;
        parent.setLayout(layout);
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // see if this public engine has been overriden with a local definition
        List<Feed> feeds = SyndicationPreferences.getFeeds(scopeSetName + '/' + publicEngine.getId());
        // Only the first stored feed counts as the override; performOk always stores exactly one.
        if (feeds.size() > 0)
        {
        	privateEngine = feeds.get(0);
        }
        		
        // Unlike the generic layout, this check box has no listener, so its value is saved only by
        // performOk.
        nwCheck = new Button(parent, SWT.CHECK);
        nwCheck.setText(Messages.getString("NewWindow"));
        nwCheck.setSelection(Preferences.get("com.ibm.ut.widget.search", "newResultsWindow").equals("true"));
        GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
        gd2.horizontalSpan = 2;
        nwCheck.setLayoutData(gd2);
        
        // edit check
        Group group = new Group(parent, 1);
        layout = new GridLayout();
        layout.numColumns = 2;
        group.setLayout(layout);
        gd2 = new GridData(GridData.FILL_HORIZONTAL);
        gd2.horizontalSpan = 2;
        group.setLayoutData(gd2);

        editCheck = new Button(group, SWT.CHECK);
        editCheck.setLayoutData(gd2);
        editCheck.setText(com.ibm.ut.help.common.MessageLibrary.getString("Edit"));
        // Checked exactly when an override is stored, so reopening the page restores the user's
        // last choice.
        editCheck.setSelection( privateEngine != null);

        editCheck.addSelectionListener(new SelectionListener()
        {

            public void widgetDefaultSelected(SelectionEvent e)
            {
            }

            public void widgetSelected(SelectionEvent e)
            {
                editChanged();
            }
            
        });

        // URL text
        Label label = new Label(group, SWT.NONE);
        label.setText(com.ibm.ut.help.common.MessageLibrary.getString("URL"));
        urlText = new Text(group, SWT.BORDER);
        // Shows the override URL if there is one, else the public URL; it is editable only while
        // an override exists, until the Edit box is toggled.
        urlText.setText(privateEngine == null ? publicEngine.getUrl() : privateEngine.getUrl());
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = 200;
        urlText.setLayoutData(gd);
        urlText.setEditable(privateEngine != null);
        
        // Add search terms text
        label = new Label(group, SWT.NONE);
        label.setText(Messages.getString("AdditionalSearchTerms"));
        addText = new Text(group, SWT.BORDER);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 200;
        addText.setLayoutData(gd);
        // If no file exists for the key, getSearchTerms writes one holding the default terms and
        // no feeds, so just opening this page creates the file, and privateEngine stays null on
        // the next visit.
        addText.setText(SyndicationPreferences.getSearchTerms(scopeSetName + '/' + publicEngine.getId()));
        addText.setEditable(privateEngine != null);

        // updates area
        updateComposite = new Composite(parent, SWT.NONE);
        
        GridLayout layout2 = new GridLayout();
        layout2.numColumns = 2;
		layout2.marginHeight = 2;
        layout2.marginWidth = 2;
		updateComposite.setLayout(layout2);
		gd2 = new GridData(GridData.FILL_HORIZONTAL);
        gd2.horizontalSpan = 2;
        group.setLayoutData(gd2);
        updateComposite.setLayoutData(gd2);
        label = new Label (updateComposite, SWT.NONE);
        label.setImage(Activator.imageDescriptorFromPlugin("com.ibm.ut.widget.search", "icons/update.gif")
    	.createImage());
        Link link = new Link(updateComposite, SWT.NONE);
        link.setText(Messages.getString("UpdatesAvailable"));
        // The link replaces only the URL with the public one and hides itself; nothing is stored
        // until performOk, which records the public version and so keeps the link hidden
        // afterwards.
        link.addListener (SWT.Selection, new Listener()
		{
		public void handleEvent(Event event)
			{
				urlText.setText(publicEngine.getUrl());
				updateComposite.setVisible(false);
		    }
		});

        // Must run after updateComposite exists, because it sets that composite's visibility.
        checkForUpdates();
        
    	return 0;
    }

    /**
     * Collects the "name" attribute of each configuration element contributed to the harvester
     * extension point, in registry order; the list is empty when nothing is contributed.
     */
    public static List<String> getInstalledProducts()
    {
    	List<String> products = new ArrayList<String>();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		String extensionPointId = "com.ibm.ccl.help.preferenceharvester.harvester";
		IConfigurationElement[] configs = registry.getConfigurationElementsFor(extensionPointId);	
		for (int c = 0; c < configs.length; c++)
		{
			products.add(configs[c].getAttribute("name"));
		}
		return products;
    }

    // update UI when "edit" check box is changed
    private void editChanged()
    {
    	// Checking the box only makes the fields editable and keeps their text; unchecking
    	// restores the public URL and default terms and hides the update link; nothing is
    	// persisted until performOk.
    	boolean selected = editCheck.getSelection();
    	urlText.setEditable(selected);
    	addText.setEditable(selected);
    	if (!selected) {
    		// restore default values
    		urlText.setText(publicEngine.getUrl());
            addText.setText(SyndicationPreferences.getDefaultSearchTerms(scopeSetName + '/' + publicEngine.getId()));
            updateComposite.setVisible(false);
    	}
    }

    /**
     * The link shows only for an existing override older than the public engine; for example, a
     * stored version 3 against public version 4 shows it, while equal versions hide it.
     */
    private void checkForUpdates()
    {
    	// compare the local feed's version against the public engine's version
    	if (privateEngine == null)
    	{
    		updateComposite.setVisible(false);
    		return;
    	}
    	
    	int current = privateEngine.getVersion();
    	int available = publicEngine.getVersion();
    	updateComposite.setVisible(available > current);
    }
    
    /**
     * In this layout the new-window choice is saved on each toggle, as well as again in performOk.
     */
    protected int createGenericUI(Composite parent)
    {
    	GridLayout layout = new GridLayout();
        layout.numColumns = 2;
		layout.marginHeight = 2;
        layout.marginWidth = 2;
        parent.setLayout(layout);
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        nwCheck = new Button(parent, SWT.CHECK);
        nwCheck.setText(Messages.getString("NewWindow"));
        nwCheck.setSelection(Preferences.get("com.ibm.ut.widget.search", "newResultsWindow").equals("true"));
        nwCheck.addSelectionListener(new SelectionListener()
        {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				Preferences.set("com.ibm.ut.widget.search", "newResultsWindow",((Button) e.widget).getSelection() + "");
			}	
        });
        GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
        gd2.horizontalSpan = 2;
        nwCheck.setLayoutData(gd2);
        // The buttons are built before the table, which is fine because their constructor does not
        // touch it; updateButtonStates must wait until the table exists, since it reads
        // page.getTable().
        SyndicationUIButtons buttons = new SyndicationUIButtons(parent, this);
        
        // Create components.
        table = new SyndicationUITable(parent, this);
        // The same SyndicationUIButtons instance hears table selection changes, to update its
        // buttons, and double-clicks, to open the edit dialog.
        table.getTable().addSelectionListener(buttons);
        
        buttons.updateButtonStates();

        // apply the dialog font to all controls
        Dialog.applyDialogFont(parent);
        
        return 0;
    }    
    
    public SyndicationUITable getTable()
    {
        return table;
    }

    /**
     * The buttons use this id as the key, whereas the specific layout builds its key from
     * scopeSetName and the public engine id.
     */
    public String getEngineId()
    {
        return engineId;
    }

    /**
     * Makes the inherited protected method callable from SyndicationUIButtons.
     */
    public GridData setButtonLayoutData(Button button)
    {
        return super.setButtonLayoutData(button);
    }

    public void performApply()
    {
    	performOk();
    }
    
	/**
	 * With Edit checked, the stored data is rebuilt in order: clearFeeds deletes the file; addFeed
	 * then finds no feeds, and through getSearchTerms first writes default terms and then writes
	 * them again with the one new feed; setSearchTerms finally replaces the defaults with the
	 * typed terms. Swapping the last two calls would leave the defaults. The feed takes its
	 * enabled state from the page and its version and type from the public engine.
	 */
	public boolean performOk()
	{
		// dynamic UI; offline it shows only a message (no controls), so there is nothing of its own to save
		if (publicEngine != null && editCheck != null)
		{
			if (editCheck.getSelection())
			{
				// include feed parameters
				Feed feed = new Feed(publicEngine.getName(), urlText.getText(), super.isEngineEnabled(), publicEngine.getVersion(), publicEngine.getEngineTypeId());

				SyndicationPreferences.clearFeeds(scopeSetName + '/' + publicEngine.getId());
				SyndicationPreferences.addFeed(feed, scopeSetName + '/' + publicEngine.getId());
				SyndicationPreferences.setSearchTerms(scopeSetName + '/' + publicEngine.getId(), addText.getText());
			} else {
				// clear feed info
				SyndicationPreferences.clearFeeds(scopeSetName + '/' + publicEngine.getId());
			}
		}
		// Saved on every OK or Apply, for both page variants, unless the page was shown offline.
		if (nwCheck != null)
		{
			Preferences.set("com.ibm.ut.widget.search", "newResultsWindow",nwCheck.getSelection() + "");
		}
		return super.performOk();
	}
	
}
