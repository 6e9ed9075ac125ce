package com.ibm.ut.help.parser.util;

public class HTML {
	private static final String[] decoded = {"&",">","<","\"","\'"};
	private static final String[] encoded = {"&amp;","&gt;","&lt;","&quot;","&#39;"};
	
	private static final String[] percentDecoded = {"(",")",":"," ","@"};
	private static final String[] percentEncoded = {"%28","%29","%3A","%20","%40"};
	
	public static String decode(String str) {
		for (int i=0;i<encoded.length;i++) {
			// Because "&amp;" is decoded first, "&amp;lt;" ends up as "<".
			str = replaceAll(str,encoded[i],decoded[i]);
		}
		// The percent forms are decoded here but never encoded.
		for (int i=0;i<percentEncoded.length;i++) {
			str = replaceAll(str,percentEncoded[i],percentDecoded[i]);
		}
		return str;
	}
	
	public static String encode(String str) {
		for (int i=0;i<decoded.length;i++) {
			// '&' is encoded first so the '&' of later entities is not encoded again.
			str = replaceAll(str,decoded[i],encoded[i]);
		}
		return str;
	}
	
	// Replaces every match of the regex find; the START/END markers keep leading and trailing matches from being dropped by split
	public static String replaceAll(String orig, String find, String replace) {
		String adjust = "START" + orig + "END";
		String[] split = adjust.split(find);
		StringBuffer buf = new StringBuffer();
		for (int i=0;i<split.length;i++) {
			buf.append(split[i]);
			buf.append(replace);
		}
		return buf.substring(5,buf.length() - ("END" + replace).length());
	}
}
