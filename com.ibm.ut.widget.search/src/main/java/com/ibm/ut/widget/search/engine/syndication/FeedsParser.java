package com.ibm.ut.widget.search.engine.syndication;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a list of Feed objects from an RSS search-engine list, one Feed per item. It can also
 * report the last searchTerms text found anywhere in the document.
 */
public class FeedsParser extends TagAdapter {

	/**
	 * The location of the feed describing all of the search engines
	 */
	public static final String SEARCH_ENGINES_FEED = System.getProperty("help.search.engines") != null ? System.getProperty("help.search.engines") : "http://search.example/infocenter/radhelp/v8/rss/SearchEngines.rss";
	
	private static FeedsParser instance;
	
	private String searchTerms = "";
	private List<Feed> engines = new ArrayList<Feed>();
	private Feed current;
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.TagAdapter#startElement(com.ibm.ut.help.parser.TagElement)
	 */
	public void startElement(TagElement element) {
		if(element.getTag().equalsIgnoreCase("item")) {
			current = new Feed();
			// Defaults to enabled when the item has no enabled tag.
			current.setEnabled(true);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.TagAdapter#characters(com.ibm.ut.help.parser.TagElement, java.lang.String)
	 */
	public void characters(TagElement element, String chars) {
		// The markup characters that Feed.escape wrote as entities ("&amp;" last, so "&amp;lt;" stays "&lt;")
		chars = chars.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		if(current != null) {
			if(element.getTag().equalsIgnoreCase("title")) {
				current.setName(chars);
			} else if(element.getTag().equalsIgnoreCase("link")) {
				current.setUrl(chars);
			} else if(element.getTag().equalsIgnoreCase("type")) {
				current.setType(chars);
			} else if(element.getTag().equalsIgnoreCase("version")) {
				// Text that is not a number throws NumberFormatException and aborts the parse.
				current.setVersion(Integer.parseInt(chars));
			} else if(element.getTag().equalsIgnoreCase("enabled")) {
				// Any text other than "true" (in any case) disables the feed.
				current.setEnabled(chars.equalsIgnoreCase("true"));
			} else if(element.getTag().equalsIgnoreCase("showDescriptions")) {
				current.setShowDescriptions(chars.equalsIgnoreCase("true"));
			}
		}
		
		// Read outside items too. If it appears more than once, the last one wins.
		if(element.getTag().equalsIgnoreCase("searchTerms")) {
			searchTerms = chars;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.TagAdapter#endElement(com.ibm.ut.help.parser.TagElement)
	 */
	public void endElement(TagElement element) {
		if(element.getTag().equalsIgnoreCase("item")) {
			engines.add(current);
			current = null;
		}
	}
	
	/**
	 * @return Returns a list of the syndication feeds known by the plug-in
	 */
	public synchronized static List<Feed> getFeeds() {
		if(instance == null) {
			instance = new FeedsParser();
			try {
				instance.parse(URLUtil.getStream(new URL(SEARCH_ENGINES_FEED)));
			} catch(IOException e) {
				Activator.logError("Could not read search engines feed: " + SEARCH_ENGINES_FEED, e);
				// Clearing the instance makes the next call try the download again. This call gets
				// an empty, uncached list.
				instance = null;
				return new ArrayList<Feed>();
			}
		}
		
		return instance.engines;
	}
	
	/**
	 * @param file The file to extract the search engines list from
	 * @return Returns a list of the syndication feeds known by the plug-in
	 */
	public static List<Feed> getFeeds(File file) {
		FeedsParser parser = new FeedsParser();
		try {
			parser.parse(new FileInputStream(file));
		} catch(IOException e) {
			Activator.logError("Could not read search engines feed: " + file.getAbsolutePath(), e);
			return new ArrayList<Feed>();
		}
		
		return parser.engines;
	}
	
	/**
	 * @param file The file to extract the search terms from
	 * @return The search terms that should be added to help queries for the given RSS file 
	 */
	public static String getSearchTerms(File file) {
		FeedsParser parser = new FeedsParser();
		try {
			parser.parse(new FileInputStream(file));
		} catch(IOException e) {
			Activator.logError("Could not read search engines feed: " + file.getAbsolutePath(), e);
			return "";
		}
		
		return parser.searchTerms;
	}
	
	/**
	 * Returns the first feed with exactly this name, or null. This may trigger the remote
	 * download.
	 */
	public static Feed getFeed(String name) {
	    List<Feed> list = getFeeds();
	    for(int l = 0; l < list.size(); l++) {
            if(list.get(l).getName().equals(name)) {
                return list.get(l);
            }
        }
	    return null;
	}
	
}
