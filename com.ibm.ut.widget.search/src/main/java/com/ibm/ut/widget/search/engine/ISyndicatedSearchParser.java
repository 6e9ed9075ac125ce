package com.ibm.ut.widget.search.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * All syndicated search engines should use this interface to parse results into
 * Help Search Engine results.
 * 
 */
public interface ISyndicatedSearchParser
{
	/**
	 * Transforms search results from a search result stream into
	 * SearchEngineResults.
	 * 
	 * @param stream the search result stream
	 * @return the parsed search results
	 * @throws IOException if the stream cannot be read
	 */
	public List<SearchResult> getResults(InputStream stream) throws IOException;
}
