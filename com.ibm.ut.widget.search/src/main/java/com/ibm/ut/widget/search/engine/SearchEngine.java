package com.ibm.ut.widget.search.engine;

import com.ibm.ut.widget.search.engine.syndication.Feed;
import com.ibm.ut.widget.search.engine.syndication.IURLTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.ui.internal.views.EngineDescriptor;

/**
 *  Represents the data associated with a single search engine. Note that a search
 *  engine is differentiated from the SearchEngineManager's EngineDescriptor as
 *  the SearchEngineManager requires valid config elements.
 */
public class SearchEngine
{
	private String id;
	private String engineTypeId="com.ibm.ut.widget.search.rssEngineType", name, description, url;
	private boolean showDescriptions=true;
	private int version=1;
	private List<String> products=new ArrayList<String>();
	private Properties params=null;
	private EngineDescriptor descriptor;
	private IURLTransformer transformer=null;
	
	public SearchEngine()
	{
		
	}
	
	
	/**
	 * Creates a search engine from the specified descriptor.
	 * 
	 * @param engineDescriptor
	 */
	public SearchEngine(EngineDescriptor engineDescriptor)
	{		
		init(SearchEngineParser.getEngineByName(engineDescriptor.getLabel()));
		
		IConfigurationElement[] configs=Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.help.ui.searchEngine");
		descriptor=engineDescriptor;
		id=engineDescriptor.getId();
		name=engineDescriptor.getLabel();
		engineTypeId=engineDescriptor.getEngineTypeId();
		description=engineDescriptor.getDescription();
		
		for (int c=0;c<configs.length;c++)
		{
			if (configs[c].getAttribute("id").equals(id) && configs[c].getName().equals("engine"))
			{
				name=configs[c].getAttribute("label"); // use original name
				IConfigurationElement[] kids=configs[c].getChildren();
				for (int k=0;k<kids.length;k++)
				{
					if (kids[k].getName().equals("param"))
					{
						setParam(kids[k].getAttribute("name"), kids[k].getAttribute("value"));
					}
				}
				break;
			}
		}
	}
	
	/*
	 * Copies engine properties from the specified engine.
	 */
	private void init(SearchEngine engine)
	{
		if (engine==null)
		{
			return;
		}
		description=engine.description;
		transformer=engine.transformer;
		engineTypeId=engine.engineTypeId;
		id=engine.id;
		name=engine.name;
		params=engine.params;
		products=engine.products;
		showDescriptions=engine.showDescriptions;
		url=engine.url;
		version=engine.version;
	}
	
	/**
	 * Sets the engine id.  All program generated ids must end in 88.
	 * @param id the engine id
	 */
	public void setId(String id)
	{
		this.id=id;
	}
	
	/**
	 * Sets the engine type id to be used.  The type specifies information
	 * used by the search engine during a query.  In almost all cases the type
	 * should be the RSS engine type.
	 * @param id the engine type id to set
	 */
	public void setEngineTypeId(String id)
	{
		this.engineTypeId=id;
	}
	
	/**
	 * Returns the search engine type (EngineTypeDescriptor.getId())
	 * @return engine type id
	 */
	public String getEngineTypeId()
	{
		return engineTypeId;
	}
	
	/**
	 * Sets the name.  If this is invoked, getId() will return a non-null
	 *                id
	 * @param name the display name of the search engine
	 */
	public void setName(String name)
	{
		this.name=name;
		if (id==null)
		{
			id=SearchEngineManager.createId(name);
		}
	}
	
	/**
	 * Returns the name of this search engine
	 * @return the display name of the engine
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Returns the engine description
	 * @return the engine description
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * Sets the engine description
	 * @param description the engine description
	 */
	public void setDescription(String description)
	{
		this.description=description;
	}
	
	/**
	 * Returns the engine version from the feed
	 * @return the engine version
	 */
	public int getVersion()
	{
		return version;
	}
	
	/**
	 * Sets the engine version (should be set automatically from the feed)
	 * @param version the engine version
	 */
	public void setVersion(int version)
	{
		this.version=version;
	}
	
	/**
	 * Returns the feed URL associated with this search engine
	 * @return the url of the feed
	 */
	public String getUrl()
	{
		return url;
	}
	
	/**
	 * Sets the url of the feed to use for querying
	 * @param url the url of the feed
	 */
	public void setUrl(String url)
	{
		this.url=url;
	}
	
	/**
	 * If true, moving the cursor over results will provide more information.
	 * @return true if hovering over results shows additional information
	 */
	public boolean isShowDescriptions()
	{
		return showDescriptions;
	}
	
