package com.ibm.ut.widget.search.engine;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.web.LocaleUtil;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.widget.search.engine.syndication.IURLTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Parses global search engines from an RSS feed.
 * 
 */
public class SearchEngineParser extends TagAdapter
{
	public static final String
	  SEARCH_ENGINES_FEED=System.getProperty("help.search.engines")!=null ? System.getProperty("help.search.engines") :
		  "http://downloads.example/documentation/infrastructure/SearchEngines.rss";
		 
	private static Properties localizedFeeds=new Properties();	
	private static SearchEngineParser instance;	
	private String[] archivedIds;
	private List<SearchEngine> engines=new ArrayList<SearchEngine>();
	private SearchEngine current;
	private static boolean loggedFailure=false;
	
	/**
	 * @see com.ibm.ut.help.parser.TagAdapter#startElement(com.ibm.ut.help.parser.TagElement)
	 */
	public void startElement(TagElement element)
	{
		if (element.getTag().equalsIgnoreCase("item"))
		{
			current=new SearchEngine();
		}
		if (current!=null && element.getTag().equalsIgnoreCase("param"))
		{
			current.setParam(element.getProperty("name"), element.getProperty("value"));
		}
	}
	
	/**
	 * @see com.ibm.ut.help.parser.TagAdapter#characters(com.ibm.ut.help.parser.TagElement, java.lang.String)
	 */
	public void characters(TagElement element, String chars)
	{
		if (current!=null)
		{
			if (element.getTag().equalsIgnoreCase("title"))
			{
				current.setName(chars);
			}
			else if (element.getTag().equalsIgnoreCase("link"))
			{
				current.setUrl(chars);
			}
			else if (element.getTag().equalsIgnoreCase("description"))
			{
				current.setDescription(chars);
			}
			else if (element.getTag().equalsIgnoreCase("engineTypeId"))
			{
				current.setEngineTypeId(chars);
			}
			else if (element.getTag().equalsIgnoreCase("version"))
			{
				current.setVersion(Integer.parseInt(chars));
			}
			else if (element.getTag().equalsIgnoreCase("products"))
			{
				String[] products=chars.split(",");
				for (int p=0;p<products.length;p++)
				{
					current.addProduct(products[p].trim());
				}
			}
			else if (element.getTag().equalsIgnoreCase("showDescriptions"))
			{
				current.setShowDescriptions(chars.equalsIgnoreCase("true"));
			}
			else if (element.getTag().equalsIgnoreCase("transformer"))
			{
				try
				{
					Class<? extends IURLTransformer> transformerClass=Class.forName(chars, false, SearchEngineParser.class.getClassLoader()).asSubclass(IURLTransformer.class);
					current.setTransformer(transformerClass.newInstance());
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
		else if (element.getTag()!=null && element.getTag().equals("archivedIds"))
		{
			archivedIds=chars.split(",");
		}
	}
	
	/**
	 * @see com.ibm.ut.help.parser.TagAdapter#endElement(com.ibm.ut.help.parser.TagElement)
	 */
	public void endElement(TagElement element)
	{
		if (element.getTag().equalsIgnoreCase("item"))
		{
			engines.add(current);
			current=null;
		}
	}
	
	/*
	 * Returns a list of feeds using the platform locale with search engines. 
	 */
	public static synchronized List<SearchEngine> getEngines()
	{
		return getEngines(LocaleUtil.getPlatformLocale());
	}
	

    /**
     * Returns a list of existing search engines. This method verifies that you're
     * connected to the Internet and that you can read the feed. If the
     * feed is invalid or inaccessible, an empty list is returned.
     * @param locale the Locale to use
     * @return a list of SearchEngines from a feed specific to the given locale, or global if not available
     */
    public static synchronized List<SearchEngine> getEngines(Locale locale)
    {
    	if (instance==null)
    	{
    		String url=getEnginesFeed(locale);
    		instance=new SearchEngineParser();
    		try
    		{
        		instance.parse(URLUtil.getStream(new URL(url)));
    		}
    		catch (IOException e)
    		{
    			if (!loggedFailure)
    			{
    				Activator.logError("Could not read search engines feed: "+url, e);
    				loggedFailure=true;
    			}
        		instance=null;
    			return new ArrayList<SearchEngine>();
    		}
    	}
    	return instance.engines;
    }
    
    /**
     * Returns ids of search engines that have been archived on the server.
     * @return the server side list of IDs which have been archived
     */
    public static synchronized String[] getArchivedIds()
    {
    	if (instance==null)
    	{
    		instance=new SearchEngineParser();
    		try
    		{
        		instance.parse(URLUtil.getStream(new URL(SearchEngineParser.SEARCH_ENGINES_FEED)));
    		}
    		catch (IOException e)
    		{
    			Activator.logError("Could not read search engines feed: "+SearchEngineParser.SEARCH_ENGINES_FEED, e);
        		instance=null;
    			return new String[0];
    		}
    	}
    	return instance.archivedIds;
    }
    
    /**
     * Returns the list of search engines using the File specified
     * @param file the file to read from
     * @return the list of feeds in File given
     */
    public static List<SearchEngine> getEngines(File file)
    {
    	SearchEngineParser parser=new SearchEngineParser();
    	try
		{
    		parser.parse(new FileInputStream(file));
		}
		catch (IOException e)
		{
			Activator.logError("Could not read search engines feed: "+file.getAbsolutePath(), e);
			return new ArrayList<SearchEngine>();
		}
		return parser.engines;
    }
    
    /**
     * Returns the engine with the given userId.
     * @param id an id returned by SearchEngine.getUserId()
     * @return the search engine, or null if not found
     */
    public static SearchEngine getEngine(String id)
    {
    	List<SearchEngine> list=getEngines();
    	for (int l=0;l<list.size();l++)
    	{
    		if (list.get(l).getUserId().equals(id))
    		{
    			return list.get(l);
    		}
    	}
    	return null;
    }
    
    /**
     * Returns the engine with the given name
     * @param name the search engine display name
     * @return the search engine, or null if not found
     */
    public static SearchEngine getEngineByName(String name)
    {
    	List<SearchEngine> list=getEngines();
    	for (int l=0;l<list.size();l++)
    	{
    		if (list.get(l).getName().equals(name))
    		{
    			return list.get(l);
    		}
    	}
    	return null;
    }
    
    /**
     * Checks if a connection to the Internet can be made.
     * @return true if this machine is connected to the Internet
     */
    public static boolean isOnline()
    {
    	try
		{
			InputStream temp=new URL(SearchEngineParser.SEARCH_ENGINES_FEED).openStream();
			if (temp==null)
			{
				return false;
			}
			else
			{
				temp.close();
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
    }
    
    /**
     * Returns the feed url for the given locale.
     * @param locale the locale to use
     * @return the feed which corresponds to the given locale
     */
    public static String getEnginesFeed(Locale locale)
    {
		String url=localizedFeeds.getProperty(locale.toString());
		if (url!=null)
		{
			return url;
		}

		if (locale.toString().contains("en"))
		{
			url=SEARCH_ENGINES_FEED;
		}
		else
		{	    		
    		url=SEARCH_ENGINES_FEED.substring(0, SEARCH_ENGINES_FEED.lastIndexOf("."));
    		url+="_"+locale.toString()+SEARCH_ENGINES_FEED.substring(SEARCH_ENGINES_FEED.lastIndexOf("."));
    		try
    		{
        		URLUtil.getStream(new URL(url));
    		}
    		catch (Exception e)
    		{
    			Activator.logWarning("No search engine feed found for "+locale, e);
    			url=SEARCH_ENGINES_FEED;
    		}    		
		}			
		
		localizedFeeds.setProperty(locale.toString(), url);
    	return url;    	
    }
}
