/*
 * Runs as a background job that asks the local help server to install content updates and reports
 * the server's progress on the job's monitor. The job does nothing when auto-update is off, when
 * any IC other than the local one is enabled, or when the local server is not started. Otherwise
 * it starts a ConnectionThread that sends the install request tagged with a random transaction id.
 * The job thread polls LocalServer.getState with that same id once a second and turns the reported
 * percentage into monitor work until the thread marks itself complete.
 */
package com.ibm.ut.ic.server.jobs;

import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.help.common.prefs.UpdaterPreferences;
import com.ibm.ut.ic.server.LocalServer;

import java.net.URL;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class InstallUpdateJob extends Job {

    /**
     * Constructor - calls super with the job name
     */
    public InstallUpdateJob() {
        super("Install any Updates");
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        IProgressMonitor progressMonitor = monitor;
        // Each of the three checks below ends the job with OK status and reports no progress.
        boolean autoUpdate = UpdaterPreferences.getAutoUpdate();
        if (!autoUpdate) {
            return Status.OK_STATUS;
        }

        if (remoteICsEnabled()) {
            return Status.OK_STATUS;
        }

        if (!LocalServer.getInstance().isStarted()) {
            return Status.OK_STATUS;
        }

        if (null == progressMonitor) {
            progressMonitor = new NullProgressMonitor();
        }

        progressMonitor.beginTask("Install Content Updates...", 100);
        int total = 0;
        // The random id ties the server-side state record to this request, so the polling loop
        // reads only the progress of this install.
        String xid = UUID.randomUUID().toString();
        ConnectionThread ct = new ConnectionThread(xid);
        ct.start();
        // Polls once a second. While the server has no state for the id, the loop just waits.
        while (!ct.isComplete()) {
            com.ibm.ut.help.state.State state = LocalServer.getState(xid);
            if (state != null) {
            progressMonitor.subTask(state.getJob() + " " + state.getMessage());
            if (state.getPercent() > total) {

            }
            // Only the change since the last poll is reported. For example, readings of 30 and
            // then 55 give worked(30) and then worked(25), for a total of 55 out of the 100 ticks.
            progressMonitor.worked(state.getPercent() - total);
            total = state.getPercent();
            }
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                
            }
        }
        progressMonitor.done();
        return Status.OK_STATUS;
    }

    /**
     * True if any configured IC other than the Local IC is enabled. An empty list gives false.
     */
    private boolean remoteICsEnabled() {
        List ics = ICPreferences.getICs();
        for (int i = 0; i < ics.size(); i++) {
            IC ic = (IC) ics.get(i);
            // Local is decided by IC.equals against LocalHelp.getLocalIC(), so only an enabled IC
            // that is not equal to it counts as remote.
            if (ic.isEnabled() && !ic.equals(LocalHelp.getLocalIC())) {
                return true;
            }
        }
        return false;
    }
    
    class ConnectionThread extends Thread {

        private volatile boolean done = false;
        private String xid;

        public ConnectionThread(String xid) {
            this.xid = xid;
        }

        /**
         * Opens a stream to the local IC's updater config URL with op=InstallUpdates and the
         * transaction id, then closes it without reading the body, so the call lasts as long as
         * the server takes to answer.
         */
        public void run() {

            try {
                URL updateURL = new URL( 
                        LocalHelp.getLocalIC().getHref() + 
                        "/updater/config?op=InstallUpdates&xid=" + xid);
                updateURL.openStream().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // done is set after the try/catch, so a failed request still ends the polling loop.
            // The field is volatile so that the job thread sees the change.
            done = true;
        }

        public boolean isComplete() {
            return done;
        }
    }

}
