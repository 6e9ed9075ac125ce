package com.ibm.ut.widget.search.engine.syndication;

import com.ibm.ut.help.parser.json.JSONElement;
import com.ibm.ut.help.parser.json.JSONParser;
import com.ibm.ut.widget.search.engine.ISyndicatedSearchParser;
import com.ibm.ut.widget.search.engine.SearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Walks a JSON tree and turns every object holding all the required keys into a result.
 */
public class JSONSearchParser implements ISyndicatedSearchParser {

	private String[] requiredProperties;
	private String label, desc, href;
	
	/**
	 * Creates a JSON feed parser
	 * @param label The parameter name in the result object that contains the link text
	 * @param desc The parameter name in the result object that contains the description of the result
	 * @param href The parameter name in the result object that contains the link URL for the result
	 * @param requiredProperties A list of parameters that are always present in valid results
	 */
	public JSONSearchParser(String label, String desc, String href, String[] requiredProperties) {
		this.label = label;
		this.desc = desc;
		this.href = href;
		this.requiredProperties = requiredProperties;
	}
	
	/**
	 * With an empty requiredProperties array every element counts as valid, so the root becomes
	 * the only result.
	 */
	private boolean isValidResult(JSONElement jsonElement) {
		for(int r = 0; r < requiredProperties.length; r++) {
			if(!jsonElement.containsKey(requiredProperties[r])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Missing label, desc or href keys are passed through as whatever getProperty returns for
	 * them.
	 */
	private SearchResult toResult(JSONElement element) {
		SearchResult result = new SearchResult();
		result.setLabel(element.getProperty(label));
		result.setDesc(element.getProperty(desc));
		result.setHref(element.getProperty(href));
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.widget.search.engine.ISyndicatedSearchParser#getResults(java.io.InputStream)
	 */
	public List<SearchResult> getResults(InputStream in) throws IOException {
		JSONParser parser = new JSONParser();
		JSONElement root = parser.parse(in);
		
		List<SearchResult> results = new ArrayList<SearchResult>();
		
		return getResults(root, results);
	}
	
	/**
	 * Determines if a given JSON element is a valid result object, and if so, converts it to a SearchResult
	 * @param jsonElement
	 * @param results
	 * @return A list of search results
	 */
	@SuppressWarnings("rawtypes")
    public List<SearchResult> getResults(JSONElement jsonElement, List<SearchResult> results) {
		if(!isValidResult(jsonElement)) {
			Enumeration keys = jsonElement.keys();
			while(keys.hasMoreElements()) {
				String next = (String) keys.nextElement();
				if(jsonElement.get(next) instanceof List) {
					@SuppressWarnings("unchecked")
                    List<JSONElement> items = (List<JSONElement>) jsonElement.get(next);
					for(int i = 0; i < items.size(); i++) {
						// lists of numbers or strings hold no results
						if(items.get(i) instanceof JSONElement) {
							getResults(items.get(i), results);
						}
					}
				}
			}
		} else {
			results.add(toResult(jsonElement));
		}
		return results;
	}
}
