/*
 * Three constructors chain to the last one: no feed means adding, and test mode is off unless
 * asked for. The title depends on the mode, and the dialog area holds a name field and a URL field
 * in a two-column grid. okPressed copies both texts into the feed before the base class closes, so
 * getFeed reads the entered values after OK.
 */
package com.ibm.ut.widget.search.engine.syndication.ui;

import com.ibm.ut.widget.search.engine.syndication.Feed;

import org.eclipse.help.ui.internal.Messages;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Adds a feed, edits one, or (in test mode) shows whether its URL can be read. OK writes the name
 * and URL into the feed, a new enabled one when none was given.
 */
public class SyndicationUIDialog extends Dialog
{
    private Feed feed;
    private boolean testMode;
    private Text nameText;
    private Text urlText;

    public SyndicationUIDialog(Shell parentShell)
    {
        this(parentShell, null);
    }

    public SyndicationUIDialog(Shell parentShell, Feed feed)
    {
        this(parentShell, feed, false);
    }

    public SyndicationUIDialog(Shell parentShell, Feed feed, boolean testMode)
    {
        super(parentShell);
        this.feed = feed;
        this.testMode = testMode;
    }

    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        // Test mode is checked first, so testing an existing feed shows the test title rather than
        // the edit title.
        if (testMode)
        {
            shell.setText(Messages.TestConnectionDialog_4);
        }
        else if (feed == null)
        {
            shell.setText(Messages.AddICDialog_2);
        }
        else
        {
            shell.setText(NLS.bind(Messages.EditICDialog_7, feed.getName()));
        }
    }

    protected Control createDialogArea(Composite parent)
    {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new GridLayout(2, false));
        nameText = createField(composite, Messages.RootScopePage_name, feed == null ? "" : feed.getName());
        urlText = createField(composite, Messages.InfoCenterPage_url, feed == null ? "" : feed.getUrl());
        // Test mode reads the feed without a null check, so it needs a feed.
        if (testMode)
        {
            // The test fetches the URL with "test" as the query; the fields stay read-only.
            nameText.setEditable(false);
            urlText.setEditable(false);
            Label status = new Label(composite, SWT.NONE);
            GridData gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.horizontalSpan = 2;
            status.setLayoutData(gd);
            // The connection test runs here, while the dialog area is built, so the dialog appears
            // only after it returns.
            status.setText(feed.testConnection() ? Messages.TestConnectionDialog_12 : Messages.TestConnectionDialog_13);
        }
        return composite;
    }

    private Text createField(Composite parent, String label, String value)
    {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 300;
        text.setLayoutData(gd);
        // SWT's Text rejects a null string, so a feed without a name or URL shows an empty field.
        text.setText(value == null ? "" : value);
        return text;
    }

    protected void okPressed()
    {
        // A new feed is made only on OK, so cancelling an add leaves getFeed returning null.
        if (feed == null)
        {
            feed = new Feed();
            feed.setEnabled(true);
        }
        feed.setName(nameText.getText());
        feed.setUrl(urlText.getText());
        // The texts are read before the base class closes the dialog, because the widgets are
        // disposed at that point.
        super.okPressed();
    }

    /**
     * @return the feed added or edited, or null when the dialog added none
     */
    public Feed getFeed()
    {
        return feed;
    }
}
