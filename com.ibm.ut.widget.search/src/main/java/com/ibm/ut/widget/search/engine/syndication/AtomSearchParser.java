/*
 * Turns an Atom search response into SearchResult objects using the tag callbacks of the inherited
 * TagAdapter parsing. Opening an entry element starts a new result, and the text and link
 * callbacks inside it fill the label, href, description and date. Closing the entry appends the
 * result to the results list. That list belongs to the instance, so getResults returns everything
 * this parser has collected so far.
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

public class AtomSearchParser extends TagAdapter implements ISyndicatedSearchParser {

	private List<SearchResult> results = new ArrayList<SearchResult>();
	private SearchResult current;
	/**
	 * Set once the first title inside the current entry has been read, so a later title in the
	 * same entry does not replace the label.
	 */
	private boolean titled;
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
	
	public AtomSearchParser(boolean showDescriptions) {
		this.showDescriptions = showDescriptions;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.TagAdapter#startElement(com.ibm.ut.help.parser.TagElement)
	 */
	public void startElement(TagElement element) {
		if(element.getTag().equalsIgnoreCase("entry")) {
			current = new SearchResult();
			titled = false;
		}
		// Only link elements whose parent is an entry are taken, so feed-level links outside
		// entries never set an href.
		if(isEntry()) {
			if(element.getTag().equalsIgnoreCase("link")) {
				if(element.getProperty("rel").equalsIgnoreCase("alternate")) {
					current.setHref(element.getProperty("href"));
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.TagAdapter#characters(com.ibm.ut.help.parser.TagElement, java.lang.String)
	 */
	public void characters(TagElement element, String chars) {
		// Text outside an entry, such as the feed's own title, arrives while current is null and
		// is dropped.
		if(current != null) {
			if(element.getTag().equalsIgnoreCase("title") && !titled) {
				titled = true;
				current.setLabel(chars);
			} else if(element.getTag().equalsIgnoreCase("summary") && showDescriptions) {
				current.setDesc(chars);
			} else if(element.getTag().equalsIgnoreCase("published")) {
				current.setDate(chars);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.TagAdapter#endElement(com.ibm.ut.help.parser.TagElement)
	 */
	public void endElement(TagElement element) {
		if(element.getTag().equalsIgnoreCase("entry")) {
			results.add(current);
			current = null;
		}
	}
	
	private boolean isEntry() {
		if(parser.getParentTag() != null) {
			if(parser.getParentTag().getTag() != null) {
				if(parser.getParentTag().getTag().equalsIgnoreCase("entry")) {
					return true;
				}
			}
		}
		return false;
	}
}
