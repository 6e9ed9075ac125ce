/*
 * Installs documentation content found under the folder named by the watchedFolder preference.
 * findAndInstall walks the tree recursively. A file named site.xml is installed through
 * LocalServer unless an equal IC is already in the added-IC preference list. A name ending in zip
 * is extracted and its contents are searched. A directory has its entries searched in reverse
 * order. Each level splits its monitor into 10-tick sub-monitors, one per child, and cancellation
 * is checked before each file and after each directory entry.
 */
package com.ibm.ut.ic.server.jobs;

import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.ic.server.LocalServer;
import com.ibm.ut.ic.server.ZipFileUtility;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * This job will check in the preferences for a watched folder and then 
 * search that directory for content to install.
 */
public class ProcessWatchedFolderJob extends Job
{

    public ProcessWatchedFolderJob()
    {
        super( "Process Watched Folder" );
    }

    
    
    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
     */
    protected IStatus run(IProgressMonitor monitor) 
    {
        monitor.beginTask( "Processing Watched Folder...", 100 );
        // The watched folder preference is read again inside findAndInstall to derive names and
        // extraction paths, so it must not change during a run.
        findAndInstall( new File( Preferences.get( 
                         "com.ibm.ut.ic.server", "watchedFolder" ) ),
                         new SubProgressMonitor( monitor, 100 ) );
        monitor.done();
    
        return Status.OK_STATUS;
    }
    
    /**
     * This recursive function searches folders and extracted zip files on the
     * given path and installs every site.xml found.
     */
    public void findAndInstall( File file, IProgressMonitor monitor )
    {
        if( monitor.isCanceled() )
        {
            return;   
        }
    
        // A directory with n entries gets n*10 ticks, so each child's 10-tick sub-monitor takes an
        // equal share; a file gets 10. listFiles is called without a null check.
        monitor.beginTask( "Searching " + file.getName(),  
                           ( file.isDirectory() ) ? file.listFiles().length * 10 : 10 );
    
        ServerJob.updateMonitorText( monitor, "Searching Watched Folder: " 
                                     + file.getName() );
        try
        {
            if( file.getName().equalsIgnoreCase( "site.xml" ) )
            {
                // do site.xml install
                String name = 
                    file.getAbsolutePath()
                        .substring( Preferences.get( 
                                        "com.ibm.ut.ic.server", 
                                        "watchedFolder" ).length() )
                        .replaceAll( "/", "_" ).replaceAll( "\\\\", "_" );
                if( name.startsWith("_") )
                {
                    name = name.substring( 1 );
                }
                
                IC fileIC = new IC( name, file.getAbsolutePath(), false );
                List addedICs = ICPreferences.getAddedICs();

                // Duplicates are found with List.contains, which uses IC.equals. The IC is
                // recorded only after installSite returns, so an install that throws is not
                // recorded and is tried again on the next run.
                if( !addedICs.contains( fileIC ) )
                {
                    ServerJob.updateMonitorText( monitor, "Installing: " + name );
                    LocalServer.getInstance()
                               .installSite( file, new SubProgressMonitor( monitor, 10 ) );
            
                    addedICs.add( fileIC );
                    ICPreferences.setAddedICs( addedICs );
                }
                
                return;
            }
            else if( file.getName().endsWith( "zip" ) )
            {
                // unzip the file into a directory under the watched folder
                String dest = 
                    ZipFileUtility.getZipExtractDestination( 
                        Preferences.get( 
                            "com.ibm.ut.ic.server", "watchedFolder" ) )
                        + "/" 
                        + file.getName().substring( 0, file.getName().lastIndexOf( "." ) )
                    + "/";
            
                // The match on "zip" is case-sensitive and needs no dot before it. The archive is
                // extracted to the extraction destination plus its name without the last
                // extension, and that folder is then searched with a 10-tick sub-monitor.
                ZipFileUtility.extractZipFile( file.getAbsolutePath(), dest );
            
                findAndInstall( new File( dest ), new SubProgressMonitor( monitor, 10 ) );
            
                return;
            }
            else if( file.isDirectory() )
            {
                // Entries are visited from last to first, and the loop stops after the first entry
                // during which the monitor was cancelled.
                File[] list = file.listFiles();
        
                // search the entries in reverse order
                for(int i = list.length-1; i>=0; i--)
                {
                    findAndInstall( list[i], new SubProgressMonitor( monitor, 10 )  );
            
                    if( monitor.isCanceled() )
                    {
                        return;
                    }
                }
            }
        } 
        catch( Exception e )
        {
            // Any exception is printed and that branch is abandoned, so one bad file does not stop
            // siblings visited by a caller. The finally block still completes this level's
            // monitor.
            e.printStackTrace();
        }
        finally
        {
            monitor.done();
        }
    }

}
