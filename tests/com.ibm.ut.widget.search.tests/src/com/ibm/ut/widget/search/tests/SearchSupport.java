/*
 * Runs a single loopback HTTP server shared by all test classes and calls an engine the way the
 * help view's federated search does. start creates the server on the first call and publishes its
 * address in base and in the help.search.engines property. feed, search and every served link are
 * built from base, so start must run first. handle builds each response from the decoded q
 * parameter and records the request in requests. listDown makes the engine list disappear.
 */
package com.ibm.ut.widget.search.tests;

import com.ibm.ut.widget.search.engine.SearchEngineManager;
import com.ibm.ut.widget.search.engine.SearchResult;
import com.ibm.ut.widget.search.engine.syndication.Feed;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.help.search.ISearchEngineResult;
import org.eclipse.help.search.ISearchEngineResultCollector;
import org.eclipse.help.ui.internal.views.EngineDescriptor;
import org.eclipse.help.ui.internal.views.ScopeState;

/**
 * Serves the public engine list (property help.search.engines) and Atom, RSS and JSON result feeds built
 * from the query on a free loopback port, and runs an engine as the help view's federated search does.
 */
public class SearchSupport {
    static final String TEST_ENGINE = "com.ibm.ut.widget.search.rssEngineType.test";
    static final String PUBLIC_ENGINE = "com.ibm.ut.widget.search.Product_Docs.1";
    /** Requests seen, as "path q=... lang=...". */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * volatile because the server thread reads it while a test thread sets and resets it.
     */
    static volatile boolean listDown;
    /**
     * Stays null until start runs.
     */
    static String base;

    /**
     * synchronized together with the null check, so test classes that each call start share one
     * server and one port.
     */
    static synchronized String start() throws IOException {
        if (base == null) {
            // Port 0 asks for any free port, and a backlog of 0 leaves the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", SearchSupport::handle);
            server.start();
            base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            // Points the engine list at this server for code that reads the property.
            System.setProperty("help.search.engines", base + "/engines.rss");
        }
        return base;
    }

    static Feed feed(String name, String path) {
        // Every test feed is enabled and has version 1.
        return new Feed(name, base + path, true, 1, "");
    }

    /** The engine's scope for the active scope set, run with the registered engine class. */
    static List<SearchResult> search(String engineId, String query) throws Exception {
        // Takes the registered descriptor, so the engine class and its scope come from the
        // registry, as they do in the view.
        EngineDescriptor desc = SearchEngineManager.edm.findEngine(engineId);
        List<SearchResult> results = new ArrayList<SearchResult>();
        // The scope is built from the active scope set's preference store, so per-set engine
        // settings apply. The results are read once run has returned.
        desc.getEngine().run(query,
                desc.createSearchScope(ScopeState.getInstance().getScopeSetManager().getActiveSet().getPreferenceStore()),
                new ISearchEngineResultCollector() {
                    public void accept(ISearchEngineResult result) {
                        results.add((SearchResult) result);
                    }
                    public void accept(ISearchEngineResult[] results) {
                        for (ISearchEngineResult r : results) accept(r);
                    }
                    public void error(IStatus status) {
                        // An error status fails the test at once, so the unreachable-feed tests
                        // also show that no error is reported.
                        throw new AssertionError(status.getMessage());
                    }
                }, new NullProgressMonitor());
        return results;
    }

    static List<String> labels(List<SearchResult> results) {
        List<String> labels = new ArrayList<String>();
        for (SearchResult r : results) labels.add(r.getLabel());
        return labels;
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String q = "", lang = "";
        String raw = x.getRequestURI().getRawQuery();
        // A request with no query string leaves q and lang empty.
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            // Everything after the first = is decoded. A part with no = decodes whole, because
            // indexOf gives -1 and substring starts at 0. Decoding turns + into a space, so
            // q=hello+world records as hello world.
            String v = URLDecoder.decode(p.substring(p.indexOf('=') + 1), StandardCharsets.UTF_8);
            if (p.startsWith("q=")) q = v;
            if (p.startsWith("lang=")) lang = v;
        }
        // lang is left out when empty, for example "/rss q=hello" against "/atom q=hello world
        // lang=en".
        requests.add(path + " q=" + q + (lang.isEmpty() ? "" : " lang=" + lang));
        String body = null;
        // While listDown is set, /engines.rss falls through to the 404 case below.
        if (path.equals("/engines.rss") && !listDown) {
            // One engine, Product Docs, whose link is the RSS feed, with version 2 and
            // showDescriptions false.
            body = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>Search Engines</title>\n"
                + "<item><title>Product Docs</title><link>" + base + "/rss?q=${query}</link>"
                + "<description>Product documentation</description><version>2</version>"
                + "<showDescriptions>false</showDescriptions></item>\n</channel></rss>";
        } else if (path.equals("/atom")) {
            body = "<?xml version=\"1.0\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Results</title>\n"
                + "<entry><published>2024-01-02</published><title>Atom hit for " + q + "</title>"
                + "<link rel=\"alternate\" href=\"" + base + "/doc/atom.html\"/><summary>Atom summary about " + q + "</summary></entry>\n</feed>";
        } else if (path.equals("/rss") || path.equals("/empty") || path.equals("/all")) {
            // /rss gives one item echoing the query, /all gives two fixed items whatever the
            // query, and /empty gives a channel with no items.
            String items = path.equals("/rss") ? item("RSS hit for " + q, "rss") : path.equals("/all")
                    ? item("Alpha topic", "alpha") + item("Beta topic", "beta") : "";
            body = "<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>Results</title>\n" + items + "</channel></rss>";
        } else if (path.equals("/text")) {
            body = "plain text, no feed";
        } else if (path.equals("/json")) {
            // A JSON object whose results array holds one hit with title, summary and url. No test
            // checks the pages field.
            body = "{\"pages\": [1, 2], \"results\": [{\"resultnum\": 1, \"title\": \"JSON hit for " + q + "\", \"summary\": \"JSON summary about "
                + q + "\", \"url\": \"" + base + "/doc/json.html\"}]}";
        }
        // Unmatched paths, /missing among them, get 404 with no body; -1 as the length tells
        // HttpServer that no body follows.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        // Closing the body stream completes the exchange.
        try (OutputStream out = x.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String item(String title, String page) {
        // Each item links to base/doc/<page>.html and is described as "About <title>".
        return "<item><title>" + title + "</title><link>" + base + "/doc/" + page + ".html</link><description>About "
            + title + "</description></item>\n";
    }
}
