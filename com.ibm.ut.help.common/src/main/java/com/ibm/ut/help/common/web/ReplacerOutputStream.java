/*
 * Collects every written byte in memory and only transforms and forwards them when flush is
 * called. At flush the bytes are decoded as UTF-8 and each registered regex is applied in turn,
 * either with a plain replacement string or with an IContentReplacer that computes the text for
 * each match. The result is encoded and written to the wrapped stream. Replacements live in a
 * Properties table keyed by regex, so registering a regex again overwrites the earlier entry, and
 * the order they run in is not tied to registration order. close flushes before closing the
 * wrapped stream.
 */
package com.ibm.ut.help.common.web;

import com.ibm.ut.help.common.IContentReplacer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplacerOutputStream extends OutputStream {
	
	private OutputStream out;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private Properties replacements = new Properties();
	private String charset = "UTF-8";
	
	public ReplacerOutputStream () {
		this(new ByteArrayOutputStream());
	}
	
	public ReplacerOutputStream(OutputStream out) {
		this.out = out;
	}
	
	//---------------------------------------------------------------------------------
    //--- OutputStream methods
    //---------------------------------------------------------------------------------

	@Override
	public void close() throws IOException {
		flush();
		out.close();
	}

	@Override
	public void flush() throws IOException {
		
		// read-in the byte buffer
		InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(buffer.toByteArray()), charset);
		StringBuffer sbuf = new StringBuffer();
		char cbuf[] = new char[8192];
		int read;
		while ((read = reader.read(cbuf)) > -1) {
			sbuf.append(cbuf, 0, read);
		}
		reader.close();
		// Resetting the buffer keeps the next flush from replacing and writing these bytes a
		// second time. It also means a match split across two flushes is never seen whole.
		buffer = new ByteArrayOutputStream();
		
		// perform the replacements
		String text = sbuf.toString();
		Enumeration keys = replacements.keys();
		while (keys.hasMoreElements()) {
			String regex = (String)keys.nextElement();
			Object replacement = replacements.get(regex);
			if (replacement instanceof String) {
				// String.replaceAll reads $ and \ in the replacement as group references and
				// escapes, so literal dollar signs must be escaped by the caller.
				text = text.replaceAll(regex, (String)replacement);
			} else {
				text = replaceAll(text, regex, (IContentReplacer)replacement);
			}
		}
		
		// write it back out
		out.write(text.getBytes(charset));
		out.flush();
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Nothing reaches the wrapped stream here. Output appears only when flush runs.
		buffer.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		buffer.write(b);
	}
	
	public void replaceAll(String regex, String replacement) {
		replacements.setProperty(regex, replacement);
	}
	
	public void replaceAll(String regex, IContentReplacer replacer) {
		replacements.put(regex, replacer);
	}
	
	private String replaceAll(String text, String regex, IContentReplacer replacement) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(text);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String group = m.group();
			// quoteReplacement makes the callback's text literal, so $ and \ in it pass through
			// unchanged. String.valueOf turns a null result into the text "null".
			m.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(replacement.replace(group))));
		}
		m.appendTail(result);
		return result.toString();
	}
	
}
