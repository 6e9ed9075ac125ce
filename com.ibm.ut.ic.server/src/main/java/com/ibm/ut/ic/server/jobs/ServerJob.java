/*
 * Starts the local help server as a user-visible job and then, when runUpdates is true and the
 * server started, runs the watched-folder job and the content-update job inline in the same
 * thread. Their run methods are called directly instead of being scheduled, so the work happens in
 * order. The 20, 40 and 40 tick shares of the 100-tick monitor cover the start and the two
 * follow-up jobs. updateMonitorText lets nested code write status text to the outermost monitor.
 */
package com.ibm.ut.ic.server.jobs;

import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.ic.server.LocalServer;
import com.ibm.ut.ic.server.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class ServerJob extends Job
{
    private int port = -1;
    /**
     * Defaults to true; only the boolean constructor can turn off the follow-up jobs.
     */
    private boolean runUpdates = true;

    
    public ServerJob()
    {
        super( Messages.STARTUP_JOB_NAME );
        setUser( true );
    }
    
    public ServerJob(boolean update)
    {
        super( Messages.STARTUP_JOB_NAME );
        setUser( true );
        runUpdates = update;
    }
    
    
    protected IStatus run(IProgressMonitor monitor) 
    {
        // When help mode is 1 and local help is disabled, the job ends with OK without starting
        // anything.
        if( LocalHelp.getHelpMode() == 1 
            && !LocalHelp.isEnabled() )
        {
            return Status.OK_STATUS;
        }
        
        monitor.beginTask( "Starting local help server...", 100 );
    
        IStatus status = Status.OK_STATUS;
    
        try 
        { 
            LocalServer server = LocalServer.getInstance();
            // A CoreException from start is caught below and returned as the job's status, so the
            // follow-up jobs are skipped.
            port = server.start( new SubProgressMonitor( monitor, 20 ) );
        
            if ( runUpdates && server.isStarted() ) 
            {
                // process Watched Folder job
                monitor.subTask( "Processing Watched Folder..." );
                ProcessWatchedFolderJob wfJob = new ProcessWatchedFolderJob();
                // Calling run directly keeps each follow-up job in this thread and under this
                // job's progress bar.
                wfJob.run(new SubProgressMonitor(monitor, 40));
            
                // install updates job
                monitor.subTask( "Installing Content Updates..." );
                InstallUpdateJob updateJob = new InstallUpdateJob();
                updateJob.run(new SubProgressMonitor(monitor, 40));
            }
        }
        catch( CoreException e ) 
        {
            status = e.getStatus();
        }
    
        return status;
    }
    
    /**
     * Unwraps any chain of SubProgressMonitor wrappers down to the innermost wrapped monitor,
     * which is the root monitor, and sets the subtask text there, so the message appears
     * regardless of how deeply the caller's monitor is nested.
     */
    public static void updateMonitorText(IProgressMonitor monitor, String message)
    {
        IProgressMonitor current = monitor;
        while( current instanceof SubProgressMonitor)
        {
    	current = ((SubProgressMonitor)current).getWrappedProgressMonitor();
        }
        
        current.subTask( message );
    }

}
