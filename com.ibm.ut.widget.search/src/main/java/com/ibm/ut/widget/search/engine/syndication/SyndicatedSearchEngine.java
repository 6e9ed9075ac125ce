package com.ibm.ut.widget.search.engine.syndication;

import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.widget.search.Messages;
import com.ibm.ut.widget.search.engine.ISyndicatedSearchParser;
import com.ibm.ut.widget.search.engine.SearchEngine;
import com.ibm.ut.widget.search.engine.SearchEngineParser;
import com.ibm.ut.widget.search.engine.SearchResult;
import com.ibm.ut.widget.search.engine.SearchResultCategory;
import com.ibm.ut.widget.search.engine.SearchResultFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.search.ISearchEngine;
import org.eclipse.help.search.ISearchEngineResultCollector;
import org.eclipse.help.search.ISearchScope;
import org.eclipse.help.ui.internal.views.ScopeState;

/**
 * Implementation of the ISearchEngine interface that supports Atom, RSS, and JSON feeds exposing search results
 */
public class SyndicatedSearchEngine implements ISearchEngine {

    /**
     * @see org.eclipse.help.search.ISearchEngine#run(java.lang.String, org.eclipse.help.search.ISearchScope, org.eclipse.help.search.ISearchEngineResultCollector, org.eclipse.core.runtime.IProgressMonitor)
     */
    public void run(String query, ISearchScope scope, ISearchEngineResultCollector collector, IProgressMonitor monitor) throws CoreException {
        // Scopes of other types are ignored silently.
        if(!(scope instanceof SyndicatedScope)) {
            return;
        }
        
        // Offline, the collector gets a single pointer to the engines feed instead of results.
        if(!SearchEngineParser.isOnline()) {
            SearchResult noResult = new SearchResult();
            noResult.setHref(SearchEngineParser.SEARCH_ENGINES_FEED);
            noResult.setLabel("IBM Search Engine Site");
            noResult.setDesc(Messages.getString("SearchEnginesFeedUnavailable"));
            collector.accept(noResult);
            return;
        }
        
        List<Feed> feeds = new ArrayList<Feed>();
        String feedsId = ((SyndicatedScope) scope).getEngineId();
        
        // A known engine supplies one feed: the override its engine page keeps for the active
        // scope set, else its own. Otherwise the feeds are taken from the preferences for this
        // engine id. The search terms are read under the same id.
        SearchEngine engine = SearchEngineParser.getEngineByName(((SyndicatedScope)scope).getName());
        if(engine != null) {
            feedsId = ScopeState.getInstance().getScopeSetManager().getActiveSet().getName() + '/' + engine.getId();
            feeds = SyndicationPreferences.getFeeds(feedsId);
            if(feeds.isEmpty()) {
                feeds.add(engine.toFeed());
            }
        } else {
            feeds = SyndicationPreferences.getFeeds(((SyndicatedScope) scope).getEngineId());
        }
        
        
        for(int f = 0; f < feeds.size(); f++) {

            // Cancellation is checked before each feed and again after the stream is opened.
            if(monitor.isCanceled()) {
                return;
            }
            
            // Check if the feed is enabled
            if(feeds.get(f).isEnabled()) {
                InputStream in = null;
                
                // Modify the search terms based on the scope
                String terms = (SyndicationPreferences.getSearchTerms(feedsId) + " " + query).trim();
                
                // The terms are URL-encoded, spaces becoming "+", so "X foo" fills ${query} as "X+foo".
                // The transformer below sees the URL after this substitution but before ${lang}.
                String tempURL = (feeds.get(f)).getUrl().replace("${query}", URLEncoder.encode(terms, StandardCharsets.UTF_8));
                if(engine != null && engine.getTransformer() != null) {
                    tempURL = engine.getTransformer().transformURL((SyndicatedScope) scope, tempURL);
                }
                
                String nl = Platform.getNL();
                // Only the language part is kept, so "en_US" gives "en".
                if(nl.indexOf("_") > -1) {
                    nl = nl.substring(0, nl.indexOf("_"));
                }
                tempURL = tempURL.replaceAll("\\$\\{lang\\}", nl);

                // Construct the temp category
                SearchResultCategory cat = new SearchResultCategory(tempURL.replaceAll("&", "&amp;"), tempURL);
                
                URL feedURL;
                ISyndicatedSearchParser parser;
                try {
                    feedURL = new URL(tempURL);
                    // getParser fetches the URL once to detect the format, and the stream below is
                    // a second, separate request.
                    parser = getParser(feedURL, feeds.get(f));
                    in = URLUtil.getStream(feedURL);
                } catch(IOException e) {
                    e.printStackTrace();
                    // An unreachable or malformed URL skips this feed; later feeds are still searched.
                    continue;
                }
                
                if(monitor.isCanceled()) {
                    return;
                }
                
                // A feed that none of the parsers recognises gives no results.
                List<SearchResult> results = new ArrayList<SearchResult>();
                try {
                    if(parser != null) {
                        results = parser.getResults(in);
                    } else {
                        in.close();
                    }
                } catch(IOException e) {
                    e.printStackTrace();
                }
                
                // Feeds without a ${query} placeholder return everything, so they are filtered
                // locally by the query.
                if(!(feeds.get(f).getUrl().contains("${query}"))) {
                    results = SearchResultFilter.filter(results, terms);
                }
                
                // An empty feed still shows one entry linking to the URL that was queried.
                if(results.size() == 0) {
                    SearchResult noResult = new SearchResult();
                    noResult.setHref(feedURL.toString());
                    noResult.setLabel(feedURL.toString());
                    noResult.setDesc(Messages.getStringFormat("NoResults", terms, new Locale(Platform.getNL())));
                    results.add(noResult);
                }
                
                for(int r = 0; r < results.size(); r++) {
                    results.get(r).setCategory(cat);
                    collector.accept(results.get(r));
                }
            }
        }
    }
    
    /**
     * @param url The URL of the first result page
     * @param feed The feed that is being processed
     * @return The appropriate type of parser for the feed
     * @throws IOException 
     */
    public ISyndicatedSearchParser getParser(URL url, Feed feed) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(URLUtil.getStream(url)));
        ISyndicatedSearchParser parser = null;
        String line;
        while((line = br.readLine()) != null) {
            if(line.startsWith("{")) {
                parser = new JSONSearchParser("title", "summary", "url", new String[] { "resultnum" });
                break;
            } else if(line.contains("rss")) {
                parser = new RSSSearchParser(feed.showDescriptions());
                break;
            } else if(line.contains("Atom")) {
                parser = new AtomSearchParser(feed.showDescriptions());
                break;
            }
        }
        br.close();
        return parser;
    }
}
