/*
 * The constructor loads the engine's feeds, builds a multi-select table with three fixed-width
 * columns and binds a TableViewer to that list through ArrayContentProvider. addFeed and
 * removeFeed change the list and the viewer together, so both keep the same order without a
 * refresh. editFeed only redraws the row of a Feed whose values were already changed. Rows and
 * list entries are matched by object identity throughout.
 */
package com.ibm.ut.widget.search.engine.syndication.ui;

import com.ibm.ut.widget.search.engine.syndication.Feed;
import com.ibm.ut.widget.search.engine.syndication.SyndicationPreferences;

import java.util.List;

import org.eclipse.help.ui.internal.Messages;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Table of the feeds of one engine (columns name, URL, enabled). Its rows are the live list read
 * from the engine's feeds file; the buttons write that list back.
 */
public class SyndicationUITable
{
    private Table table;
    private TableViewer tableViewer;
    private List<Feed> feeds;

    public SyndicationUITable(Composite parent, SyndicationEnginePage page)
    {
        // This list is kept and changed in place by addFeed and removeFeed, so it has to be
        // modifiable.
        feeds = SyndicationPreferences.getFeeds(page.getEngineId());

        table = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        String[] titles = { Messages.RemoteICViewer_Name, Messages.RemoteICViewer_URL, Messages.RemoteICViewer_Enabled };
        int[] widths = { 120, 260, 70 };
        for (int c = 0; c < titles.length; c++)
        {
            TableColumn column = new TableColumn(table, SWT.LEFT);
            column.setText(titles[c]);
            column.setWidth(widths[c]);
        }

        // The viewer wraps the table built above, so the three columns made there are the viewer's
        // columns.
        tableViewer = new TableViewer(table);
        // A Feed is a Properties table, and two empty tables are equal, so rows are told apart by
        // identity.
        tableViewer.setComparer(new IElementComparer()
        {
            public boolean equals(Object a, Object b)
            {
                return a == b;
            }

            public int hashCode(Object element)
            {
                return System.identityHashCode(element);
            }
        });
        tableViewer.setContentProvider(ArrayContentProvider.getInstance());
        tableViewer.setLabelProvider(new FeedLabelProvider());
        // The viewer holds this same list object, so refresh re-reads whatever the list holds at
        // that time.
        tableViewer.setInput(feeds);
    }

    public Table getTable()
    {
        return table;
    }

    public TableViewer getTableViewer()
    {
        return tableViewer;
    }

    public ISelection getSelection()
    {
        return tableViewer.getSelection();
    }

    /**
     * @return the live list of feeds shown, in table order
     */
    public List<Feed> getFeeds()
    {
        return feeds;
    }

    public void addFeed(Feed feed)
    {
        feeds.add(feed);
        // No sorter is set, so the new row goes last, at the same position as in the list.
        tableViewer.add(feed);
    }

    /**
     * Shows the new values of a feed the dialog has changed.
     */
    public void editFeed(Feed feed)
    {
        // A null property list makes the viewer relabel every column of the row.
        tableViewer.update(feed, null);
    }

    public void removeFeed(Feed feed)
    {
        for (int f = 0; f < feeds.size(); f++)
        {
            // Equality here is identity, like the viewer's comparer, so a different feed with the
            // same name and URL is not removed.
            if (feeds.get(f) == feed)
            {
                feeds.remove(f);
            }
        }
        tableViewer.remove(feed);
    }

    public void refresh()
    {
        tableViewer.refresh();
    }

    private static class FeedLabelProvider extends LabelProvider implements ITableLabelProvider
    {
        public Image getColumnImage(Object element, int columnIndex)
        {
            return null;
        }

        public String getColumnText(Object element, int columnIndex)
        {
            Feed feed = (Feed) element;
            switch (columnIndex)
            {
                case 0:
                    return feed.getName();
                case 1:
                    return feed.getUrl();
                // Column 2 and any higher index show the enabled or disabled text.
                default:
                    return feed.isEnabled() ? Messages.RemoteICLabelProvider_4 : Messages.RemoteICLabelProvider_5;
            }
        }
    }
}
