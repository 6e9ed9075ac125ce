/*
 * Runs the syndicated engine against the loopback server of SearchSupport and checks what the help
 * view's collector receives. Each test rewrites the feed list of TEST_ENGINE before searching, so
 * no test depends on another's feeds. Results follow the order of the feeds. A feed that answers
 * with no items still gives one entry, labelled and linked by its query URL and describing the
 * query.
 */
package com.ibm.ut.widget.search.tests;

import static com.ibm.ut.widget.search.tests.SearchSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.widget.search.Messages;
import com.ibm.ut.widget.search.engine.SearchEngine;
import com.ibm.ut.widget.search.engine.SearchEngineParser;
import com.ibm.ut.widget.search.engine.SearchResult;
import com.ibm.ut.widget.search.engine.syndication.Feed;
import com.ibm.ut.widget.search.engine.syndication.SyndicationPreferences;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The syndicated engine as the help view's federated search runs it. */
public class SearchEngineTest {

    @BeforeAll
    static void server() throws Exception {
        // Also sets help.search.engines to the served engine list, which PUBLIC_ENGINE and the
        // offline test rely on.
        start();
    }

    @Test
    public void atomRssAndJsonFeedsGiveResultsAndNoResultsEntry() throws Exception {
        SyndicationPreferences.writeFile(TEST_ENGINE, "", List.of(feed("Atom", "/atom?q=${query}&lang=${lang}"),
                feed("RSS", "/rss?q=${query}"), feed("JSON", "/json?q=${query}"), feed("Empty", "/empty?q=${query}")));
        // Cleared so the check below sees only the requests of this search.
        requests.clear();
        List<SearchResult> r = search(TEST_ENGINE, "hello world");
        // The Atom label carries the published date in parentheses. The Empty feed has no items,
        // so its single entry is its filled-in query URL.
        assertEquals(List.of("Atom hit for hello world (2024-01-02)", "RSS hit for hello world", "JSON hit for hello world",
                base + "/empty?q=hello+world"), labels(r));
        // ${lang} is filled with en. The server decodes the query, so the space appears as it was
        // typed.
        assertTrue(requests.contains("/atom q=hello world lang=en"), requests.toString());
        assertEquals("Atom summary about hello world", r.get(0).getDescription());
        assertEquals(base + "/doc/rss.html", r.get(1).getHref());
        // The category of a result links to its feed's URL with the query filled in, the space
        // encoded as +.
        assertEquals(base + "/rss?q=hello+world", r.get(1).getCategory().getHref());
        assertEquals("JSON summary about hello world", r.get(2).getDescription());
        assertEquals(base + "/empty?q=hello+world", r.get(3).getHref());
        assertTrue(r.get(3).getDescription().contains("hello world"), r.get(3).getDescription());
    }

    @Test
    public void queryIsEncodedIntoTheURLAndAnUnreachableFeedIsSkipped() throws Exception {
        SyndicationPreferences.writeFile(TEST_ENGINE, "", List.of(feed("Missing", "/missing?q=${query}"),
                feed("JSON", "/json?q=${query}"), feed("Atom", "/atom?q=${query}")));
        // The query holds $, + and &, each of which would change the URL if inserted raw. /missing
        // answers 404 and adds nothing, not even a no-results entry.
        List<SearchResult> r = search(TEST_ENGINE, "cost $5 c++ R&D");
        assertEquals(List.of("JSON hit for cost $5 c++ R&D", "Atom hit for cost $5 c++ R&D (2024-01-02)"), labels(r));
        // Traced: $ becomes %24, each + becomes %2B, & becomes %26 and each space becomes +.
        assertEquals(base + "/json?q=cost+%245+c%2B%2B+R%26D", r.get(0).getCategory().getHref());
    }

