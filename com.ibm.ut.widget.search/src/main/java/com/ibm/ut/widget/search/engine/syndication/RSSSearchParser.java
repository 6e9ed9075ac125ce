/*
 * Turns an RSS search response into SearchResult objects from the inherited tag callbacks. An item
 * opening starts a result, and the text of its title, description, link and pubdate children fills
 * it. The item closing appends it to the results list that getResults returns. Tag names are
 * compared case-insensitively.
 */
package com.ibm.ut.widget.search.engine.syndication;

import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.widget.search.engine.ISyndicatedSearchParser;
import com.ibm.ut.widget.search.engine.SearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RSSSearchParser extends TagAdapter implements ISyndicatedSearchParser {

	private List<SearchResult> results = new ArrayList<SearchResult>();
	private SearchResult current;
	/**
	 * When false, description text is ignored and results get no description from the feed.
	 */
	private boolean showDescriptions;
	
	/**
	 * Retrieves a list of SearchResult objects from the given stream
	 * @param in The stream to read the results from
	 * @return A list of SearchResult objects
	 * @throws IOException 
	 */
	public List<SearchResult> getResults(InputStream in) throws IOException {
		parse(in);
		return results;
	}
	
	public RSSSearchParser(boolean showDescriptions) {
		this.showDescriptions = showDescriptions;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.TagAdapter#startElement(com.ibm.ut.help.parser.TagElement)
	 */
	public void startElement(TagElement element) {
		if(element.getTag().equalsIgnoreCase("item")) {
			current = new SearchResult();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.TagAdapter#characters(com.ibm.ut.help.parser.TagElement, java.lang.String)
	 */
	public void characters(TagElement element, String chars) {
		// Channel-level title and link text arrives while current is null and is dropped; within
		// an item, a repeated title overwrites the earlier label.
		if(current != null) {
			if(element.getTag().equalsIgnoreCase("title")) {
				current.setLabel(chars);
			} else if(element.getTag().equalsIgnoreCase("description") && showDescriptions) {
				current.setDesc(chars);
			} else if(element.getTag().equalsIgnoreCase("link")) {
				current.setHref(chars);
			} else if(element.getTag().equalsIgnoreCase("pubdate")) {
				current.setDate(chars);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.TagAdapter#endElement(com.ibm.ut.help.parser.TagElement)
	 */
	public void endElement(TagElement element) {
		if(element.getTag().equalsIgnoreCase("item")) {
			// Clearing current ends the item, so text after it goes nowhere until the next item
			// opens.
			results.add(current);
			current = null;
		}
	}
}
