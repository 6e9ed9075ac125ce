package com.ibm.ut.ic.server;

import com.ibm.ut.help.common.connector.PlatformConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip files found in a watched folder, each into its own folder named after the zip. A
 * zip counts as already extracted once a folder with its name, minus ".zip", sits beside it.
 */
public class ZipFileUtility {

	static final int BUFFER = 2048;
	
	/**
	 * Takes in the watched folder location checks its contents for 
	 * any zip files that have not yet been extracted and then handles
	 * extracting to the correct destination
	 * @param watchedFolder
	 * @return
	 * 		boolean indicating whether or not the watched folder is writable
	 */
	public static boolean handleZipFileExtraction(String watchedFolder){
		// This is the watched folder when it is writable, otherwise the help/updates folder next
		// to the configuration location.
		String destinationName = getZipExtractDestination(watchedFolder);
		
		boolean canWriteToUpdates = false;
		// getZipExtractDestination returns the watched folder string itself only when it can write
		// there, so equality stands for writability.
		if(destinationName.equals(watchedFolder)){
			canWriteToUpdates = true;
		}
		ArrayList newZipFiles = getNewZipFiles(watchedFolder, destinationName, canWriteToUpdates);
		
		
		for(int i = 0; i < newZipFiles.size(); i++){
			String currZipPath = (String)newZipFiles.get(i);
			// Every zip goes under destinationName, even when it was found in the watched folder.
			// For example, ".../docs.zip" extracts into destinationName + "/docs/".
			String zipDestination = getDestinationPathForZip(destinationName,currZipPath);
			extractZipFile(currZipPath, zipDestination);
		}

		return canWriteToUpdates;
	}
	
	/**
	 * destinationName must end with a separator, because entry names are appended to it directly.
	 * getDestinationPathForZip supplies that separator. Any exception is logged and ends
	 * extraction of the remaining entries.
	 */
	public static void extractZipFile(String filePath, String destinationName){
	    ZipInputStream zipInputStream = null;
		try {
		    byte[] buf = new byte[1024];

		    zipInputStream = new ZipInputStream(new FileInputStream(filePath));

		    ZipEntry zipEntry = zipInputStream.getNextEntry();
		    while (zipEntry != null) {
		 
		        // Zip entry names use '/', and some archives use '\'. Both are turned into the
		        // platform separator.
		        String entryName = destinationName + zipEntry.getName();
		        entryName = entryName.replace('/', File.separatorChar);

		        // this replaces the '\' file separator on windows machines
		        entryName = entryName.replace('\\', File.separatorChar);
				        
		        
		        File newFile = new File(entryName);
		        // Entries whose canonical path leaves destinationName, such as "../x", are skipped
		        // and nothing is written for them.
		        if(!isInsideFolder(destinationName, newFile)){
		        	zipInputStream.closeEntry();
		        	zipEntry = zipInputStream.getNextEntry();
		        	continue;
		        }
		        // Parent folders are created for file entries, whether or not their folder entry
		        // comes earlier in the archive.
		        if(!zipEntry.isDirectory()){
		        	newFile.getParentFile().mkdirs();
		        	try (FileOutputStream fileOutputStream = new FileOutputStream(entryName)) {
			        int n;
			        // read returns -1 at the end of the current entry, not the end of the archive,
			        // so this copies exactly one entry.
			        while ((n = zipInputStream.read(buf, 0, 1024)) > -1) {
			    	    fileOutputStream.write(buf, 0, n);
			        }
		        	}

			        zipInputStream.closeEntry();
			        zipEntry = zipInputStream.getNextEntry();
		        }else{
		        	
		        	boolean success = newFile.mkdirs() || newFile.isDirectory();
		        	if(!success){
		        		break;
		        	}else{
		        		zipEntry = zipInputStream.getNextEntry();
		        	}
		        }
		    }

		} catch (Exception e) {
		     Activator.logError("Unable to extract zip file", e);//$NON-NLS-1$
		} finally {
		    try {
		        if (zipInputStream != null) {
		            zipInputStream.close();
		        }
		    } catch (IOException e) {
		        // do nothing
		    }
		}
	}
	
	/**
	 * Canonical paths resolve "..", "." and symlinks before the prefix test. The base folder
	 * itself counts as inside.
	 */
	private static boolean isInsideFolder(String folder, File file) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator stops a sibling from matching. For example, base "/a/up" must not
		// accept "/a/up2/x".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	
	/**
	 * Check to see if the folder is writable, if it is then extract to it,
	 * otherwise we will extract into the user's local help folder
	 * @param watchedFolder
	 * @return
	 * 		The proper location to extract the zip file to
	 */
	public static String getZipExtractDestination(String watchedFolder){
		String extractDestination = ""; //$NON-NLS-1$
		
		try{
			File watchedFolderFile = new File(watchedFolder);
			// When the watched folder is writable it is used as-is. If an exception occurs before
			// this point, the result stays "".
			if(watchedFolderFile.canWrite()){
				extractDestination = watchedFolder;
			}else{
				// For example, configuration location "/home/u/app/configuration" gives
				// "/home/u/app/help/updates". mkdir creates only the last folder, so "help" must
				// already exist.
				extractDestination = PlatformConnector.getConfigurationLocation().substring(0,PlatformConnector.getConfigurationLocation().lastIndexOf(File.separator)) + File.separator + "help" + File.separator + "updates";//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				File destinationFile = new File(extractDestination);
				if(!destinationFile.exists()){
		        	destinationFile.mkdir();
		        }
			}
		}catch(Exception e){
			e.printStackTrace();
		    Activator.logError("Unable to get zip extract destination", e);//$NON-NLS-1$
		}
		
		return extractDestination;
	}
	