    @Test
    public void feedOfNoKnownFormatGivesTheNoResultsEntryAndLaterFeedsAreSearched() throws Exception {
        SyndicationPreferences.writeFile(TEST_ENGINE, "", List.of(feed("Text", "/text?q=${query}"), feed("RSS", "/rss?q=${query}")));
        // /text answers plain text, neither XML nor JSON, so it gets the no-results entry, and the
        // RSS feed after it is still searched.
        assertEquals(List.of(base + "/text?q=hello", "RSS hit for hello"), labels(search(TEST_ENGINE, "hello")));
    }

    @Test
    public void unreachableEngineListGivesOneEntry() throws Exception {
        SyndicationPreferences.writeFile(TEST_ENGINE, "", List.of(feed("RSS", "/rss?q=${query}")));
        // Makes the server answer 404 for the engine list. It is reset in finally so a failure
        // here does not leave later tests offline.
        listDown = true;
        List<SearchResult> r;
        try {
            r = search(TEST_ENGINE, "hello");
        } finally {
            listDown = false;
        }
        assertEquals(1, r.size());
        // The single entry carries the unavailable message and links to the engine list itself; no
        // RSS result is returned.
        assertEquals(Messages.getString("SearchEnginesFeedUnavailable"), r.get(0).getDescription());
        assertEquals(base + "/engines.rss", r.get(0).getHref());
    }

    @Test
    public void searchTermsArePrefixedOnceForEveryFeed() throws Exception {
        SyndicationPreferences.writeFile(TEST_ENGINE, "Product", List.of(feed("RSS", "/rss?q=${query}"), feed("Empty", "/empty?q=${query}")));
        List<SearchResult> r = search(TEST_ENGINE, "hello");
        // The terms are joined before the query with a space for each feed, giving "Product
        // hello", never "Product Product hello".
        assertEquals("RSS hit for Product hello", r.get(0).getLabel());
        assertEquals(base + "/empty?q=Product+hello", r.get(1).getHref());
        assertTrue(r.get(1).getDescription().contains("\"Product hello\""), r.get(1).getDescription());
    }

    @Test
    public void feedWithoutQueryIsFilteredLocallyAndDisabledFeedIsSkipped() throws Exception {
        Feed off = feed("Off", "/atom?q=${query}");
        off.setEnabled(false);
        // Off is disabled. All has no ${query}, so the server returns its two fixed items whatever
        // is asked, and only the item matching Beta is kept.
        SyndicationPreferences.writeFile(TEST_ENGINE, "", List.of(off, feed("All", "/all")));
        requests.clear();
        List<SearchResult> r = search(TEST_ENGINE, "Beta");
        assertEquals(List.of("Beta topic"), labels(r));
        // The disabled feed is not requested at all.
        assertFalse(requests.toString().contains("/atom"), requests.toString());
        // Set after the search, yet the href gains the nw: prefix, so the preference is read when
        // getHref is called. It is restored in finally.
        Preferences.set("com.ibm.ut.widget.search", "newResultsWindow", "true");
        try {
            assertEquals("nw:" + base + "/doc/beta.html", r.get(0).getHref());
        } finally {
            Preferences.set("com.ibm.ut.widget.search", "newResultsWindow", "false");
        }
    }

    @Test
    public void engineOfTheListIsFromTheFeedAndNoUserEngine() {
        // Product Docs is the single item of the served engine list.
        SearchEngine engine = SearchEngineParser.getEngineByName("Product Docs");
        assertTrue(engine.isFromFeed());
        assertFalse(engine.isUserEngine());
    }

    @Test
    public void publicEngineUsesItsListedFeedWithTheListedShowDescriptions() throws Exception {
        // The public engine searches the listed /rss feed with Product before the query. The list
        // sets showDescriptions to false, so the description is empty.
        List<SearchResult> r = search(PUBLIC_ENGINE, "hello");
        assertEquals("RSS hit for Product hello", r.get(0).getLabel());
        assertEquals("", r.get(0).getDescription());
    }
}
