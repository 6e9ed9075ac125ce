/*
 * Contributes a workbench toolbar drop-down that lets the user pick the active help scope set,
 * open the scope dialog, run a pluggable button operation, or hide the widget. Static fields hold
 * the most recently constructed instance and the button operation and label, so the static methods
 * resetMenu, addSet and setButtonOperation act on that instance and need createControl to have
 * built its menu first. resetMenu rebuilds the whole menu from the ScopeSetManager whenever the
 * sets or the button operation change, and scope changes reach other views through the manager's
 * observers.
 */
package com.ibm.ut.widget.search;

import com.ibm.ut.help.common.MessageLibrary;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.widget.search.engine.SearchEngineManager;

import org.eclipse.help.ui.internal.views.ScopeSet;
import org.eclipse.help.ui.internal.views.ScopeSetDialog;
import org.eclipse.help.ui.internal.views.ScopeSetManager;
import org.eclipse.help.ui.internal.views.ScopeState;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Scope set drop down selection
 */
public class ScopeMenuControl extends WorkbenchWindowControlContribution {

    /** The manager that manages the ScopeSets */
    private ScopeSetManager manager;

    private ToolBar toolbar;
    
    /**
     * Last constructed control; every static method reaches the menu and manager through this
     * field.
     */
    private static ScopeMenuControl instance;
    
    private Menu menu;
    
    /**
     * Read at click time by both the tool item and the labelled menu entry, so replacing it
     * changes both without touching their listeners.
     */
    private static IOperation buttonOp = null;
    
    private static String buttonText;

    public ScopeMenuControl() {
        instance = this;
        this.setId("ScopeMenuControl");
        // The manager comes from the shared ScopeState, so the dialog, the radio items and other
        // help views all see the same active set.
        this.manager = ScopeState.getInstance().getScopeSetManager();        
    }
    /**
     * @param id
     */
    public ScopeMenuControl(String id) {
        super(id);
        instance = this;
        this.manager = ScopeState.getInstance().getScopeSetManager();
    }
    
