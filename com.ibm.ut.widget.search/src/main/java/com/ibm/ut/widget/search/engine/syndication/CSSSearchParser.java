package com.ibm.ut.widget.search.engine.syndication;

import com.ibm.ut.widget.search.engine.ISyndicatedSearchParser;
import com.ibm.ut.widget.search.engine.SearchResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one result per line of comma-separated text. Indices are zero-based: with 0, 1, 2 the line
 * "a,b,c" gives label "a", desc "b" and href "c".
 */
public class CSSSearchParser implements ISyndicatedSearchParser {

	private int label, desc, href;
	/**
	 * Constructs a CSS parser with the given indices
	 * @param label The index of the label of the search result (link text)
	 * @param desc The index of the description of the search result
	 * @param href The index of the URL for the search result
	 */
	public CSSSearchParser(int label, int desc, int href) {
		this.label = label;
		this.desc = desc;
		this.href = href;
	}
	
	public List<SearchResult> getResults(InputStream in) throws IOException {
		List<SearchResult> results = new ArrayList<SearchResult>();
		
		String line = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		while ((line = br.readLine()) != null) {
			String[] props = line.split(",");
			boolean valid = true;
			SearchResult result = new SearchResult();
			// A line too short for any one of the three indices is dropped completely. Values are
			// kept untrimmed.
			if(label >= props.length) {
				valid = false;
			} else {
				result.setLabel(props[label]);
			}
			if(desc >= props.length) {
				valid = false;
			} else {
				result.setDesc(props[desc]);
			}
			if(href >= props.length) {
				valid = false;
			} else {
				result.setHref(props[href]);
			}
			if(valid) {
				results.add(result);
			}
		}
		return results;
	}
}
