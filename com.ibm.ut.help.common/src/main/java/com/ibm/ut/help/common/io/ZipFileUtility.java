/*
 * Unpacks, downloads and builds zip archives on the local file system. handleZipFileExtraction
 * scans a watched folder for .zip files that have no sibling folder of the same base name, and
 * unpacks each into such a folder with extractZipFile. extractZip and downloadAndExtract use
 * ZipFile with Eclipse progress monitors, copying each entry through extractFromZip. Both
 * unpacking routines check each entry's canonical path with isWithin before writing it. zip
 * recursively writes a folder's contents into a new archive.
 */
package com.ibm.ut.help.common.io;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.event.ProgressMonitor;
import com.ibm.ut.help.common.web.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ZipFileUtility {

	/**
	 * Each zip found is unpacked in turn; "w/docs.zip" goes to "w/docs/". Failures are logged per
	 * archive inside extractZipFile and do not stop later archives.
	 */
	public static void handleZipFileExtraction(String watchedFolder){
		//check for new zip files
		String destinationName = "";
		ArrayList newZipFiles = getNewZipFiles(watchedFolder);
		for (int i = 0; i < newZipFiles.size(); i++){
			String currZipPath = (String)newZipFiles.get(i);
			destinationName = getDestinationPathForZip(watchedFolder, currZipPath);
			extractZipFile(currZipPath, destinationName);
		}
	}
	
	/**
	 * Extract a zip file to the target directory
	 * 
	 * @param zip
	 * @param dest
	 * @throws ZipException
	 * @throws IOException
	 */
	public static void extractZip(File zip, File dest) throws ZipException, IOException{
		extractZip(zip, dest, new NullProgressMonitor());
	}
	
	/**
	 * 
	 * @param zip
	 * @param dest
	 * @param monitor
	 * @throws ZipException
	 * @throws IOException
	 */
	public static void extractZip(File zip, File dest, IProgressMonitor monitor) throws ZipException, IOException{
		if (!dest.exists()){
			dest.mkdirs();
		}
		
		ZipFile zipFile = new ZipFile(zip);
		// The task total is the archive's compressed size, while extractFromZip reports
		// uncompressed bytes copied.
		monitor.beginTask("Extracting " + zip.getName(), (int)zip.length());
		Enumeration e = zipFile.entries();
		String path;
		while (e.hasMoreElements()){
			ZipEntry entry = (ZipEntry) e.nextElement();
			path = dest.getAbsolutePath() + File.separator + entry.getName();
			path= FileHandler.replaceAll(path, "/", File.separator);
			path= FileHandler.replaceAll(path, "\\\\", File.separator);
			File tmpDest = new File(path);
			// Entries such as "../x" resolve outside dest and abort the extraction; entries
			// already written stay on disk.
			if (!isWithin(dest, tmpDest)){
				throw new ZipException("Entry is outside of the target directory: " + entry.getName());
			}
			if (entry.isDirectory()){
				tmpDest.mkdirs();
			}else{
				//Now extract this file
				extractFromZip(zip, entry, tmpDest, monitor);
			}
		}	
		zipFile.close();
		monitor.done();
	}
	
	/**
	 * 
	 * @param url
	 * @param dest
	 * @param monitor
	 * @throws IOException
	 */
	public static void downloadAndExtract(URL url, File dest, IProgressMonitor monitor) throws IOException{
		downloadAndExtract(URLUtil.getConnection(url), dest, monitor);
	}
	
	/**
	 * Download a zip file and extract to a local directory
	 * @param c
	 * @param dest
	 * @param monitor
	 * @throws IOException 
	 */
	public static void downloadAndExtract(URLConnection c, File dest, IProgressMonitor monitor) throws IOException{
		// The 1000 units are shared between two ProgressMonitor wrappers: 900 for the download and
		// 100 for unpacking.
		monitor.beginTask("", 1000);
		
		//Open input stream
		URL url = c.getURL();
		int length = c.getContentLength();
		InputStream in = c.getInputStream();
		
		//Now download unzip
		String name = url.toString().substring(url.toString().lastIndexOf("/") + 1);
		ProgressMonitor downMonitor = new ProgressMonitor(monitor, 900);
		downMonitor.beginTask("Downloading " + name + " " + formatLength(length), length);
		
		//Download
		File tmp = new File(dest.getParentFile(), name);
		tmp.getParentFile().mkdirs();
		// Deleting first replaces any leftover file from an earlier download of the same name.
		tmp.delete();
		tmp.createNewFile();
		
		FileOutputStream out = new FileOutputStream(tmp);
		int read;
		byte[] buffer = new byte[16384];
		// The copy stops at end of stream or as soon as the monitor is cancelled; the partial file
		// is then deleted below.
		while ((read = in.read(buffer)) > 0 && !monitor.isCanceled()){
			out.write(buffer, 0, read);
			downMonitor.worked(read);
		}
		
		//Close streams
		in.close();
		out.close();
		
		downMonitor.done();
		if (monitor.isCanceled()){
			tmp.delete();
			return;
		}
		
		//Now unzip to the destination directory
		ProgressMonitor unzipMonitor = new ProgressMonitor(monitor, 100);
		extractZip(tmp, dest, unzipMonitor);
		
		//Clean up zip file
		tmp.delete();
		
		monitor.done();
	}
	
	/**
	 * Inserts a comma every three digits from the right: 1234567 becomes "1,234,567 KB".
	 */
	private static String formatLength(int length) {
		String digits = "" + length;
		String res = "";
		
		while (digits.length() > 3){
			res = "," + digits.substring(digits.length() - 3) + res;
			digits = digits.substring(0, digits.length() - 3);
		}
		
		res = digits + res;
		
		return res + " KB";
	}

	/**
	 * Creates the parent folders, replaces any existing dest, and copies the entry in 8192-byte
	 * chunks, reporting each chunk's size to the monitor.
	 */
	public static void extractFromZip(File zip, ZipEntry entry, 
										File dest, IProgressMonitor monitor) throws ZipException, IOException{
			
		File parent = dest.getParentFile();
		parent.mkdirs();
		if (dest.exists()){
			dest.delete();
		}
		
		int nBytes = -1; 
		byte[] buffer = new byte[8192];
		
		dest.createNewFile();
		
		ZipFile zipFile = new ZipFile(zip);
		InputStream in = new BufferedInputStream(zipFile.getInputStream(entry));
		OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
		while ((nBytes = in.read(buffer)) > 0){
			out.write(buffer, 0, nBytes);
			monitor.worked(nBytes);
		}
		out.flush();
		out.close();
		in.close();
		zipFile.close();
	}
	

/**
 * Reads entries in sequence from a ZipInputStream. destinationName is prefixed directly to each
 * entry name, so it needs a trailing separator, as getDestinationPathForZip supplies. Any
 * exception is logged and ends the extraction.
 */
public static void extractZipFile(String filePath, String destinationName){
		
		 try {
			 byte[] buf = new byte[1024];
			 ZipInputStream zipInputStream = null; 
			 ZipEntry zipEntry; 
			 int n; 
			 
			 zipInputStream = 
			 new ZipInputStream(new FileInputStream(filePath)); 
			  
			 zipEntry = zipInputStream.getNextEntry(); 
			 while (zipEntry != null) { 
				 
				 String entryName = destinationName +zipEntry.getName();
				 
				 //Normalize the separators to the platform's
				 entryName = entryName.replace('/',File.separatorChar);
				 entryName = entryName.replace('\\',File.separatorChar);
			
			 
			 File newFile = new File(entryName);
			 // Same containment check as extractZip; an escaping entry throws and is logged by the
			 // catch below.
			 if (!isWithin(new File(destinationName), newFile)){
				 throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
			 }
			 
			 if (!zipEntry.isDirectory()){
				 newFile.getParentFile().mkdirs();
				 FileOutputStream fileOutputStream = new FileOutputStream(entryName); 
				 // read returns -1 only at the end of the current entry, so each file receives
				 // just its own bytes.
				 while ((n = zipInputStream.read(buf, 0, 1024)) > -1) 
				 fileOutputStream.write(buf, 0, n); 
				 
				 fileOutputStream.close();
				 zipInputStream.closeEntry(); 
				 zipEntry = zipInputStream.getNextEntry();
			 }
			 else {
				 //create the folder
				 boolean success = newFile.mkdirs() || newFile.isDirectory();
				 if (!success)
					 break;
				 else {
					 zipEntry = zipInputStream.getNextEntry();
				 }
			 }
			 
			  
			 }
			 
			  
			 zipInputStream.close();

		 } catch (Exception e) {
			 Activator.logError("Unable to extract zip file", e);
		 }
		 
	}
	
	/**
	 * Compares canonical paths so "..", "." and links are resolved. Appending the separator keeps
	 * "/a/bc" from counting as inside "/a/b", while "/a/b/c" does.
	 */
	private static boolean isWithin(File base, File target) throws IOException{
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	public static ArrayList getNewZipFiles(String watchedFolder){
		ArrayList newZipFiles = new ArrayList();
		ArrayList fileNames = new ArrayList();
		ArrayList fileFolders = new ArrayList();
		
		try{
			File fileFolder = new File(watchedFolder);
			File[] fileList = fileFolder.listFiles();
			
			// If watchedFolder is not a readable directory, listFiles returns null; the resulting
			// exception is caught and printed, and an empty list is returned.
			for (int i = 0; i < fileList.length; i++){
				File currFile = fileList[i];
				if (currFile.isDirectory())
					fileFolders.add(currFile.getPath());
				else
					fileNames.add(currFile.getPath());
			}
			
			newZipFiles = checkForNewZips(newZipFiles, fileNames, fileFolders);
			
			
		}
		catch (Exception e){
			
			e.printStackTrace();
		}
		
		return newZipFiles;
	}
	
	/**
	 * A zip counts as new when no folder path equals its path minus ".zip": "w/docs.zip" is
	 * skipped if "w/docs" is listed. Matches are appended to newZipList, which is returned.
	 */
	public static ArrayList checkForNewZips(ArrayList newZipList, ArrayList fileList, ArrayList folderList)
	{
		for (int i = 0; i < fileList.size(); i++){
			String currFile = (String)fileList.get(i);
						
			if (currFile.endsWith(".zip")){
				int zipIndex = currFile.lastIndexOf(".zip");
				String folderToken = currFile.substring(0, zipIndex);
				
				if (!folderList.contains(folderToken))
					newZipList.add(currFile);
			}

		}
		
		return newZipList;
	}
	
	/**
	 * Takes the text between the last separator and the last ".zip" as the folder name;
	 * "w/docs.zip" with destinationName "w" gives "w/docs/", using the platform separator
	 * throughout.
	 */
	public static String getDestinationPathForZip(String destinationName, String zipPath)
	{
		String updatedDestination = "";
		
		int endPathIndex = zipPath.lastIndexOf(File.separator);
		int zipIndex = zipPath.lastIndexOf(".zip");
		String zipFolderName = zipPath.substring(endPathIndex + 1, zipIndex);
		updatedDestination = destinationName + File.separator + zipFolderName + File.separator;
		
		return updatedDestination;
		
	}
	

	  static final int BUFFER = 2048;
	  
	  /**
	   * Only source's children are added, so the source folder name is left out of entry names:
	   * source/a/b.txt is stored as "a/b.txt".
	   */
	  public static void zip(File source, File dest) throws IOException{
		  //create file
		  dest.delete();
		  dest.getParentFile().mkdirs();
		  dest.createNewFile();
		  
		  //Open output stream
		  ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest));
		  
		  //Add contents
		  File[] list = source.listFiles();
		  
			  for (int l = 0; l < list.length; l++){
				  zipEntry(list[l], "", out);
			  }	  
		  
		  //Close
		  out.closeEntry();
		  out.close();
	  }
	  
	  private static void zipEntry(File file, String path, ZipOutputStream out) throws IOException{
		  // Files become entries named path plus "/" plus the file name, or just the name at the
		  // top level.
		  if (!file.isDirectory()){
			  //Get name
			  ZipEntry entry = new ZipEntry((path.length() > 0 ? path + "/" : "") + file.getName());
			  out.putNextEntry(entry);
			  
			  //Transfer bytes
			  FileInputStream in = new FileInputStream(file);
			  int read;
			  byte[] bytes  = new byte[8192];
			  
			  while ((read = in.read(bytes)) > -1){
				  out.write(bytes, 0, read);
			  }
			  in.close();
		  }else{
			  File[] list = file.listFiles();
			  String subPath = path + "/" + file.getName();
			  
			  // At the top level path is empty, so "/a" is trimmed to "a" to keep entry names
			  // relative.
			  if (subPath.startsWith("/")){
				  subPath = subPath.substring(1);
			  }
			  
			  for (int l = 0; l < list.length; l++){
				  zipEntry(list[l], subPath, out);
			  }
		  }
	  }

	}
