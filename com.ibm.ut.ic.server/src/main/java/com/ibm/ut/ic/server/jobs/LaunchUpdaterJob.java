/*
 * Runs as a hidden system job that opens the local help updater in the operating system's default
 * program. It first makes sure the help web application is running and clears the
 * table-of-contents cache. canLaunchLHU then checks that the local IC is enabled and that the
 * updater URL accepts a connection, and shows an error dialog itself when either check fails. The
 * job always returns OK; a failure shows up only through that dialog.
 */
package com.ibm.ut.ic.server.jobs;

import com.ibm.ccl.help.preferenceharvester.LocalHelp;
import com.ibm.ut.ic.server.Activator;
import com.ibm.ut.ic.server.Messages;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.help.internal.HelpPlugin;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.swt.program.Program;

public class LaunchUpdaterJob extends Job
{

    /**
     * Constructor
     */
    public LaunchUpdaterJob()
    {
        super( Messages.LAUNCH_LOCAL_HELP_UPDATER );
    
        // As a system job it is not shown to the user in the progress views.
        setSystem( true );
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
     */
    protected IStatus run(IProgressMonitor monitor) 
    {
        IProgressMonitor progressMonitor = monitor;
        if ( progressMonitor == null )
        {
            progressMonitor = new NullProgressMonitor();
        }
        progressMonitor.beginTask( Messages.LAUNCHING_LOCAL_HELP_UPDATER, 
                                   100 );

        progressMonitor.subTask( Messages.LAUNCHING_LOCAL_HELP_UPDATER );
        BaseHelpSystem.ensureWebappRunning();
        HelpPlugin.getTocManager().clearCache();
        //  check to see if we can connect to Local Help
        if (canLaunchLHU()) {
            // Program.launch passes the updater URL to the program the operating system associates
            // with it.
            Program.launch( LocalHelp.getUpdaterURL() );
        }
    
        // The job returns OK whether or not the updater was launched, because canLaunchLHU has
        // already reported any failure.
        return new Status( IStatus.OK, "com.ibm.ut.ic.server", 
                           IStatus.OK, "", null );
    }
    
    /**
     * Repeats the web app start and cache clear, so callers can use it without running the job
     * first. The connection is attempted only when the local IC is enabled, because the &&
     * short-circuits.
     */
    public static boolean canLaunchLHU() 
    {
        BaseHelpSystem.ensureWebappRunning();
        HelpPlugin.getTocManager().clearCache();
        //  check to see if we can connect to Local Help
        if ( LocalHelp.getLocalIC().isEnabled() &&
             canConnect( LocalHelp.getUpdaterURL() ) )
        {
            return true;
        }
        else
        { 
            // Shows the error dialog before returning false, so callers should not report the
            // failure again.
            Activator.displayLHUActionErrorDialog();
            return false;
        }
    }

    /**
     * Determines whether a connection to the given URL can be opened.
     * @param localHelpURL the URL to connect to
     * @return true if the connection succeeded
     */
    public static boolean canConnect(String localHelpURL)
    {
        // Any exception, from parsing the URL through connecting, makes the probe false. HTTP
        // connections are disconnected once connected.
        boolean canConnect = true;

        try 
        {
            URL testURL = new URL( localHelpURL );      
            URLConnection testConnection = testURL.openConnection();
            testConnection.connect();
            if( testConnection instanceof HttpURLConnection )
            {
                ((HttpURLConnection) testConnection).disconnect();
            }
        } 
        catch( Exception e )
        {
            canConnect = false;
        }   
    
        return canConnect;
    }

}
