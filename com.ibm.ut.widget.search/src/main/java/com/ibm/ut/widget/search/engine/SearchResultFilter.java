package com.ibm.ut.widget.search.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters results according to the rules below.
 *
 */
public class SearchResultFilter
{
	/**
	 * Removes any result that does not contain the query words in its description or label.
	 * 
	 * @param list the results to filter
	 * @param query the space-separated query words
	 * 
	 * @return the filtered list
	 */
	public static List<SearchResult> filter(List<SearchResult> list, String query)
	{
		List<SearchResult> filtered=new ArrayList<SearchResult>();
    	String[] queries=query.split(" ");
    	
    	for (int l=0;l<list.size();l++)
    	{
    		SearchResult result=list.get(l);
    		
    		boolean add=true;

    		for (int q=0;q<queries.length;q++)
            {
    			if (!(result.getDescription().contains(queries[q]) ||
    					   result.getLabel().contains(queries[q])))
            	{
            		add=false;
            		break;
            	}
            }
    		
    		if (add)
    		{
    			filtered.add(result);
    		}
    	}
		
    	return filtered;
	}
}
