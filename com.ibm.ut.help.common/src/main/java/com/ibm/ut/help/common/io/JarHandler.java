/*
 * Packs a directory into a jar written to a stream, and unpacks a jar into a directory.
 * writeNewJarOut passes an existing META-INF/MANIFEST.MF to the JarOutputStream constructor and
 * walks the tree through addJarEntry. extractJar goes through the entries, skips any whose target
 * lands outside dest, and copies each file through extractFromJar.
 */
package com.ibm.ut.help.common.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class JarHandler {
	
	private static int BUFFER_SIZE = 4096;
	
	// Creates a jar file from a directory passed in
	public static int writeNewJarOut(File directory, OutputStream out) throws IOException {
		
		File manifestFile = new File(directory, "META-INF"+File.separator+"MANIFEST.MF");
		JarOutputStream jarOut;
		
    	// JarOutputStream writes a supplied manifest as its first entry, so addJarEntry skips
    	// MANIFEST.MF files.
    	if(manifestFile.exists()){
    		Manifest manifest = buildManifest(manifestFile);
        	jarOut = new JarOutputStream(out, manifest);
    	}else{
    		jarOut = new JarOutputStream(out);
    	}
    	// The returned length adds up the compressed sizes that the entries report as they are
    	// closed.
    	int contentLength = addJarEntry(directory.getAbsolutePath(), directory, jarOut);
    	if(jarOut!=null) jarOut.close();
    	return contentLength;
	}
	
	// This method is used internally to populate the jar with the content
	private static int addJarEntry(String initialPath, File file, JarOutputStream out) throws IOException {
		int compressedLength = 0;
    	if(file.getName().equalsIgnoreCase("MANIFEST.MF")){
    		String entryName = file.getAbsolutePath().substring(initialPath.length()+1);
    		ZipEntry entry = new ZipEntry(entryName);
        	return (int)entry.getCompressedSize();
    	}else if(!file.isDirectory()){
    		FileInputStream in = new FileInputStream(file);
    		// Entry names are paths relative to the packed directory: the directory path plus one
    		// separator is cut off, so dir/a/b.txt becomes a/b.txt.
    		String entryName = file.getAbsolutePath().substring(initialPath.length()+1);
        	ZipEntry entry = new ZipEntry(entryName);
			out.putNextEntry(entry);
			int read = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			while((read=in.read(buffer))>0){
				out.write(buffer,0,read);
			}
			out.closeEntry();
			in.close();
			// Read after closeEntry, once the stream has filled in the entry's sizes.
			compressedLength = (int)entry.getCompressedSize();
		}else{
			// A directory adds no entry of its own; its files are added recursively and their
			// sizes summed.
			File[] list = file.listFiles();
			for(int l=0; l<list.length; l++) {
				compressedLength += addJarEntry(initialPath, list[l], out);
			}
		}
		return compressedLength;
    }
    
	// Returns a manifest file object
    private static Manifest buildManifest(File man) throws IOException{
    	InputStream fis = new FileInputStream(man);
    	Manifest manifest = new Manifest(fis);
    	fis.close();
    	return manifest;
    }
    
    // Creates a directory and extracts the contents of the jar file
    public static void extractJar(File jar, File dest){			
		if(!dest.exists()) dest.mkdirs();
					
		try(JarFile jarFile = new JarFile(jar)){
			Enumeration<JarEntry> e = jarFile.entries();
			while(e.hasMoreElements()){
				ZipEntry zip = e.nextElement();
				// Entry names use '/', so they are converted to the platform separator before the
				// target path is built.
				String path = dest.getAbsolutePath()+File.separator+zip.getName();
				path = replaceAll(path, "/", File.separator);
				File tmpDest = new File(path);
				// Entries whose canonical target falls outside dest, such as names containing
				// "../", are skipped.
				if(!isInside(dest, tmpDest)) continue;
				if(zip.isDirectory()){
					tmpDest.mkdirs();
				}else{
					tmpDest.getParentFile().mkdirs();
					extractFromJar(jar, zip, tmpDest);
				}
			}
			
		}catch(Exception e){
			//Ignore
		}
	}
	
    // Returns whether the file lies within the base directory
    private static boolean isInside(File base, File file) throws IOException {
    	String basePath = base.getCanonicalPath();
    	String filePath = file.getCanonicalPath();
    	// The trailing separator stops a sibling such as /base2 from matching the base /base.
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
	
    // Declaring a try catch inside of extract jar would cause it to end
    // after the first failure
	public static void extractFromJar(File jarFile, ZipEntry entry, File dest){
		// Each call reopens the jar, and any error is swallowed, which can leave a partial or
		// missing file.
		try(JarFile jar = new JarFile(jarFile);
				InputStream in = new BufferedInputStream(jar.getInputStream(entry));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))){
			byte[] buffer = new byte[2048];
			while(true){
				int nBytes = in.read(buffer);
				if(nBytes <= 0) break;
				out.write(buffer, 0, nBytes);
			}
			out.flush();
		}catch(Exception e){
			//Ignore
		}
	
	}
	
	/**
	 * Works like FileHandler.replaceAll: find is a regular expression, and replace is placed
	 * literally between the pieces.
	 */
	public static String replaceAll(String str, String find, String replace){
		
		String[] split = ("START"+str+"END").split(find);
		StringBuffer buffer = new StringBuffer();
		
		for(int s=0; s<split.length; s++){
			buffer.append(split[s]);
			buffer.append(replace);
		}
		
		return buffer.substring(5, buffer.length()-("END"+replace).length());
	}
    
}
