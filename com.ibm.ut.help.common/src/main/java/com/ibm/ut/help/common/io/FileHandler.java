/*
 * Provides file utilities: recursive delete and copy, path variable resolution, extracting a
 * bundle entry to disk and streaming a file to an output stream. deleteASAP keeps deletions that
 * fail in a static in-memory list, which is seeded lazily from the delete.ini queue file.
 * saveQueue writes that list back to the file and deleteQueue retries it, so a later run can
 * finish deletions that the current one could not.
 */
package com.ibm.ut.help.common.io;

import com.ibm.ut.help.common.connector.PlatformConnector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class FileHandler {
	
	public static final File DELETE_QUEUE = new File(PlatformConnector.getConfigurationLocation(), "com.ibm.ut.help.common/delete.ini");
	
	/**
	 * Loaded lazily from DELETE_QUEUE by whichever of saveQueue, deleteASAP or deleteQueue runs
	 * first, and holds File objects.
	 */
	private static List deleteFiles = null; // Files to be deleted in no particular order
	
	// Delete file or folder with no restrictions (see deleteASAP() for a queued delete)
	public static void delete(File file){
		if(!file.exists()) return;
		
		// Children go first because File.delete fails on a directory that is not empty.
		if(file.isDirectory()){
			File[] list = file.listFiles();
			for(int l=0; l<list.length; l++) delete(list[l]);
		}
		
		file.delete();
	}
	
	private static List loadDeleteQueue() throws IOException {
		List files = new ArrayList();
		// The file holds one absolute path per line, as saveDeleteQueue writes it.
		if(!DELETE_QUEUE.exists()) return files;
		BufferedReader br = new BufferedReader(new FileReader(DELETE_QUEUE));
		String line = null;
		while((line=br.readLine())!=null){
			files.add(new File(line));
		}
		br.close();
		return files;
	}
	
	public static void saveQueue() throws IOException{
		if(deleteFiles == null) deleteFiles = loadDeleteQueue();
		saveDeleteQueue(deleteFiles);
	}
	
	private static void saveDeleteQueue(List list) throws IOException{
		// The file is rewritten from scratch, so the list fully replaces the previous queue
		// contents.
		DELETE_QUEUE.delete();
		DELETE_QUEUE.getParentFile().mkdirs();
		DELETE_QUEUE.createNewFile();
		
		BufferedWriter bw = new BufferedWriter(new FileWriter(DELETE_QUEUE));
		for(int l=0; l<list.size(); l++){
			bw.append(((File)list.get(l)).getAbsolutePath()+"\n");
		}
		bw.close();
	}
	
	// Deletes a file or folder, queuing whatever cannot be deleted right away
	public static void deleteASAP(File file) throws IOException{
		if(!file.exists()) return;
		
		if(file.isDirectory()){
			File[] list = file.listFiles();
			for(int l=0; l<list.length; l++) deleteASAP(list[l]);
		}
		
		// A failed delete is registered for JVM exit and also queued in memory. It reaches disk
		// only when saveQueue is called.
		if(!file.delete()){
			file.deleteOnExit();
			
			if(deleteFiles == null) deleteFiles = loadDeleteQueue();
			
			deleteFiles.add(file);
		}
		
	}
	
	// Attempts to delete the queued files that have not yet been deleted
	public static void deleteQueue() throws IOException{
		
		if(deleteFiles == null) deleteFiles = loadDeleteQueue();
		
		for(int d=0; d<deleteFiles.size(); d++){
			// remove(d--) steps the index back so that the element shifted into slot d is not
			// skipped.
			if(((File)deleteFiles.get(d)).delete()) deleteFiles.remove(d--);
		}
		
	}
	
	// Copies a file or directory into a different directory
	public static void copy(File src, File dest) throws IOException {
		if (!src.exists()) return;
		
		if (!dest.exists()) dest.mkdirs();

		// Subdirectories are created by the recursive call's mkdirs, so an empty source directory
		// produces nothing under dest.
		File newDest = new File(dest, src.getName());

		if (src.isDirectory()) {
			File[] files = src.listFiles();
			for (int f = 0; f < files.length; f++) copy(files[f], newDest);
			return;
		}

		newDest.createNewFile();

		FileInputStream in = new FileInputStream(src);
		FileOutputStream out = new FileOutputStream(newDest);
		byte[] buffer = new byte[8192];

		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}

		in.close();
		out.close();

	}

	// Resolves the @config.dir and @user.home variables in path names
	public static String resolvePath(String path) {
		if (path.contains("@config.dir")) {
			String config = PlatformConnector.getConfigurationLocation();
			// Drops the last character of the configuration location before splicing it in place
			// of the variable.
			config = config.substring(0, config.length()-1);
			path = path.substring(0, path.indexOf("@config.dir")) + config + path.substring(path.indexOf("@config.dir") + "@config.dir".length());
		}

		if (path.contains("@user.home")) {
			String user = System.getProperty("user.home");
			path = path.substring(0, path.indexOf("@user.home")) + user + path.substring(path.indexOf("@user.home") + "@user.home".length());
		}

		// Backslashes become forward slashes, then each "/segment/.." pair is removed. For
		// example, "a\b\..\c" becomes "a/b/../c" and then "a/c".
		path = replaceAll(path, "\\\\", "/");
		path = path.replaceAll("/[^/]*/\\.\\.", "");

		return path;
	}

	// Replaces every match of the find pattern with the replacement text taken literally
	public static String replaceAll(String str, String find, String replace) {

		// find is a regular expression, and the START and END sentinels stop split from dropping
		// matches at the start or end. Example: "a\b" with a backslash pattern and "/" builds
		// "STARTa/bEND/", and cutting 5 characters at the front and 4 at the end leaves "a/b".
		String[] split = ("START" + str + "END").split(find);
		StringBuffer buffer = new StringBuffer();

		for (int s = 0; s < split.length; s++) {
			buffer.append(split[s]);
			buffer.append(replace);
		}

		return buffer.substring(5, buffer.length() - ("END" + replace).length());
	}
	
	public static void extractFromBundle(String bundleID, String file, File dest) throws IOException {
		Bundle bundle = Platform.getBundle(bundleID);
		if(bundle==null) throw new IOException("Bundle "+bundleID+" is unavailable.");
		
		URL url = bundle.getEntry(file);
		if(url==null) throw new IOException(file+" could not be found in bundle "+bundleID);
		
		// Parent folders of dest are created first, and an existing dest file is overwritten.
		dest.getParentFile().mkdirs();
		InputStream in = url.openStream();
		FileOutputStream out = new FileOutputStream(dest);
		byte[] buffer = new byte[8192];

		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}

		in.close();
		out.close();
		
	}
	
	public static int writeFile(File file, OutputStream out) throws IOException{
		FileInputStream fin = new FileInputStream(file);
		byte[] buffer = new byte[8192];
		int read;
		int contentLength = 0;
		// Counts every byte written and flushes, but leaves out open for the caller.
		// BundleHandler.writeBundle returns this count for jar files.
		while((read = fin.read(buffer))>-1){
			out.write(buffer, 0, read);
			contentLength += read;
		}
		out.flush();
		fin.close();
		return contentLength;
	}

}
