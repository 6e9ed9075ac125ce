package com.ibm.ut.widget.search.engine.syndication;

import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.widget.search.engine.SearchEngine;
import com.ibm.ut.widget.search.engine.SearchEngineManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;

/**
 * Methods to read/write to Syndication preference file
 */
public class SyndicationPreferences
    extends Preferences
{
	/**
	 * Feed data lives under the platform configuration area, one XML file per engine id. Ids of
	 * the form scopeSet/engineId put the file in a subdirectory named after the scope set.
	 */
	private static final File SEARCH_FEEDS_DIR =	new File(Platform.getConfigurationLocation().getURL()
			.getFile(), "com.ibm.ut.widget.search/searchEngineFeeds");
	
	public SyndicationPreferences()
	{
		super("com.ibm.ut.widget.search");
	}
	

    /**
     * Reads the feeds associated with an engine id.
     * @param engineId id of engine to get feed data for
     * @return list of feeds (each an rss item)
     */
    public static List<Feed> getFeeds(String engineId)
    {
    	// When no file exists there are no feeds. A new mutable list is returned, so addFeed can
    	// append to it.
    	File feedsFile = new File(SEARCH_FEEDS_DIR, engineId + ".xml");
    	if (!feedsFile.exists())
    	{
    		return new ArrayList<Feed>();
    	}
    	
    	return FeedsParser.getFeeds(feedsFile);
    }

    /**
     * Modifies all the feed data for a given id
     * @param feeds replacement list of feeds (ordered)
     * @param engineId to replace all feed data for
     */
    public static void setFeeds(List<Feed> feeds, String engineId)
    {
    	// Feeds and search terms share one file, so the current terms are read first and written
    	// back with the new feeds.
    	writeFile(engineId, getSearchTerms(engineId), feeds);
    }
    
    /**
     * Rewrites the whole file in this order: channel header, search terms, then each feed's XML in
     * list order. An IOException is only printed, so the caller is never told that the write
     * failed.
     */
    public static void writeFile(String engineId, String searchTerms, List<Feed> feeds)
    {
    	try
    	{
	    	File feedsFile = new File(SEARCH_FEEDS_DIR, engineId + ".xml");
	    	feedsFile.delete();
	    	// Needed because a scope-set id puts the file in a directory that may not exist yet.
	    	feedsFile.getParentFile().mkdirs();
	    	feedsFile.createNewFile();
	    	PrintWriter pw = new PrintWriter(new FileWriter(feedsFile));
	    	
	    	pw.println("<?xml version=\"1.0\"?>");
	    	
	    	pw.println("<rss version=\"2.0\">");
	    	pw.println("  <channel>");
	    	pw.println("    <title>Search Engines</title>");
	    	pw.println("    <link></link>");
	    	pw.println("    <description></description>");
	    	pw.println("    <searchTerms>" + Feed.escape(searchTerms) + "</searchTerms>"); 
	    	
	    	for (int f = 0; f < feeds.size(); f++)
	    	{
	    		pw.print(feeds.get(f).toXML());
	    	}
	    	pw.println("  </channel>");
	    	pw.println("</rss>");
	    	pw.close();
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
    }

    /**
     * Adds a feed for an engine id
     * @param feed to add (last in order)
     * @param engineId to add feed to
     */
    public static void addFeed(Feed feed, String engineId)
    {
    	// Read, append, write back, so the new feed always ends up last.
    	List<Feed> feeds = getFeeds(engineId);
    	feeds.add(feed);
    	setFeeds(feeds, engineId);
    }

    /**
     * Removes all feed data associated with an engine id
     * @param engineId to completely remove feed data for
     */
    public static void clearFeeds(String engineId)
    {
    	File feedsFile = new File(SEARCH_FEEDS_DIR, engineId + ".xml");
    	feedsFile.delete();
    }

    /**
     * Gets the search terms associated with an engine id
     * @param engineId to search a specific engine
     * @return the search terms string for this search engine
     */
    public static String getSearchTerms(String engineId)
    {
    	File feedsFile = new File(SEARCH_FEEDS_DIR, engineId + ".xml");
    	// With no file, the default terms are returned and also written to disk. The result is a
    	// file that holds the terms and no feeds.
    	if (!feedsFile.exists())
    	{
    		String searchTerms = getDefaultSearchTerms(engineId);
    		setSearchTerms(engineId, searchTerms);
    		return searchTerms;
    	}
    	return FeedsParser.getSearchTerms(feedsFile);
    }

    /**
     * Sets the search terms associated with an engine id
     * @param engineId to search a specific engine
     * @param terms query to restrict search for this engine
     */
    public static void setSearchTerms(String engineId, String terms)
    {
    	writeFile(engineId, terms, getFeeds(engineId));
    }

    /**
     * Gets the default search terms associated with an engine id
     * @param engineId to search a specific engine
     * @return initial search terms string for this search engine
     */
    public static String getDefaultSearchTerms(String engineId)
    {
    	// The engine is matched by exact id, without the scope set of a scopeSet/engineId id.
    	// addedSearchTerms wins over appendProduct. With appendProduct true, one installed product
    	// gives that product's name; none or several give the fixed string. No match, or neither
    	// parameter, gives "".
    	List<SearchEngine> engines = SearchEngineManager.getEngines();
    	for (int e = 0; e < engines.size(); e++)
    	{
    		if (engines.get(e).getId().equals(engineId.substring(engineId.lastIndexOf('/') + 1)))
    		{
    			if (engines.get(e).getParam("addedSearchTerms") != null)
    			{
        			return engines.get(e).getParam("addedSearchTerms");
    			}
    			if ((engines.get(e).getParam("appendProduct") != null) && (engines.get(e).getParam("appendProduct").equalsIgnoreCase("true")))
    			{
    				List<String> products = SyndicatedScopeFactory.getInstalledProducts();
    				if (products.size() == 1)
    				{
    					return products.get(0);
    				} else {
    					return "IBM Rational";
    				}
    			}
    		}
    	}
		return "";
    }

}