	public static String getUserConfigWatchedFolder(){
		// This is the same path as the fallback in getZipExtractDestination, so the two must be
		// kept in step.
		return PlatformConnector.getConfigurationLocation().substring(0,PlatformConnector.getConfigurationLocation().lastIndexOf(File.separator)) + File.separator + "help" + File.separator + "updates";//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Iterates over the watched folder, and the destination folder when the
	 * watched folder is not writable, checking for any zip files that don't
	 * have a corresponding extracted folder
	 * 
	 * @param watchedFolder
	 * 		The location of the folder to search through
	 * @param destinationName
	 * 		The extract destination, also searched when the watched folder is not writable
	 * @param canWriteToUpdates
	 * 		Whether the watched folder is writable
	 */
	public static ArrayList getNewZipFiles(String watchedFolder, String destinationName, boolean canWriteToUpdates){
		ArrayList newZipFiles = new ArrayList();
		ArrayList fileNames = new ArrayList();
		ArrayList fileFolders = new ArrayList();
		
		try{
            File fileFolder = new File(watchedFolder);
            // listFiles returns null when the path is not a directory or cannot be read, and the
            // result is then an empty list. Only direct children are examined.
            File[] folderFiles = fileFolder.listFiles();
            
            
            if(folderFiles == null){
            	return newZipFiles;
            }
            
            for(int i = 0; i < folderFiles.length; i++){
            	File currFile = folderFiles[i];
            	if(currFile.isDirectory()){
            		fileFolders.add(currFile.getPath());
            	}else{
            		fileNames.add(currFile.getPath());
            	}
            }
            
            // checkForNewZips appends to newZipFiles in place, so results from both locations
            // build up in one list.
            newZipFiles = checkForNewZips(newZipFiles, fileNames, fileFolders);
            // The lists are reset so that zips in the second location are matched only against
            // folders in that same location.
            fileNames = new ArrayList();
            fileFolders = new ArrayList();
            
            //we also need to check the other location
            if(!canWriteToUpdates){
            	// When the watched folder is not writable, earlier extractions live in the
            	// destination, so zips placed there are checked as well.
            	fileFolder = new File(destinationName);
                folderFiles = fileFolder.listFiles();
                for(int i = 0; i < folderFiles.length; i++){
                	File currFile = folderFiles[i];
                	if(currFile.isDirectory()){
                		fileFolders.add(currFile.getPath());
                	}else{
                		fileNames.add(currFile.getPath());
                	}
                }
                
                newZipFiles = checkForNewZips(newZipFiles, fileNames, fileFolders);
            }
            
            
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return newZipFiles;
	}
	
	/**
	 * Loops through the supplied list of file names and folders checking
	 * that zip files have corresponding folders 
	 * 
	 * @param newZipList
	 * 		The list to add the new zip files to
	 * @param fileList
	 * 		The list of file names
	 * @param folderList
	 * 		The list of folder names
	 * @return
	 * 		The updated zip list containing any new 
	 * 		unextracted zips found in the current list(s)
	 */
	public static ArrayList checkForNewZips(ArrayList newZipList, ArrayList fileList, ArrayList folderList){
		
		for(int i = 0; i < fileList.size(); i++){
        	String currFile = (String)fileList.get(i);
        	// The match is case-sensitive, so "DOCS.ZIP" is never picked up.
        	if(currFile.endsWith(".zip")){ //$NON-NLS-1$
        		int zipIndex = currFile.lastIndexOf(".zip"); //$NON-NLS-1$
        		
        		String folderToken = currFile.substring(0,zipIndex);
        		// This is an exact path-string match. For example, "/w/docs.zip" is new unless
        		// "/w/docs" is in folderList.
        		if(!folderList.contains(folderToken)){
        			newZipList.add(currFile);
        		}
        		
        	}
        }
		
		return newZipList;
	}
	
	/**
	 * Generates the extract path for the supplied zip
	 * @param destinationName
	 * @param zipPath
	 * @return
	 */
	public static String getDestinationPathForZip(String destinationName, String zipPath){
		String updatedDestination = ""; //$NON-NLS-1$
		// If the path has no separator, lastIndexOf gives -1 and the name starts at index 0.
		int endPathIndex = zipPath.lastIndexOf(File.separator);
		int zipIndex = zipPath.lastIndexOf(".zip"); //$NON-NLS-1$
		
		String zipFolderName = zipPath.substring(endPathIndex+1,zipIndex);
		// For example, destinationName "/d" with zipPath "/w/docs.zip" gives "/d/docs/". The
		// trailing separator is what extractZipFile relies on.
		updatedDestination = destinationName + File.separator + zipFolderName + File.separator;
		return updatedDestination;
	}
}
