/*
 * Wraps either a local file or a URL and gives both the same operations: opening a stream, finding
 * the parent, and converting to a string or URI. The String constructor treats text starting with
 * "http" or "ftp" as a URL and anything else as a file path. Each method branches on isFile, which
 * is true exactly when a file was stored.
 */
package com.ibm.ut.help.common.io;

import com.ibm.ut.help.common.web.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class Resource {

	private File file;
	private URL url;
	
	/**
	 * Joins with "/" onto the parent's string form; for a file parent this is its absolute path,
	 * so "/docs" and "a.html" give "/docs/a.html".
	 */
	public Resource(Resource parent, String child){
		this(parent.toString() + "/" + child);
	}
	
	public Resource(String uri){
		if (uri.startsWith("http") || uri.startsWith("ftp")){
			try {
				this.url = new URL(uri);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}else{
			this.file = new File(uri);
		}
	}
	
	public Resource(File file){
		this.file = file;
	}
	
	public Resource(URL url){
		this.url = url;
	}
	
	public boolean isFile(){
		if (file != null){
			return true;
		}else{
			return false;
		}
	}
	
	public InputStream getStream() throws IOException{
		if (isFile()){
			return new FileInputStream(file);
		}else{
			return URLUtil.getStream(url);
		}
	}
	
	public Resource getParent(){
		if (isFile()){
			return new Resource(file.getParentFile());
		}else{
			try {
				URL parent = new URL(url.toString().substring(0, url.toString().lastIndexOf("/")));
				return new Resource(parent);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public String toString(){
		return isFile()? file.getAbsolutePath() : url.toString();
	}
	
	public URI toURI() throws URISyntaxException{
		return isFile() ? file.toURI() : url.toURI();
	}
	
}
