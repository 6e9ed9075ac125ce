/*
 * Shows the ICs as rows of a bordered, single-selection SWT table with name, location and status
 * columns, filled from ICPreferences when built. setICs clears the table and adds one row per IC,
 * keeping the IC object as the row's data. getICs collects those data objects back in row order,
 * so it returns the IC objects themselves rather than anything parsed from the shown text.
 */
package com.ibm.ut.ic.server.prefs;

import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.prefs.ICPreferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The table of the content preference page: one row per IC (name, location, enabled), filled from ICPreferences.
 */
public class ICTable {

	private Table table;

	public ICTable(Composite parent) {
		table = new Table(parent, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 200;
		table.setLayoutData(data);
		String[] columns = { "Name", "Location", "Status" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Widths in pixels, paired by index with the column titles, so both arrays must keep the
		// same length.
		int[] widths = { 120, 260, 80 };
		for (int c = 0; c < columns.length; c++) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(columns[c]);
			column.setWidth(widths[c]);
		}
		setICs(ICPreferences.getICs());
	}

	public Table getTable() {
		return table;
	}

	public List getICs() {
		List ics = new ArrayList();
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			ics.add(items[i].getData());
		}
		return ics;
	}

	public void setICs(List ics) {
		table.removeAll();
		for (int i = 0; i < ics.size(); i++) {
			IC ic = (IC) ics.get(i);
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(new String[] { ic.getName(), ic.getHref(), ic.isEnabled() ? "Enabled" : "Disabled" }); //$NON-NLS-1$ //$NON-NLS-2$
			item.setData(ic);
		}
	}
}
