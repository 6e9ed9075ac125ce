/*
 * Collects feed entries: each item element becomes a Properties map from its child tags to their
 * text, and finished maps are kept in document order for getItems.
 */
package com.ibm.ut.tips.viewlet.web;

import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FeedParser extends TagAdapter
{

    /**
     * Non-null only between an item's start and end tags, so text outside any item is dropped.
     */
    private Properties current;
    private List<Properties> items = new ArrayList<Properties>();
    
    public void startElement( TagElement element )
    {
        if ( element.getTag().equalsIgnoreCase("item") )
            current = new Properties();
    }
    
    /**
     * Two children with the same tag in one item are merged too, so text "a" then "b" is stored as
     * "ab".
     */
    public void characters( TagElement element, String chars )
    {
        // Each child tag becomes a key; text that arrives in pieces (split at a '>') is joined.
        if ( current != null )
            current.setProperty(element.getTag(), current.getProperty(element.getTag(), "") + chars);
    }
    
    public void endElement( TagElement element )
    {
        if ( element.getTag().equalsIgnoreCase("item") )
        {
            items.add(current);
            current = null;
        }
    }
    
    public List<Properties> getItems(){ return items; }
    
}
