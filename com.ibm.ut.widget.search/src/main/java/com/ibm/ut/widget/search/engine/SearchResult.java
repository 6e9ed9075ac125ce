package com.ibm.ut.widget.search.engine;

import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.web.HTMLUtil;

import org.eclipse.help.IHelpResource;
import org.eclipse.help.search.ISearchEngineResult;

/**
 *  Describes a single search result. Uses HTMLUtil decoding and strips HTML
 *  from the result.
 */
public class SearchResult implements ISearchEngineResult
{
	private String label;
	private String desc="";
	private SearchResultCategory category;
	private String href;
	private String date="";
	private float score;
	
	public SearchResult()
	{		
	}
	
	/**
	 * Creates a result with the specified arguments. HTML remaining
	 * after decoding is removed from the description.
	 * 
	 * @param label the label
	 * @param description the description
	 * @param category the category
	 * @param href the location of the article
	 * @param score the rank
	 */
	public SearchResult(String label, String description, SearchResultCategory category, String href, float score)
	{
		this.label=label;
		this.desc=description;
		this.category=category;
		this.href=href;
		this.score=score;
	}
	
	/**
	 * Sets the result label
	 * @param label the result label
	 */
	public void setLabel(String label)
	{
		this.label=label;
	}
	
	/**
	 * Returns the result label appended with the date
	 * @return the result label
	 */
	public String getLabel()
	{
		return date.equals("") ? label : label+" ("+date+")";
	}
	
	/**
	 * Sets the result date. The date and label has the format $label ($date)
	 * @param date the date to set
	 */
	public void setDate(String date)
	{
		this.date=date;
	}
	
	/**
	 * Returns the result date
	 * @return the result date or blank if not available
	 */
	public String getDate()
	{
		return date;
	}
	
	/**
	 * Sets the description of the search result
	 * @param desc the engine description
	 */
	public void setDesc(String desc)
	{
		this.desc=desc;
	}
	
	/**
	 * Sets the SearchResultCategory
	 * @param category the search result category
	 */
	public void setCategory(SearchResultCategory category)
	{
		this.category=category;
	}
	
	/**
	 * Sets the href of the search result
	 * @param href the article link
	 */
	public void setHref(String href)
	{
		this.href=href;
	}
	
	/**
	 * Sets the score of the search result.
	 * @param score used to rank the result, highest scores appear first
	 */
	public void setScore(float score)
	{
		this.score=score;
	}
	
	/**
	 * @see org.eclipse.help.search.ISearchEngineResult#getDescription()
	 */
	public String getDescription()
	{
		return HTMLUtil.stripHTML(HTMLUtil.decode(desc));		
	}
	
	/**
	 * @see org.eclipse.help.search.ISearchEngineResult#getCategory()
	 */
	public IHelpResource getCategory()
	{
		return category;
	}
	
	/**
	 * @see org.eclipse.help.search.ISearchEngineResult#getHref()
	 */
	public String getHref()
	{
		String p=Preferences.get("com.ibm.ut.widget.search", "newResultsWindow");
		if (p.equals("true"))
		{
			return "nw:"+href;
		}
		else
		{
			return href;
		}
	}
	
	/**
	 * @see org.eclipse.help.search.ISearchEngineResult#getScore()
	 */
	public float getScore()
	{
		return score;
	}
		
	/**
	 * @see org.eclipse.help.search.ISearchEngineResult#getForceExternalWindow()
	 */
	public boolean getForceExternalWindow()
	{
		return false;
	}
	
	/**
	 * @see org.eclipse.help.search.ISearchEngineResult#toAbsoluteHref(java.lang.String, boolean)
	 */
	public String toAbsoluteHref(String href, boolean frames)
	{
		return href;
	}
}
