/*
 * Waits until the workbench and its trigger point manager exist, then rearranges the content
 * preference pages according to the system property help.preference.contents.page. For
 * "simplified", the default, and for "debug", it moves the child pages of the standard help
 * content page under this plugin's page. It removes the standard page unless the mode is "debug",
 * and turns remote help on and makes it preferred. For any other value, it removes the preference
 * harvester content page instead.
 */
package com.ibm.ut.ic.server.jobs;

import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.ic.server.prefs.PreferenceHandler;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.PlatformUI;

/**
 * 
 * Preference page replacement job.
 * 
 *
 */

public class PrefPageReplacerJob extends Job {
    
    
    public PrefPageReplacerJob() {
        super("Replace Preference Page");
    }
    
    protected IStatus run(IProgressMonitor monitor) {

        // Wait until we get a workbench
        while (!PlatformUI.isWorkbenchRunning() 
                || PlatformUI.getWorkbench().getActivitySupport() == null
                || PlatformUI.getWorkbench().getActivitySupport()
                .getTriggerPointManager() == null) 
        {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                
            }
        }

        // An unset property behaves like "simplified".
        String page = System.getProperty( "help.preference.contents.page" );
        if ( page == null ) {
            page = "simplified";
        }
        if ( page.equals( "simplified" ) || page.equals( "debug" ) ) {
            PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
            IPreferenceNode oldContentNode = PreferenceHandler.getPageNode(
                    "org.eclipse.help.ui.contentPreferencePage", pm.getRootSubNodes()); //$NON-NLS-1$
            IPreferenceNode newContentNode = PreferenceHandler.getPageNode(
                    "com.ibm.ut.ic.server.prefs.ContentPreferencePage", //$NON-NLS-1$
                    pm.getRootSubNodes());
            // The page move happens only when both pages are registered. The remote help settings
            // below are applied either way.
            if (oldContentNode != null && newContentNode != null) {
                PreferenceHandler.adoptPageKids(oldContentNode, newContentNode);
                // In debug mode, both the old and the new pages stay visible.
                if ( !page.equals( "debug" ) ) {   
                    PreferenceHandler.getPageParentNode(oldContentNode.getId(),
                    pm.getRootSubNodes()).remove(oldContentNode);
                }
            }
            ICPreferences.setRemoteHelp( true );
            ICPreferences.setRemoteHelpPreferred( true );
        } else {
            PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
            IPreferenceNode newContentNode = PreferenceHandler.getPageNode(
                    "com.ibm.ccl.preferenceharvester.content", //$NON-NLS-1$
                    pm.getRootSubNodes());
            // Removes the page from whichever parent node holds it, found by searching from the
            // root nodes by id.
            PreferenceHandler.getPageParentNode(newContentNode.getId(),
                    pm.getRootSubNodes()).remove(newContentNode);
        }
        return Status.OK_STATUS;
    }
}
