/*
 * Builds the column of buttons beside the content preference page's IC table and applies each
 * button's change to the table's list. Each button passes its index to run, which reads the
 * table's list and selected row, changes the list, and writes both back to the table. Add and Edit
 * go through ICDialog, which returns a new IC on OK or null otherwise, so a cancelled dialog
 * leaves the list as it was.
 */
package com.ibm.ut.ic.server.prefs;

import com.ibm.ut.help.common.ic.IC;

import java.net.MalformedURLException;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The buttons of the content preference page: Add, Edit, Remove and Enable/Disable of the IC selected in its table.
 */
public class ICButtons {

	private ContentPreferencePage page;

	public ICButtons(Composite parent, ContentPreferencePage page) {
		this.page = page;
		Composite buttons = new Composite(parent, SWT.NONE);
		buttons.setLayout(new GridLayout());
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		String[] labels = { "Add...", "Edit...", "Remove", "Enable/Disable" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// The loop index is the action code run expects (0 Add, 1 Edit, 2 Remove, 3
		// Enable/Disable), so the label order must match the branches in run.
		for (int b = 0; b < labels.length; b++) {
			final int action = b;
			Button button = new Button(buttons, SWT.PUSH);
			button.setText(labels[b]);
			page.setButtonLayoutData(button);
			button.addListener(SWT.Selection, e -> run(action));
		}
	}

	private void run(int action) {
		List ics = page.getTable().getICs();
		// With no row selected this is -1, which leaves ic null.
		int selected = page.getTable().getTable().getSelectionIndex();
		IC ic = selected >= 0 ? (IC) ics.get(selected) : null;
		if (action == 0) {
			IC added = ICDialog.open(page.getShell(), null);
			if (added != null) {
				ics.add(added);
				// The new IC is appended, so the last row becomes the selection.
				selected = ics.size() - 1;
			}
		} else if (ic == null) {
			// Edit, Remove and Enable/Disable need a selected row, so without one nothing changes.
			return;
		} else if (action == 1) {
			IC edited = ICDialog.open(page.getShell(), ic);
			if (edited != null) {
				ics.set(selected, edited);
			}
		} else if (action == 2) {
			ics.remove(selected);
			// Keeps the selection in range: removing row 2 of three leaves two rows and selects
			// row 1, and removing the only row gives -1.
			selected = Math.min(selected, ics.size() - 1);
		} else {
			try {
				// The entry is replaced by a new IC with the same name and href and the opposite
				// enabled flag.
				ics.set(selected, new IC(ic.getName(), ic.getHref(), !ic.isEnabled()));
			} catch (MalformedURLException e) {
				// the href was valid already
			}
		}
		// Writes the changed list back to the table, then reselects the affected row.
		page.getTable().setICs(ics);
		page.getTable().getTable().setSelection(selected);
	}

	/**
	 * Asks for the name and location of an IC.
	 */
	static class ICDialog extends Dialog {

		/**
		 * Null when adding. After a successful OK it holds the IC built from the fields, which
		 * open returns.
		 */
		private IC ic;
		private Text name;
		private Text href;

		ICDialog(Shell shell, IC ic) {
			super(shell);
			this.ic = ic;
		}

		static IC open(Shell shell, IC ic) {
			ICDialog dialog = new ICDialog(shell, ic);
			// Cancel or closing the window gives null.
			return dialog.open() == OK ? dialog.ic : null;
		}

		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(ic == null ? "Add Help Content" : "Edit Help Content"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			((GridLayout) area.getLayout()).numColumns = 2;
			new Label(area, SWT.NONE).setText("Name:"); //$NON-NLS-1$
			name = new Text(area, SWT.BORDER);
			new Label(area, SWT.NONE).setText("Location (URL):"); //$NON-NLS-1$
			href = new Text(area, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 300;
			href.setLayoutData(data);
			name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			if (ic != null) {
				name.setText(ic.getName());
				href.setText(ic.getHref());
			}
			return area;
		}

		protected void okPressed() {
			try {
				// A new IC starts enabled and an edited one keeps its flag. The field changes only
				// if the constructor succeeds.
				ic = new IC(name.getText().trim(), href.getText().trim(), ic == null || ic.isEnabled());
				super.okPressed();
			} catch (MalformedURLException e) {
				// super.okPressed is skipped here, so the dialog stays open for the user to
				// correct the location.
				MessageDialog.openError(getShell(), getShell().getText(), "Invalid location: " + e.getLocalizedMessage()); //$NON-NLS-1$
			}
		}
	}
}
