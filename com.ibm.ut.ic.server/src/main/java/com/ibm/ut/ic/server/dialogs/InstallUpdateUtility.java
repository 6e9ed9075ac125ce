/*
 * Groups helpers for update checks: a combined availability flag from remote and watched-folder
 * checks, a modal install dialog whose return code is handed back, a recursive search for site.xml
 * files under a folder, and a comma-joined list of the values in a site table.
 */
package com.ibm.ut.ic.server.dialogs;

import com.ibm.ut.help.common.prefs.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * This class holds utility methods for handling parsing installed
 * feature information and comparing it with what's available in 
 * local and remote update locations
 */
public class InstallUpdateUtility {
	private static final String SITE_XML_FILE = "site.xml"; //$NON-NLS-1$
	private static final String UPDATE_WAR_FILE = "updatewar.jsp"; //$NON-NLS-1$
	private static final String CHECK_FOR_UPDATES = "config?op=CheckForUpdates"; //$NON-NLS-1$
	private static final String WAR_FEATURE_RETRIEVER = "config?op=InstalledRetriever"; //$NON-NLS-1$
	
	private static String candidateSites;
	
	/**
	 * The result is true when either the remote check or the watched-folder flag is true.
	 */
	public static boolean isUpdateAvailable(IProgressMonitor monitor, Hashtable installedSites){
		boolean isUpdateAvailable = false;
		boolean hasRemoteUpdates = checkForRemoteUpdates(installedSites);
		
		boolean hasWatchedFolderUpdates = false;
		areSitesIgnored(installedSites);
		
		//an update is available if either source reports one
		if ( hasRemoteUpdates || hasWatchedFolderUpdates) {
			isUpdateAvailable = true;
		}
		
		return isUpdateAvailable;
	}
	
	public static int showInstallUpdateDialog(IWorkbenchWindow window){
		InstallUpdatesDialog iu = new InstallUpdatesDialog(window.getShell()); 
		// Blocking open means open() returns only after the dialog closes, so the returned code
		// reflects the button the user chose.
		iu.setBlockOnOpen(true);
		iu.open();
		return iu.getReturnCode();
	}
	
	private static String parseSiteXMLFile(){
		// Reads the watched folder path from the preference harvester's preference node, then
		// collects every site.xml file below it.
		String watchedFolder = Preferences.get("com.ibm.ccl.help.preferenceharvester", "watchedFolder"); //$NON-NLS-1$ //$NON-NLS-2$
		ArrayList siteXMLFiles = getSiteXMLFiles(watchedFolder);
		
		for(int i = 0; i < siteXMLFiles.size(); i++){
			File file = (File)siteXMLFiles.get(i);
		}
		
		return null;
		
	}
	

	
	private static ArrayList getSiteXMLFiles(String parentDirectory){
		File watchedFolder = new File(parentDirectory);
		ArrayList siteXMLDirectories = new ArrayList();
		
		findSiteXMLFiles(watchedFolder, siteXMLDirectories);
		return siteXMLDirectories;
	}

	/**
	 * Walks depth-first: a directory recurses into each child and is never added itself, while a
	 * plain file is added only when its name matches site.xml ignoring case, so SITE.XML counts
	 * too. Called on a plain file, it checks just that file.
	 */
	public static void findSiteXMLFiles (File file, ArrayList siteList) {
	    if (file.isDirectory ()) {
	        File [] list = file.listFiles ();
	        for (int i = 0; i < list.length; i++)
	            findSiteXMLFiles (list [i], siteList);
	    }
	    else
	        if (file.getName ().equalsIgnoreCase(SITE_XML_FILE))
	        	siteList.add(file);
	}
	
	public static boolean checkForRemoteUpdates(Hashtable sites){
		
		return false;
		
	}
	
	public static String getCandidateSites(){
		return candidateSites;
	}
	
	private static boolean areSitesIgnored(Hashtable sites){
		return false;
	}
	
	public static String getWARFeatureList(){
		return null;
	}
	

	/**
	 * Joins the table's values, not its keys, with a comma before every value but the first; for
	 * example two entries give "a,b" in the table's enumeration order, and an empty table gives an
	 * empty string.
	 */
	public static String buildSiteListString(Hashtable sites){
		String siteList = "";
		
		Enumeration keys = sites.keys();
		
		int addedCount = 0;
		
		while(keys.hasMoreElements()){
			if(addedCount != 0){
				siteList = siteList + ",";
			}
			Object key = keys.nextElement();
			Object value = sites.get(key);
			
			siteList = siteList + value.toString();
			addedCount++;
			
		}

		return siteList;
		
	}
}
