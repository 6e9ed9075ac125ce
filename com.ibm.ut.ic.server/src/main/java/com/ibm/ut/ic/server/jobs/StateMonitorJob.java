/*
 * Polls the local server once a second for the state of the operation named by xid, and feeds that
 * state into an Eclipse progress monitor until stopMonitoring is called from another thread. Each
 * poll turns the reported percent into the increment since the previous poll, and shows the state
 * message as a sub task. A cancel request from the monitor goes through handleCancel, which may
 * cancel the server operation and end the job with a cancel status.
 */
package com.ibm.ut.ic.server.jobs;

import com.ibm.ut.help.state.State;
import com.ibm.ut.ic.server.Activator;
import com.ibm.ut.ic.server.LocalServer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;

public class StateMonitorJob extends Job {

  private String xid;
  private String installPhrase;
  /**
   * Set by stopMonitoring on another thread and read by the run loop, so it is volatile; the loop
   * exits on its next check.
   */
  private volatile boolean stop;
  
  /**
   * Only the first cancel request asks the user; handleCancel clears this, so any later request
   * cancels without a dialog.
   */
  boolean showCancelDialog = true;

  public StateMonitorJob( String xid, String installPhrase ) {
    super("Monitoring Local Server");
    this.xid = xid;
    this.installPhrase = installPhrase;
    stop = false;
  }

  public void stopMonitoring( ) {
    stop = true;
  }

  @Override
  public IStatus run( IProgressMonitor monitor ) {

    int total = 0;
    int worked = 0;
    
    while( ! stop ) {
      State state = LocalServer.getState(xid);

      if ( monitor.isCanceled() ) {
        if (handleCancel()) {
          monitor.done( );
          return Status.CANCEL_STATUS;
        } else {
          // Clearing the flag keeps the job polling after the user declines; otherwise the next
          // poll would cancel without asking.
          monitor.setCanceled(false);
        }
      }

      if ( state != null ) {
        // report only the progress made since the last poll; empty and
        // "Network failure" messages are not shown as sub tasks

        int percent = state.getPercent();
        // Example: polls reporting 30 and then 45 give worked values of 30 and then 15, leaving
        // total at 45.
        worked = percent - total;
        total += worked;
        monitor.worked( worked );
        if (  ! state.getMessage().equals("") && !state.getMessage().equalsIgnoreCase(
          "Network failure") ) {
          monitor.subTask( state.getMessage() );
        }
      }

      sleep(1000);
    }

    monitor.done( );

    return Status.OK_STATUS;
  }

  public boolean handleCancel( ) {
    int cancel = IDialogConstants.OK_ID;
    if ( showCancelDialog  ) {
      cancel = Activator.displayCancelWarningDialog();
      showCancelDialog = false; // don't show the dialog again
    }
    if ( cancel == IDialogConstants.OK_ID ) {
      LocalServer.cancelOperation(xid);
      return true;
    } else {
      return false;
    }
  }

  public void sleep( int mill ) {
    try {
      Thread.sleep(mill);
    } catch ( Exception e ) {
      // no-op
    }
  }

}
