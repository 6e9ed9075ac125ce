/*
 * Provides the column of push buttons that edits the generic page's feed table; one instance
 * listens both to its own buttons and to the table's selection. Add, edit, remove, enable and move
 * change the table through the page. Each then writes the table's whole feed list with
 * SyndicationPreferences.setFeeds under page.getEngineId(), and each, like test, refreshes the
 * button states. Test updates the table without writing. updateButtonStates enables each button
 * from the size and position of the selection. Every action reads page.getTable(), so this class
 * works only with the page's generic layout.
 */
package com.ibm.ut.widget.search.engine.syndication.ui;

import com.ibm.ut.widget.search.engine.syndication.Feed;
import com.ibm.ut.widget.search.engine.syndication.SyndicationPreferences;

import java.util.List;

import org.eclipse.help.ui.internal.Messages;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class SyndicationUIButtons implements SelectionListener
{
    
    /**
     * Owning page, supplying the shell for dialogs, the feed table, the preference key and button
     * layout.
     */
    private SyndicationEnginePage page;

    private Button addFeed;
    private Button editFeed;
    private Button removeFeed;
    private Button moveUp;
    private Button moveDown;
    private Button testFeed;
    /**
     * One button both enables and disables; its current label decides which action runs.
     */
    private Button enableFeed;

    public SyndicationUIButtons(Composite parent, SyndicationEnginePage page)
    {

        this.page = page;

        // Create composite.
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        container.setLayout(layout);
        container.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        container.setFont(parent.getFont());
        addFeed = createPushButton(container,
                org.eclipse.help.ui.internal.Messages.HelpContentBlock_addICTitle);
        editFeed = createPushButton(container,
            org.eclipse.help.ui.internal.Messages.HelpContentBlock_editICTitle);
        removeFeed = createPushButton(container,
            org.eclipse.help.ui.internal.Messages.HelpContentBlock_removeICTitle);
        testFeed = createPushButton(container,
            org.eclipse.help.ui.internal.Messages.HelpContentBlock_testConnectionTitle);
        // The button starts with the longer of its two labels, so the layout computed in
        // createPushButton is sized for the longer text before updateButtonStates swaps labels.
        String enableTitle = org.eclipse.help.ui.internal.Messages.HelpContentBlock_3
                .length() > org.eclipse.help.ui.internal.Messages.HelpContentBlock_4.length() ? org.eclipse.help.ui.internal.Messages.HelpContentBlock_3
                : org.eclipse.help.ui.internal.Messages.HelpContentBlock_4;
        enableFeed = createPushButton(container, enableTitle);
        moveUp = createPushButton(container, org.eclipse.help.ui.internal.Messages.HelpContentBlock_upTitle);
        moveDown = createPushButton(container, org.eclipse.help.ui.internal.Messages.HelpContentBlock_downTitle);
    }

    /**
     * Each button reports to this listener and takes the page's standard button layout.
     */
    public Button createPushButton(Composite parent, String buttonText)
    {
        Button button = new Button(parent, SWT.PUSH);
        button.setFont(parent.getFont());
        button.setText(buttonText);
        button.addSelectionListener(this);
        page.setButtonLayoutData(button);
        return button;
    }

    /**
     * Buttons are told apart by identity; a selection event from the table only refreshes button
     * states.
     */
    public void widgetSelected(SelectionEvent e)
    {
        if (e.getSource() instanceof Button)
        {
            if (e.getSource() == addFeed)
            {
                addFeed();
            }
            else if (e.getSource() == editFeed)
            {
                editFeed();
            }
            else if (e.getSource() == removeFeed)
            {
                removeFeed();
            }
            else if (e.getSource() == testFeed)
            {
                testFeed();
            }
            else if (e.getSource() == enableFeed)
            {
                enableFeed();
            }
            else if (e.getSource() == moveUp)
            {
                move(-1);
            }
            else if (e.getSource() == moveDown)
            {
                move(1);
            }
        }
        else if (e.getSource() instanceof Table)
        {
            updateButtonStates();
        }
    }

    /**
     * Double-clicking or pressing Enter on a table row opens the edit dialog for the first
     * selected feed.
     */
    public void widgetDefaultSelected(SelectionEvent e)
    {
        if (e.getSource() instanceof Table)
        {
            editFeed();
        }
    }

    /**
     * The new feed is added through the table, and the table's full list is then persisted.
     */
    public void addFeed()
    {
        SyndicationUIDialog dialog = new SyndicationUIDialog(page.getShell());
        if (dialog.open() == Window.OK)
        {
            page.getTable().addFeed(dialog.getFeed());
            SyndicationPreferences.setFeeds(page.getTable().getFeeds(), page.getEngineId());
            updateButtonStates();
        }
    }

    /**
     * Only the first selected feed is edited; an empty selection does nothing.
     */
    public void editFeed()
    {
        IStructuredSelection selection = (IStructuredSelection) page.getTable().getSelection();
        Feed feed = (Feed) selection.getFirstElement();
        if (feed == null)
        {
            return;
        }

        SyndicationUIDialog dialog = new SyndicationUIDialog(page.getShell(), feed);
        if (dialog.open() == Window.OK)
        {
            page.getTable().editFeed(dialog.getFeed());
            SyndicationPreferences.setFeeds(page.getTable().getFeeds(), page.getEngineId());
            updateButtonStates();
        }
    }

    /**
     * Builds the confirmation text by prefixing each selected feed's string form with a newline,
     * for example two feeds A and B give "\nA\nB"; nothing changes unless the user confirms.
     */
    public void removeFeed()
    {
        IStructuredSelection selection = (IStructuredSelection) page.getTable().getSelection();
        List feeds = selection.toList();
        String remove = "";
        for (int f = 0; f < feeds.size(); f++)
        {
            remove = remove + "\n" + feeds.get(f);
        }

        boolean shouldRemove = MessageDialog.openQuestion(page.getShell(),
                org.eclipse.osgi.util.NLS.bind(org.eclipse.help.ui.internal.Messages.HelpContentBlock_rmvTitle, ""),
                org.eclipse.osgi.util.NLS.bind(org.eclipse.help.ui.internal.Messages.HelpContentBlock_rmvLabel, remove));

        if (shouldRemove)
        {
            for (int i = 0; i < feeds.size(); i++)
            {
                page.getTable().removeFeed((Feed) feeds.get(i));
            }
            SyndicationPreferences.setFeeds(page.getTable().getFeeds(), page.getEngineId());
            updateButtonStates();
        }
    }

    /**
     * Opens the dialog in test mode; the result replaces the row in the table but is not written,
     * so it is saved only by a later action that calls setFeeds.
     */
    public void testFeed()
    {
        IStructuredSelection selection = (IStructuredSelection) page.getTable().getSelection();
        Feed feed = (Feed) selection.getFirstElement();
        if (feed == null)
        {
            return;
        }

        SyndicationUIDialog dialog = new SyndicationUIDialog(page.getShell(), feed, true);
        if (dialog.open() == Window.OK)
        {
            page.getTable().editFeed(dialog.getFeed());
            updateButtonStates();
        }
    }

    /**
     * The direction comes from the label: updateButtonStates shows the HelpContentBlock_4 label
     * when the first selected feed is disabled, so a click then enables every selected feed, and
     * otherwise disables them all.
     */
    public void enableFeed()
    {
        int[] indexes = page.getTable().getTable().getSelectionIndices();
        IStructuredSelection selection = (IStructuredSelection) page.getTable().getSelection();
        List feeds = selection.toList();

        boolean enable = enableFeed.getText().equals(org.eclipse.help.ui.internal.Messages.HelpContentBlock_4);
        for (int i = 0; i < feeds.size(); i++)
        {
            ((Feed) feeds.get(i)).setEnabled(enable);
            page.getTable().getTableViewer().replace((Feed) feeds.get(i), indexes[i]);
        }

        page.getTable().refresh();
        SyndicationPreferences.setFeeds(page.getTable().getFeeds(), page.getEngineId());
        updateButtonStates();
    }

    /**
     * Swaps the first selected row with its neighbour; for index 2 and offset -1, row 1 receives
     * the selected feed and row 2 the old row 1. updateButtonStates disables up on the first row
     * and down on the last, so index + offset stays in range, and the moved row is reselected so
     * repeated clicks keep moving it.
     */
    public void move(int offset)
    {
        int index = page.getTable().getTable().getSelectionIndices()[0];
        List<Feed> feeds = page.getTable().getFeeds();
        Feed selected = feeds.get(index);
        Feed neighbour = feeds.get(index + offset);
        feeds.set(index + offset, selected);
        feeds.set(index, neighbour);
        page.getTable().getTableViewer().getContentProvider().inputChanged(
                page.getTable().getTableViewer(), null, feeds);
        page.getTable().getTableViewer().replace(selected, (index + offset));
        page.getTable().getTableViewer().replace(neighbour, index);

        page.getTable().refresh();
        page.getTable().getTable().deselectAll();
        page.getTable().getTable().select(index + offset);
        SyndicationPreferences.setFeeds(page.getTable().getFeeds(), page.getEngineId());
        updateButtonStates();
    }

    /**
     * For example, with one row selected at index 0 of three feeds, up is disabled and down
     * enabled; with two rows selected, edit, test, up and down are disabled while remove and
     * enable stay on; with no selection, all but add are disabled; add is never disabled here.
     */
    public void updateButtonStates()
    {
        Feed firstFeed = (Feed) ((IStructuredSelection) page.getTable().getSelection())
                .getFirstElement();
        if (firstFeed != null)
        {
            int index = page.getTable().getTable().getSelectionIndices()[0];
            enableFeed.setText(firstFeed.isEnabled() ? org.eclipse.help.ui.internal.Messages.HelpContentBlock_3
                    : org.eclipse.help.ui.internal.Messages.HelpContentBlock_4);
            if (page.getTable().getTable().getSelectionIndices().length == 1)
            {
                editFeed.setEnabled(true);
                testFeed.setEnabled(true);
                moveUp.setEnabled(index != 0);
                moveDown.setEnabled(index != page.getTable().getFeeds().size() - 1);
            }
            else
            {
                editFeed.setEnabled(false);
                testFeed.setEnabled(false);
                moveUp.setEnabled(false);
                moveDown.setEnabled(false);
            }
            removeFeed.setEnabled(true);
            enableFeed.setEnabled(true);
        }
        else
        {
            editFeed.setEnabled(false);
            testFeed.setEnabled(false);
            moveUp.setEnabled(false);
            moveDown.setEnabled(false);
            removeFeed.setEnabled(false);
            enableFeed.setEnabled(false);
        }
    }
}
