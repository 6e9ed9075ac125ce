/*
 * Writes feed lists and search terms under an engine key through SyndicationPreferences, reads
 * them back and checks that each value survives the round trip. Each test ends with clearFeeds,
 * and each uses its own key, so neither test sees the other's stored list.
 */
package com.ibm.ut.widget.search.tests;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.ut.widget.search.engine.syndication.Feed;
import com.ibm.ut.widget.search.engine.syndication.SyndicationPreferences;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The engine's feeds file, as the engine page writes it and the engine reads it (headless). */
public class FeedsFileTest {

    @Test
    public void feedsAndSearchTermsAreReadBackAsWritten() {
        // The third argument is the enabled flag, which prints as the trailing false in the
        // expected string. The fourth is the version that getVersion reads back. Descriptions are
        // switched off after construction so that flag is checked too.
        Feed quiet = new Feed("Quiet", "http://example.invalid/json?q=${query}", false, 3, "");
        quiet.setShowDescriptions(false);
        SyndicationPreferences.writeFile("Set/engine.1", "Product", List.of(
                new Feed("Docs", "http://example.invalid/find?q=${query}&lang=${lang}", true, 1, ""), quiet));
        List<Feed> feeds = SyndicationPreferences.getFeeds("Set/engine.1");
        // The written order is kept, Docs before Quiet, and each feed prints as name=url,enabled.
        assertEquals("[Docs=http://example.invalid/find?q=${query}&lang=${lang},true, Quiet=http://example.invalid/json?q=${query},false]",
                feeds.toString());
        assertTrue(feeds.get(0).showDescriptions());
        assertFalse(feeds.get(1).showDescriptions());
        assertEquals(3, feeds.get(1).getVersion());
        // The search terms are stored beside the feeds and come back unchanged.
        assertEquals("Product", SyndicationPreferences.getSearchTerms("Set/engine.1"));
        SyndicationPreferences.clearFeeds("Set/engine.1");
        // A cleared key yields an empty list rather than null, which would fail this equality.
        assertEquals(List.of(), SyndicationPreferences.getFeeds("Set/engine.1"));
    }

    @Test
    public void markupCharactersInNamesAndSearchTermsAreReadBackAsWritten() {
        // An ampersand and angle brackets go into both the feed name and the search terms, and the
        // URL holds & between its parameters; all of them must read back exactly as written.
        SyndicationPreferences.writeFile("Set/engine.2", "R&D <beta>", List.of(
                new Feed("Docs <beta> & more", "http://example.invalid/find?q=${query}&lang=${lang}", true, 1, "")));
        assertEquals("[Docs <beta> & more=http://example.invalid/find?q=${query}&lang=${lang},true]",
                SyndicationPreferences.getFeeds("Set/engine.2").toString());
        assertEquals("R&D <beta>", SyndicationPreferences.getSearchTerms("Set/engine.2"));
        SyndicationPreferences.clearFeeds("Set/engine.2");
    }
}
