/*
 * Finds where a bundle lives on local disk and streams it out as a jar. getBundleRoots builds a
 * list of search roots once and caches it. getLocalBundleLocation probes those roots in order for
 * the bundle path, both with and without the .jar suffix. writeBundle sends a jar file as it is,
 * or packs a bundle directory into a jar through JarHandler.
 */
package com.ibm.ut.help.common.io;

import com.ibm.ut.help.common.connector.PlatformXMLParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;

public class BundleHandler {
	
	private static final String JAR_FILE_EXTN = ".jar";
	
	/**
	 * Filled on the first getBundleRoots call and reused after that, so roots that appear on disk
	 * later are not picked up.
	 */
	private static File[] bundleRoots = null;
	
	public static File[] getBundleRoots(){
		if(bundleRoots!=null) return bundleRoots;
		
		List<File> roots = new ArrayList<File>();
		// Add P2 Data Area
		File p2Data = getP2DataArea();
		// Order sets precedence: the parent of the p2 data area comes first, then the install
		// location, then the link entries from PlatformXMLParser.
		if(p2Data!=null){
			File p2DataRoot = p2Data.getParentFile();
			if(p2DataRoot.exists()) roots.add(p2DataRoot);
		}
		
		// Add Root Eclipse
		File eclipseRoot = new File(Platform.getInstallLocation().getURL().getFile());
		roots.add(eclipseRoot);
		
		// Parse dropins and add Roots
		PlatformXMLParser parser = new PlatformXMLParser();
		List<File> links = parser.getLinks();
		roots.addAll(links);
		
		bundleRoots = roots.toArray(new File[roots.size()]);
		return bundleRoots;
	}
	
	// Returns a local location of a bundle
	public static File getLocalBundleLocation(String location){
		String unJarredName = location;
		String jarredName = location;
		// For example, "plugins/foo_1.0" gives jarredName "plugins/foo_1.0.jar", and "foo.jar"
		// gives unJarredName "foo".
		if(location.endsWith(JAR_FILE_EXTN)){
			unJarredName = location.substring(0, location.lastIndexOf(JAR_FILE_EXTN));
		}else{
			jarredName = location + JAR_FILE_EXTN;
		}
		
		File[] roots = getBundleRoots();
		
		for(int r=0; r<roots.length; r++){
			File unJarred = new File(roots[r], unJarredName);
			File jarred = new File(roots[r], jarredName);
			
			// The fallback probes use only the last name component, placed directly under the
			// root. So "plugins/foo_1.0" is also tried as root/foo_1.0 and root/foo_1.0.jar, and
			// null is returned if no root matches any form.
			File parentUnJarred = new File(roots[r], unJarred.getName());
			File parentJarred = new File(roots[r], jarred.getName());
			
			if(unJarred.exists()){
				return unJarred;
			}else if(jarred.exists()){
				return jarred;
			}else if(parentUnJarred.exists()){
				return parentUnJarred;
			}else if(parentJarred.exists()){
				return parentJarred;
			}
			
		}
		
		return null;
	}
	
	public static int writeBundle(File bundle, OutputStream out) throws IOException{
		int contentLength = 0;
		if(bundle.getName().endsWith(JAR_FILE_EXTN)){
			contentLength = FileHandler.writeFile(bundle, out);
		}else{
			contentLength = JarHandler.writeNewJarOut(bundle, out);
		}
		return contentLength;
	}
	
	public static File getP2DataArea(){
		String p2data = System.getProperty("eclipse.p2.data.area");
		if(p2data == null) return null;
		return new File(FileHandler.resolvePath(p2data));
	}

}
