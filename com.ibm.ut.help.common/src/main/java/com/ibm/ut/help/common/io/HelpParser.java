/*
 * Pulls page metadata out of an HTML help topic in one streaming pass. parse passes the stream to
 * TagParser, with this object as the callback handler. startElement collects meta name/content
 * pairs and starts summary capture at a div whose class contains "body". characters gathers the
 * title and summary text, and comment reads the generated date. The getters report what parsing
 * collected.
 */
package com.ibm.ut.help.common.io;

import com.ibm.ut.help.parser.ITagHandler;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Parses the HTML files finding the <title> tag, the meta properties,
 * a short summary of the body and the generated date comment
 */
public class HelpParser implements ITagHandler {
	
	public static final int SUMMARY_LENGTH = 175;
	
	private TagParser parser;
	
	private Properties metaprops;
	
	private String title = "";
	private String summary = "";
	private Date date = null;
	private boolean inSummary = false;
	
	public void parse(InputStream in) throws IOException {
		metaprops = new Properties();
		parser = new TagParser();
		parser.parse(in, this);
	}

	public void startElement(TagElement element) {
		if(element.getTag().equals("meta")){
			String mName = element.getProps().getProperty("name");
			String mContent = element.getProps().getProperty("content");
			if(mName==null || mContent==null) return;
			metaprops.setProperty(mName, mContent);
		}else if(element.getTag().equals("div")){
			if(element.getProperty("class").contains("body")){
				inSummary = true;
			}
		}
	}

	public void endElement(TagElement element) {
	}

	public void comment(String chunk) {
		if(chunk.contains("Generated date: ")){
			// The date text runs from just after the marker to the last "-->". If the pattern
			// cannot parse it, date stays unchanged.
			String dateText = chunk.substring(chunk.indexOf("Generated date: ")+"Generated date: ".length()
					, chunk.lastIndexOf("-->"));
			try {
				SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
				date = format.parse(dateText);
			} catch (ParseException e) {
			}
		}
	}

	public void characters(TagElement element, String chars) {
		if(element.getTag().equals("title")){
			title = chars;
		}else if(inSummary){
			
			if(summary.length()<SUMMARY_LENGTH){
			
				// Only the room left under SUMMARY_LENGTH is appended. With 170 characters
				// collected and a 10-character chunk, only the first 5 are taken.
				if(chars.length() <= SUMMARY_LENGTH-summary.length()){
					summary+=chars;
				}else{
					summary+=chars.substring(0, SUMMARY_LENGTH-summary.length());
				}
				// Once the limit is reached, forceStop ends parsing early and the summary is cut
				// back to its first sentence.
				if(summary.length() >= SUMMARY_LENGTH){
					inSummary = false;
					parser.forceStop();
					summary = truncate(summary);
				}
				
			}
		}
	}
	
	private String truncate(String text){
		// Cuts after the first period followed by a space, then by CR, then by LF, each time on
		// the already shortened text. For example, "Intro text. More" becomes "Intro text.". Any
		// line breaks left are then stripped.
		if(text.contains(". ")){
			text = text.substring(0, text.indexOf(". ")+1);
		}
		
		if(text.contains(".\r")){
			text = text.substring(0, text.indexOf(".\r")+1);
		}
		
		if(text.contains(".\n")){
			text = text.substring(0, text.indexOf(".\n")+1);
		}
		
		text = text.replaceAll("\r", "");
		text = text.replaceAll("\n", "");
		
		return text;
	}

	
	public String getMetaProperty(String name){
		return metaprops.getProperty(name);
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getSummary(){
		return summary;
	}
	
	public Date getDate(){
		return date;
	}

}