    /**
     * Sets the operation run by the tool bar button and its menu entry.
     * 
     * @param buttonLabel label of the menu entry, or null for none
     * @param op the operation to run
     */
    public static void setButtonOperation(String buttonLabel, IOperation op) {
        buttonOp = op;
        buttonText = buttonLabel;
        // Before createControl the menu is null and the new operation is picked up when the menu
        // is first built; afterwards the rebuild is queued with asyncExec so it runs on the
        // display thread even if the caller is on another thread.
        if (instance.menu != null) {            
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    ScopeMenuControl.resetMenu();
                }
            });
        }
    }


    /**
     * Creates tool bar menu
     */
    protected Control createControl(Composite parent) {
        // The returned descriptor is used below to build the tool item's image.
        ImageDescriptor id = Activator.imageDescriptorFromPlugin("com.ibm.ut.widget.search", "icons/helpsearch_co.gif");

        menu = new Menu(parent);
        // Default used when nothing was registered before the control was created: the button
        // opens the scope dialog, and with a null label no extra menu entry is added.
        if (buttonOp == null) {
            setButtonOperation(null, new IOperation() {
                public void exec() {
                    openScopeDialog();
                }                
            });
        }
        resetMenu();

        toolbar = new ToolBar(parent, SWT.FLAT);
        final ToolItem item = new ToolItem(toolbar, SWT.DROP_DOWN);
        item.setToolTipText(Messages.getString("SelectScope"));
        item.setImage(id.createImage());
        item.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // ARROW means the drop-down arrow was pressed, so the menu is shown just below the
                // item after converting from toolbar to display coordinates; NONE means the button
                // body was pressed and the current buttonOp runs.
                if (event.detail == SWT.ARROW) {
                    Rectangle rect = item.getBounds();
                    Point pt = new Point(rect.x, rect.y + rect.height);
                    pt = toolbar.toDisplay(pt);
                    menu.setLocation(pt.x, pt.y);
                    menu.setVisible(true);
                } else if (event.detail == SWT.NONE) {
                    buttonOp.exec();
                }
            }
        });                
        
        // The string "false" is what the Close entry and the preference page store, so a widget
        // closed earlier stays hidden when created again; a missing or any other value leaves it
        // shown.
        if (Preferences.get("com.ibm.ut.widget.search","visible") != null && 
            Preferences.get("com.ibm.ut.widget.search","visible").equals("false")) {
            setVisible(false);            
        }
        
        return toolbar;
    }
    
    /**
     * Opens the Scope dialog.
     */
    public void openScopeDialog() {
        ScopeSetDialog dialog = new ScopeSetDialog(Display.getCurrent().getActiveShell(), manager, SearchEngineManager.edm, false);
        dialog.setInput(ScopeState.getInstance().getScopeSetManager());
        dialog.create();
        dialog.getShell().setText(Messages.getString("SelectScope"));
        // Only on OK is the chosen set made active; the menu is rebuilt before saving so its radio
        // selection matches, then observers are told of the change.
        if (dialog.open() == Window.OK) {
            ScopeSet set = dialog.getActiveSet();
            manager.setActiveSet(set);
            resetMenu();
            manager.save();
            manager.notifyObservers();
        }        
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.ContributionItem#isVisible()
     */
    @Override
    public boolean isVisible() {
        // Reports false to the framework whatever setVisible last received; actual visibility is
        // handled directly on the widgets by setVisible.
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.ContributionItem#setVisible(boolean)
     */
    @Override
    public void setVisible(boolean visible) {
        // Hides or shows every control sharing the toolbar's parent composite, then the search
        // text box, and finally the parent itself, so the whole group changes together.
        Control[] kids = toolbar.getParent().getChildren();
        for (int k=0; k<kids.length; k++) {
            kids[k].setVisible(visible);
        }
        HelpSearchControl.setInstanceVisible(visible);
        toolbar.getParent().setVisible(visible);
    }
    
    /**
     * @return the current instance
     */
    public static ScopeMenuControl getInstance() {
        return instance;
    }


    /**
     * Completely resets all data uniformly so that the UI is up to date
     */
    public static void resetMenu() {
        // Every existing item is disposed and the menu rebuilt from scratch. With no button label
        // and two scope sets the result is six items: Select Scope, separator, two radio sets,
        // separator, Close; a label adds its entry and a separator at the top, giving eight.
        MenuItem items[] = instance.menu.getItems();
        for (int i=0; i<items.length; i++) {
            items[i].dispose();
        }
        if (buttonText != null) {
            MenuItem item = new MenuItem(instance.menu, SWT.NONE);
            item.setText(buttonText);
            item.addSelectionListener(new SelectionListener() {
                public void widgetSelected(SelectionEvent e) {
                    buttonOp.exec();                    
                }
                public void widgetDefaultSelected(SelectionEvent e) {                    
                }                
            });
            instance.menu.setDefaultItem(item);            
            new MenuItem(instance.menu, SWT.SEPARATOR);
        }
        MenuItem mi = new MenuItem(instance.menu, SWT.NONE);
        mi.setText(Messages.getString("SelectScope"));
        mi.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {                
            }
            public void widgetSelected(SelectionEvent e) {
                instance.openScopeDialog();                
            }            
        });        
        new MenuItem(instance.menu, SWT.SEPARATOR);
        // Overrides any earlier default: the first item is the button entry when a label is set,
        // otherwise the Select Scope entry.
        instance.menu.setDefaultItem(instance.menu.getItems()[0]);
        ScopeSet[] sets = instance.manager.getScopeSets(false);
        for (int s=0; s<sets.length; s++) {
            addSet(sets[s]);
        }
        new MenuItem(instance.menu, SWT.SEPARATOR);
        mi = new MenuItem(instance.menu, SWT.NONE);
        mi.setText(MessageLibrary.getString("Close"));
        mi.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {                
            }
            public void widgetSelected(SelectionEvent e) {
                // Stores the hidden state first so createControl keeps the widget hidden later,
                // then hides it now.
                Preferences.set("com.ibm.ut.widget.search","visible","false");
                instance.setVisible(false);                       
            }            
        });
       
    }
    
    /**
     * Adds set to the menu.
     * 
     * @param set
     */
    public static void addSet(ScopeSet set) {
        // Radio items added one after another form a group in which SWT keeps a single item
        // checked.
        MenuItem item = new MenuItem(instance.menu, SWT.RADIO);
        item.setText(set.getName());
        ScopeSet activeSet = instance.manager.getActiveSet();
        if (set == activeSet) {
            // compare by identity instead of the equals()
            item.setSelection(true);
        }
        item.addSelectionListener(new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                // get a list of all of the possible scopesets    
                ScopeSet[] sets = instance.manager.getScopeSets(false);
                for (int s=0; s<sets.length; s++) {                    
                    // The clicked item is matched back to a scope set by its displayed name; if
                    // several sets share that name, each is made active in turn and the last one
                    // wins. Unlike the dialog path, the choice is not saved here.
                    if (sets[s].getName().equals(((MenuItem)e.getSource()).getText())) {
                        instance.manager.setActiveSet(sets[s]);
                    }
                }
                // Notify help topics, cheat sheets, etc of the scope change
                instance.manager.notifyObservers();
            }
                        
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });        
    }


}
