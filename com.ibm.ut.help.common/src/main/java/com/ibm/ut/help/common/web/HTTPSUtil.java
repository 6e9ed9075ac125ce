package com.ibm.ut.help.common.web;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.prefs.Preferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Handles HTTPS connections.
 */
public class HTTPSUtil {
	
	private static String[] defaultContexts = {"SSL_TLSv2","TLSv1.2","TLSv1.1","TLSv1","SSL"};
	private static List<String> contexts = new ArrayList<String>();
	
	/*Add user-specified contexts first*/
	static {
		String[] userContexts = Preferences.get("com.ibm.ut.help.common","sslcontexts").split(",");
		for(int u=0; u<userContexts.length;u++){
			userContexts[u] = userContexts[u].trim();
			if(!userContexts[u].equals("")) contexts.add(userContexts[u]);
		}
		Collections.addAll(contexts, defaultContexts);
	}
	
	/**
	 * Returns a connection given a URL and a proxy.
	 * @param httpsURL url to connect to
	 * @param proxy proxy to connect with
	 * @return connection to url
	 * @throws IOException
	 */
	public static URLConnection getConnection(URL httpsURL, Proxy proxy) throws IOException{
		InputStream in = null;
		int c=0;
		SSLSocketFactory factory = null;
		while(in==null && c < contexts.size()){
			try{
				SSLContext sc = SSLContext.getInstance(contexts.get(c++));
	            /*Check for valid certificates*/
	            sc.init(null, null, new SecureRandom());
	 
	            HttpsURLConnection con = (HttpsURLConnection) httpsURL.openConnection(proxy);
	            factory = sc.getSocketFactory();
	            con.setSSLSocketFactory(factory);
	            
	            /*The connection isn't made until the input stream is requested*/
	            in = con.getInputStream();
			}catch (Exception e) {
				Activator.logWarning("SSLContext error: " + httpsURL, e);
			}
		}
		return followRedirects(httpsURL,proxy,factory);
	}
	
	/*Follows permanent and temporary redirects manually, reusing the socket factory.*/
	private static URLConnection followRedirects(URL url, Proxy proxy, SSLSocketFactory factory) throws IOException{
		int code=0;
		
		do{
			HttpsURLConnection c = (HttpsURLConnection)url.openConnection(proxy);
			if(factory != null)c.setSSLSocketFactory(factory);
			
			code = c.getResponseCode();
			
			if(code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP){
				url = new URL(c.getHeaderField("Location"));
			}
		}while((code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP) && url != null);
		
		return (url == null) ? null : url.openConnection(proxy);
	}
	
}
