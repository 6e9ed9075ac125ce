/*
 * Turns a feed into a list of Properties, one per item tag, in document order. Each item start tag
 * appends a new entry, and text met while the parser's parent tag is item is stored in the newest
 * entry under the enclosing tag's name, with pieces joined and trimmed.
 */
package com.ibm.ut.widget.error;

import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FeedParser extends TagAdapter {

	private List	items	= new ArrayList();

	/**
	 * @see com.ibm.ut.help.parser.TagAdapter#startElement(com.ibm.ut.help.parser.TagElement)
	 */
	public void startElement(final TagElement element) {
		if (element.getTag().equalsIgnoreCase("item")) {
			final Properties item = new Properties();
			items.add(item);
		}
	}

	/**
	 * @see com.ibm.ut.help.parser.TagAdapter#characters(com.ibm.ut.help.parser.TagElement,
	 *      java.lang.String)
	 */
	public void characters(final TagElement element, final String chars) {
		if (parser.getParentTag().getTag() != null && parser.getParentTag().getTag().equalsIgnoreCase("item")) {
			final Properties item = (Properties) items.get(items.size()-1);
			item.setProperty(element.getTag(), (item.getProperty(element.getTag(), "") + chars).trim());
		}
	}

	public List getItems() {
		return items;
	}
}
