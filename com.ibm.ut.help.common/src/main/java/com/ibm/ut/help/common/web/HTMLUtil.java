package com.ibm.ut.help.common.web;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.security.IAuthenticator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * Utilities used to format HTML strings.
 */
public class HTMLUtil {
	
	private static final String[] decoded = {"&",">","<","\"","'"," "};
	private static final String[] encoded = {"&amp;","&gt;","&lt;","&quot;","&#39;","&nbsp;"};
	
	private static final String[] percentDecoded = {"%","(",")",":","\\"," ",">","=","+","#"};
	private static final String[] percentEncoded = {"%25","%28","%29","%3A","%5C","%20","%3E","%3D","%2B","%23"};

	private static Hashtable<String,IAuthenticator> authenticators = new Hashtable<String,IAuthenticator>();
	
	/**
	 * Returns the decoded version of an encoded string.
	 * @param s encoded string
	 * @return decoded string
	 */
	public static String decode(String s){
		for(int i=0;i<encoded.length;i++){
			s = replaceAll(s,encoded[i],decoded[i]);
		}
		for(int i=0;i<percentEncoded.length;i++){
			s = replaceAll(s,percentEncoded[i],percentDecoded[i]);
		}
		return s;
	}
	
	/**
	 * Returns the encoded version of a decoded string.
	 * @param s decoded string
	 * @return encoded string
	 */
	public static String encode(String s){
		for(int i=0;i<decoded.length;i++){
			s = replaceAll(s,decoded[i],encoded[i]);
		}
		return s;
	}
	
	/**
	 * Returns a string that has had all encoded characters, except &-signs, encoded.
	 * @param s unencoded string. Encoded characters other than &-signs will be double encoded
	 * @return encoded string.
	 */
	public static String encodeURL(String s){
		for(int i=0;i<percentDecoded.length;i++){
			s = replaceAll(s,percentDecoded[i],percentEncoded[i]);
		}
		return s;
	}
	
	/**
	 * Removes a parameter from a URL String. Will also remove value.
	 * @param url URL to remove parameter from
	 * @param param remove this
	 * 
	 * @return fixed URL
	 */
	public static String removeURLParam(String url, String param){
		int i = url.indexOf("&"+param+"=");
		if(i > -1){
			String before = url.substring(0, i);
			String after = url.substring(i);
			after = (after.indexOf("&", 1) > -1) ? after.substring(after.indexOf("&", 1)) : "";
			return before + after;
		}
		i = url.indexOf("?"+param+"=");
		if(i > -1){
			String before = url.substring(0, i);
			String after = url.substring(i);
			after = (after.indexOf("&") > -1) ? "?" + after.substring(after.indexOf("&")) : "";
			return before + after;
		}
		return url;
	}
	
	
	/**
	 * Adds a parameter to the given url without adding another ?-sign if
	 * one is found already.
	 * @param url URL to add to
	 * @param name name of parameter
	 * @param val value of parameter
	 * 
	 * @return fixed URL
	 */
	public static String addURLParam(String url, String name, String val){
		url = removeURLParam(url,name);
		char op = (url.indexOf("?") == -1) ? '?' : '&';
		return url + op + name + "=" + val;
	}
	
	/**
	 * Resolves required /../'s in a URL; a "../" with no segment before it is left as it is
	 */
	public static String resolveURL(String url){
		for(String last = null; url.contains("../") && !url.equals(last); ) {
			last = url;
			url = url.replaceFirst("/[^/]*/\\.\\.","");
		}
		return url;
	}
	
	/**
	 * Converts an html string to a readable html-stripped string.  <br/>
	 * <br>
	 * &lt;br /&gt; tags will be changed to new-lines.  <br/>
	 * &lt;li&gt; tags will be turned to new-lines plus dashes.  <br/>
	 * all other html tags will be removed.  <br/>
	 * 
	 * @param html html text to convert
	 * @return readable text with html tags removed
	 */
	public static String toString(String html){
		
		html = replaceAll(html,"<br />","\n");

		Pattern p = Pattern.compile("<li.*?>");
		Matcher m = p.matcher(html);
		while(m.find()){
			String group = m.group();
			html = html.replaceFirst(group,"\n - ");
		}
		
		html = stripHTML(html);
		
		return html;
	}
	
	/**
	 * Removes all HTML tags from a string.
	 * @param s html string to convert to text
	 * @return plain text String
	 */
	public static String stripHTML(String s) {
		return s.replaceAll("<[^>]*>", "");
	}
	
	/**
	 * Gets the Base URL of this Infocenter without a slash at the end.
	 * @param req HTTPServletRequest (of Info Service Servlet)
	 * @return Base URL of an installed Infocenter
	 */
	public static String getICBaseURL(HttpServletRequest req){
		String url = req.getRequestURL().toString();
		return url.substring(0,req.getRequestURL().indexOf(req.getServletPath()));
	}
	
	/**
	 * Given a string, find and replace all instances of the find variable with the replace variable.
	 * @param str find string in here
	 * @param find find this
	 * @param replace replace with this
	 * 
	 * @return the altered string
	 */
	public static String replaceAll(String str, String find, String replace){
		
		if(find.equals("(") || find.equals(")")) return str;
		if(find.equals("\\")) find = "\\\\";
		if(find.equals("+")) find = "\\+";
		
			
		String[] split = ("START" + str + "END").split(find);
		StringBuffer buffer = new StringBuffer();
		
		for(int s=0;s<split.length;s++){
			buffer.append(split[s]);
			buffer.append(replace);
		}
		
		return buffer.substring(5,buffer.length()-("END" + replace).length());
		
	}
	
	public static String getMethod(HttpServletRequest req){
		String method = req.getParameter("method");
		if (method != null)
			return method;
		return req.getMethod();
	}
	
	/*
	 * Determines the requested format from the accept parameter, the URL extension
	 * or the Accept header.
	 */
	public static String getAcceptType(HttpServletRequest req){
		
		if(req.getParameter("accept") != null) return req.getParameter("accept");
				
		String uri = req.getRequestURL().toString();
		if(uri.endsWith(".json")) return "json";
		if(uri.endsWith(".html")) return "html";
		if(uri.endsWith(".xml")) return "xml";
		if(uri.endsWith(".txt")) return "text";
			
		return req.getHeader("Accept");
	}

	/**
	 * Checks whether the host is the same host that the content resides on
	 * @param host host to check (can be the name, the domain address, IP)
	 * @return true if this is the local host
	 */
	public static boolean isLocalHost(String host){
		try{
			InetAddress callerAddress = InetAddress.getByName(host);
			InetAddress localAddress = InetAddress.getLocalHost();
	
			String hostName = callerAddress.getHostName().toLowerCase();
 			if (hostName.equals(localAddress.getHostAddress()))
 				return true;
 			if (hostName.equals(localAddress.getHostName().toLowerCase()))
 				return true;
			if (hostName.equals("127.0.0.1"))
				return true;
			if (hostName.equals("localhost"))
				return true;
			if (hostName.equals("localhost.localdomain"))
				return true;
			if (hostName.equals("::1"))
				return true;
			if (hostName.equals("0:0:0:0:0:0:0:1"))
				return true;
			return false;
		}catch (UnknownHostException e) {
			Activator.logError("Could not get Local Host info.", e);
			return false;
		}

	}
}
