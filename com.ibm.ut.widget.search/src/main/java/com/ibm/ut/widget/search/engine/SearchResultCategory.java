package com.ibm.ut.widget.search.engine;

import org.eclipse.help.IHelpResource;

/**
 * The category a search result is shown under: a label and the location it links to.
 */
public class SearchResultCategory implements IHelpResource
{
	private String label;
	private String href;
	
	/**
	 * Creates a category.
	 * @param label the category label
	 * @param href the location of the category
	 */
	public SearchResultCategory(String label, String href)
	{
		this.label=label;
		this.href=href;
	}
	
	/**
	 * @see org.eclipse.help.IHelpResource#getHref()
	 */
	public String getHref()
	{
		return href;
	}
	
	/**
	 * @see org.eclipse.help.IHelpResource#getLabel()
	 */
	public String getLabel()
	{
		return label;
	}
}
