/*
 * Static helpers that open URL connections and send GET, form-encoded POST, raw-body POST, PUT and
 * DELETE requests. Most connections come from ProxyUtil.getConnection. The variant that takes a
 * username and password opens the URL directly and adds a Basic Authorization header. The class
 * also builds a relative path that climbs back out of a given path, and opens a URI either over
 * the network or as a local file.
 */
package com.ibm.ut.help.common.web;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.core.runtime.Path;

public class URLUtil {
	
	// opening the stream lets the connection follow redirects; its URL is then the final one
	public static URL handleRedirects(URL url) throws IOException {
		URLConnection conn = ProxyUtil.getConnection(url);
		conn.getInputStream();
		return conn.getURL();
	}
	
	public static URLConnection getConnection(URL url) throws IOException {
		return ProxyUtil.getConnection(url);
	}
	
	public static InputStream getStream(URL url) throws IOException {
		return getConnection(url).getInputStream();
	}
	
	public static InputStream postStream(URL url, Properties args) throws IOException {
		return postConnection(url, args).getInputStream();
	}
	
	public static URLConnection postConnection(URL url, Properties args) throws IOException {
		return postConnection(url, args, null);
	}
	
	public static URLConnection postConnection(URL url, Properties args, Properties reqHeaders) throws IOException {
		URLConnection conn = ProxyUtil.getConnection(url);
		String data = "";
		// Headers must be added before getOutputStream below. Once that call connects,
		// URLConnection rejects further request properties.
		if (reqHeaders != null) {
			Enumeration keys = reqHeaders.keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				conn.addRequestProperty(key, reqHeaders.getProperty(key));
			}
		}
		Enumeration keys = args.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			// Each pair is prefixed with "&" and the leading one is stripped at the end. For
			// example, a=1 and b=x y give "a=1&b=x+y", with the pair order following the table's
			// iteration.
			data += "&" + URLEncoder.encode(key,"UTF-8") + "=" + URLEncoder.encode(args.getProperty(key), "UTF-8");
		}
		if (data.length() > 0) {
			data = data.substring(1);
		}
		// doOutput must be set before getOutputStream. For an HTTP connection still on the default
		// GET, this turns the request into a POST.
		conn.setDoOutput(true);
		// The writer uses the platform default charset. The URL-encoded data is pure ASCII, so the
		// charset does not change the bytes.
		OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
		out.write(data);
		out.flush();
		out.close();
		return conn;
	}
	
	public static InputStream postStream(URL url, String body) throws IOException {
		URLConnection conn = ProxyUtil.getConnection(url);
		conn.setDoOutput(true);
		// The body is encoded with the platform default charset, so non-ASCII text depends on the
		// runtime's setting.
		PrintWriter pw = new PrintWriter(conn.getOutputStream());
		pw.append(body);
		pw.flush();
		pw.close();
		return conn.getInputStream();
	}
	
	public static InputStream deleteStream(URL url) throws IOException {
		URLConnection conn = ProxyUtil.getConnection(url);
		conn.setDoOutput(true);
		((HttpURLConnection)conn).setRequestMethod("DELETE"); 
		return conn.getInputStream();
	}
	
	public static InputStream putStream(URL url, String body) throws IOException {
		URLConnection conn = ProxyUtil.getConnection(url);
		conn.setDoOutput(true);
		((HttpURLConnection)conn).setRequestMethod("PUT"); 
		PrintWriter pw = new PrintWriter(conn.getOutputStream());
		pw.append(body);
		pw.flush();
		pw.close();
		return conn.getInputStream();
	}
	
	public static String getBackpath(String path) {
		// Builds one ".." per path segment. For example, "a/b/c.html" has 3 segments and gives
		// "../../..", while an empty path gives "".
		int num = new Path(path).segmentCount();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < num; i++) {
			if (i > 0) buf.append('/');
			buf.append("..");
		}
		return buf.toString();
	}
	
	public static URLConnection getConnection(URL url, String username, String password) throws IOException {
	    // This connection is opened directly rather than through ProxyUtil, unlike the other
	    // helpers.
	    URLConnection c = url.openConnection();
	    if (c instanceof HttpURLConnection) {
	    	HttpURLConnection httpConn = (HttpURLConnection)c;
	    	// The credentials are joined as "username:password", turned into bytes with the
	    	// platform default charset, and Base64-encoded for the Basic scheme.
	    	String encoded = new String(Base64.encodeBase64((username + ":" + password).getBytes()));
		    httpConn.setRequestProperty("Authorization", "Basic "+encoded);
		    return httpConn;
	    } else if (c instanceof HttpsURLConnection) {
	    	HttpsURLConnection httpsConn = (HttpsURLConnection)c;
	    	String encoded = new String(Base64.encodeBase64((username + ":" + password).getBytes()));
	    	httpsConn.setRequestProperty("Authorization", "Basic "+encoded);
		    return httpsConn;
	    } else {
	    	// Non-HTTP connections are returned without any credentials attached.
	    	return c;
	    }
	}
	
	public static InputStream getStream(URL url, String username, String password) throws IOException {
		return getConnection(url, username, password).getInputStream();
	}
	
	public static InputStream getStream(URI uri) throws IOException {
		// Any URI starting with "http", https included, is fetched over the network; everything
		// else is read as a local file from the decoded URI path.
		if (uri.toString().startsWith("http")) {
			return getStream(uri.toURL());
		} else {
			return new FileInputStream(uri.getPath());
		}
	}
}
