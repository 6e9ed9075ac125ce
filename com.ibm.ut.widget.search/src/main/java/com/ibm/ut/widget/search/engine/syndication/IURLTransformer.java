package com.ibm.ut.widget.search.engine.syndication;

/**
 * URL Transformers take a given scope and base URL and modify the URL in order to search the given scope.
 *
 */
public interface IURLTransformer {
    
    /**
     * @param scope The scope that will be searched
     * @param url The base URL for the search (before the query terms are added)
     * @return A modified version of the given URL that will support the search over the given scope
     */
    public String transformURL(SyndicatedScope scope, String url);
}
