package com.ibm.ut.widget.search;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * This is the text box that contains the "Search Help" text.
 */
public class HelpSearchControl extends WorkbenchWindowControlContribution {

    /** Foreground colors for text. */
    private Color black, grey;

    /** Our text control. */
    private Text text;

    private static HelpSearchControl instance;

    /**
     * Constructor.
     */
    public HelpSearchControl() {
        instance = this;
    }

    /**
     * Constructor.
     * 
     * @param id Our id.
     */
    public HelpSearchControl(String id) {
        super(id);
        instance = this;
    }

    @Override
    protected Control createControl(Composite parent) {
        // The border text box is the whole contribution; createControl returns it as the toolbar
        // control.
        text = new Text(parent, SWT.BORDER);
        black = text.getForeground();
        grey = new Color(text.getDisplay(), 150, 150, 150);

        text.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // A grey foreground marks the placeholder state, so focus clears the box only then
                // and never wipes text the user typed.
                if (text.getForeground().equals(grey)) {
                    text.setForeground(black);
                    text.setText("");
                }
            }

            public void focusLost(FocusEvent e) {
                // A box left empty gets the grey placeholder back when focus leaves.
                if (text.getText().equals("")) {
                    resetText(text);
                }
            }
        });

        // DefaultSelection fires on Enter; empty text starts no help search.
        text.addListener(SWT.DefaultSelection, new Listener() {
            public void handleEvent(Event e) {
                if (!text.getText().equals("")) {
                    PlatformUI.getWorkbench().getHelpSystem().search(text.getText());
                }
            }
        });

        resetText(text);
        // The width is fixed at 100 pixels and the current height is kept.
        text.setSize(100, text.getSize().y);
        return text;
    }

    /**
     * Resets the text control to initial settings.
     * 
     * @param text
     */
    private void resetText(Text text) {
        text.setText(Messages.getString("SearchHelp") + "             ");
        text.setForeground(grey);
    }

    /**
     * Sets the visibility of the widget.
     * 
     * @param visible
     */
    public static void setInstanceVisible(boolean visible) {
        // This needs a control to have been constructed and createControl to have run first;
        // otherwise instance or text is null.
        instance.text.setVisible(visible);
    }

}
