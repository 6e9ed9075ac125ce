package com.ibm.ut.ic.server.dialogs;

import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.ic.server.Messages;

import java.net.MalformedURLException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialog to report that connecting to the local help failed, or that local help
 * is disabled
 *
 */
public class LHUConnectMessageDialog extends AbstractMessageDialog {
	public LHUConnectMessageDialog(Shell shell) throws MalformedURLException {
		// The enabled state is read separately for the title and for the message. If enabled,
		// connecting failed and an error is shown; otherwise local help is reported as disabled.
		super(shell, (LocalHelp.getLocalIC().isEnabled() ? Messages.LOCAL_HELP_ERROR_TITLE : Messages.LOCAL_HELP_INFO_TITLE), 
				null, /* no image */
				(LocalHelp.getLocalIC().isEnabled() ? Messages.LOCAL_HELP_CONNECT_ERROR : Messages.LOCAL_HELP_DISABLED()), 
				MessageDialog.INFORMATION, 
				new String[] {"OK"}, 
				0 /* default button is the first one */ );
	}
}