	/**
	 * Turns hover descriptions on and off.
	 * @param showDescriptions false to disable hover descriptions
	 */
	public void setShowDescriptions(boolean showDescriptions)
	{
		this.showDescriptions=showDescriptions;
	}
	
	/**
	 * Adds a product that this search engine knows about.
	 * @param product add a new product associated with this engine
	 */
	public void addProduct(String product)
	{
		products.add(product);
	}
	
	/**
	 * Convenience method for the IBM coded engines.
	 * @return true if the id starts with com.ibm
	 */
	public boolean isIBM()
	{
		return id.startsWith("com.ibm");
	}
	
	/**
	 * Convenience method for the engines originating from integrated feeds.
	 * @return true if the id ends with 88
	 */
	public boolean isFromFeed()
	{
		return id.endsWith("88");
	}
	
	/**
	 * Convenience method for the user-defined engines (id ends with a timestamp)
	 * @return true if the id ends with a timestamp
	 */
	public boolean isUserEngine()
	{
		try
		{
			Integer.parseInt(id.substring(id.lastIndexOf(".")+1));
			// the 88 that createId ends an engine of the feed with is no timestamp
			return !id.endsWith(".88");
		}
		catch (Exception e)
		{
			return false;
		}	
	}
	
	/**
	 * Returns the parameter with the given name
	 * @param name the name of the parameter
	 * @return the parameter if it exists, null otherwise
	 */
	public String getParam(String name)
	{
		if (params==null)
		{
			return null;
		}
		else
		{
			return params.getProperty(name);
		}
	}
	
	/**
	 * Sets the parameter with the given name.
	 * @param name the parameter name
	 * @param value the parameter value
	 */
	public void setParam(String name, String value)
	{
		if (params==null)
		{
			params=new Properties();
		}
		params.setProperty(name, value);
	}
	
	/**
	 * Returns true if this engine is designed for the given product.
	 * @param product the product to search for
	 * @return true if this engine is intended for the given product
	 */
	public boolean isSuggested(String product)
	{
		if (products.isEmpty())
		{
			return true;
		}
		else
		{
			return products.contains(product);
		}
	}
	
	/**
	 * Sets the transformer to use for query transformations.  A null transformer
	 * is set by default.
	 * @param transformer the transformer to use for query transformations
	 */
	public void setTransformer(IURLTransformer transformer)
	{
		this.transformer=transformer;
	}
	
	/**
	 * Returns the transformer.  If it is non-null, queries will be processed
	 * as follows: transformer.transform(uri, searchWord, maxHits);
	 * @return the transformer or null if not set
	 */
	public IURLTransformer getTransformer()
	{
		return transformer;
	}
	
	/**
	 * Returns the Eclipse EngineDescriptor associated with this engine
	 * @return the EngineDescriptor associated with this engine
	 */
	public EngineDescriptor toDescriptor()
	{
		if (descriptor!=null)
		{
			return descriptor;
		}
		
		EngineDescriptor[] engines=SearchEngineManager.edm.getDescriptors();
		for (int e=0;e<engines.length;e++)
		{
			if (engines[e].getId().equals(getUserId()))
			{
				descriptor=engines[e];
				return descriptor;
			}
		}
		
		descriptor=SearchEngineManager.createEngineDescriptor(getUserId(), getEngineTypeId(), this.getName(), this.getDescription(), true);
		return descriptor;		
	}
	
	/**
	 * Returns a syndication feed associated with this engine.
	 * @return a Feed associated with this engine
	 */
	public Feed toFeed()
	{
		Feed feed=new Feed();
		feed.setName(this.getName());
		feed.setUrl(this.getUrl());
		feed.setEnabled(true);
		feed.setShowDescriptions(this.isShowDescriptions());
		return feed;
	}
	
	/**
	 *  Returns the unique id of this search engine. For program-created engines
	 *  this is com.ibm.ut.widget.search.$titlewithnospaces$.88.timestamp
	 *  @return the engine id which is nearly identical to getId() except that
	 *  it contains a trailing timestamp
	 */
	public String getUserId()
	{
		return id;
	}
	
	/**
	 * Returns the id required by the engine descriptor callback. This is identical
	 * to getUserId() except that program-created engines will not return their
	 * trailing timestamps.
	 * @return for user-generated engines this is com.ibm.ut.widget.search.$titlewithnospaces$.88, 
	 *         for all other engines this is getUserId()
	 */
	public String getId()
	{
		try
		{
			Integer.parseInt(id.substring(id.lastIndexOf(".")+1));
			return id.substring(0, id.lastIndexOf("."));
		}
		catch (Exception e)
		{
			return id;
		}
	}
	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return this.getUserId();
	}		
}
