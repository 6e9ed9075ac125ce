/*
 * Runs the help web app's tips and feed servlets end to end against RSS that a local HTTP server
 * answers from the shared feeds map. Setup starts that server, points Eclipse's manual HTTP proxy
 * at its port, then starts the web app and builds its base URL. Each test stores feed bodies under
 * request paths, asks a servlet through get, and looks for expected JSON fragments or the "No tip
 * today" placeholder. The map and the proxy setting are shared by all tests, so each test stores
 * the feeds it reads, and the test that moves the proxy puts it back.
 */
package com.ibm.ut.widget.tests;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.server.WebappManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The tips and feed servlets as the running help web app serves them. RSS comes from a server on this machine; the
 * fixed feed host of TipsService reaches it through Eclipse's proxy setting.
 */
public class WidgetServiceTest {

	static final String TIPS = "com.ibm.ut.tips.viewlet.web.TipsService";
	static final String RM = "/documentation/tips/tips-rm-all.rss";
	/**
	 * Written by the test thread and read by the server's handler thread, hence a concurrent map.
	 */
	static final Map<String, String> feeds = new ConcurrentHashMap<>();
	static HttpServer server;
	static String help;

	@BeforeAll
	static void start() throws IOException, CoreException {
		// Port 0 asks the system for any free port; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			// A path with no entry, or with an empty body, is answered 404 with no body (-1); any
			// other entry is answered 200 with its bytes.
			byte[] body = feeds.getOrDefault(x.getRequestURI().getPath(), "").getBytes(UTF_8);
			x.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		// The proxy must point at this server before any tips request, or the servlet's feed
		// requests would not reach it.
		proxy(server.getAddress().getPort());
		BaseHelpSystem.ensureWebappRunning();
		help = "http://" + WebappManager.getHost() + ":" + WebappManager.getPort() + "/help/";
	}

	@AfterAll
	static void stop() {
		// Turns the manual proxy off, so later code in the same JVM connects directly.
		ProxyManager.getProxyManager().setProxiesEnabled(false);
		server.stop(0);
	}

	/** Eclipse's manual HTTP proxy (127.0.0.1 and localhost stay direct by default); it sets the JVM's proxy properties. */
	static void proxy(int port) throws CoreException {
		IProxyService proxies = ProxyManager.getProxyManager();
		IProxyData http = proxies.getProxyData(IProxyData.HTTP_PROXY_TYPE);
		http.setHost("127.0.0.1");
		http.setPort(port);
		// Without this, the system's proxy settings would be used in place of the manual data set
		// below.
		proxies.setSystemProxiesEnabled(false);
		proxies.setProxiesEnabled(true);
		proxies.setProxyData(new IProxyData[] { http });
	}

	/**
	 * Each item i is titled "name tip i" and described "Do i things"; zero items gives a channel
	 * with no item.
	 */
	static String rss(String name, int items) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>Tips</title>\n");
		for (int i = 0; i < items; i++)
			s.append("<item><title>").append(name).append(" tip ").append(i).append("</title><description>Do ").append(i)
					.append(" things</description></item>\n");
		return s.append("</channel></rss>\n").toString();
	}

	static String get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(help + path).openConnection();
		// The path is the failure message, so a non-200 status shows which request failed.
		assertEquals(200, c.getResponseCode(), path);
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	@Test
	void tipOfTheWeekComesFromTheFeedTheURLNames() throws IOException {
		// Zero-based week. The test expects index week mod item count: week 10 gives 9, which is
		// tip 2 of 7, tip 4 of 5 and tip 0 of 3.
		int week = new GregorianCalendar().get(Calendar.WEEK_OF_YEAR) - 1;
		feeds.put(RM, rss("rm", 7));
		feeds.put("/documentation/tips/tips-rqm-all.rss", rss("qm", 5));
		feeds.put("/documentation/tips/tips-rtc-all.rss", rss("rtc", 3));
		String tip = get(TIPS + "/rm/");
		assertTrue(tip.contains("\"title\":\"rm tip " + week % 7 + "\""), tip);
		assertTrue(tip.contains("\"description\":\"Do " + week % 7 + " things\""), tip);
		assertTrue(get(TIPS + "/qm/").contains("\"title\":\"qm tip " + week % 5 + "\""));
		// With no feed named in the URL, the rtc feed is expected.
		assertTrue(get(TIPS).contains("\"title\":\"rtc tip " + week % 3 + "\""));
	}

	@Test
	void emptyFeedGivesThePlaceholder() throws IOException {
		feeds.put(RM, rss("rm", 0));
		String tip = get(TIPS + "/rm/");
		// The placeholder is expected to carry the failure text, here containing "by zero" for a
		// feed with no items.
		assertTrue(tip.contains("No tip today") && tip.contains("by zero"), tip);
	}

	@Test
	void unreachableFeedGivesThePlaceholder() throws IOException, CoreException {
		int closed;
		// The socket closes when the try ends, so nothing listens on this port and the connection
		// is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		proxy(closed);
		try {
			String tip = get(TIPS + "/rm/");
			assertTrue(tip.contains("No tip today") && tip.contains("Connection refused"), tip);
		} finally {
			// Restored even on failure, so tests that run later still reach the feed server.
			proxy(server.getAddress().getPort());
		}
	}

	@Test
	void failureWithoutMessageGivesThePlaceholder() throws IOException {
		// a stray end tag closes every open tag while the item is still open: the text after it has no tag name,
		// and storing it throws an exception without a message
		feeds.put(RM, "<rss><item><title>cut</title></channel>stray text</rss>");
		assertTrue(get(TIPS + "/rm/").contains("No tip today"));
	}

	@Test
	void feedServiceAnswersTheFeedItsQueryNamesAsJSON() throws IOException {
		String feed = "com.ibm.ut.widget.error.FeedService?http://127.0.0.1:" + server.getAddress().getPort();
		feeds.put("/news.rss", rss("news", 2));
		String json = get(feed + "/news.rss");
		assertTrue(json.contains("\"title\":\"news tip 0\"") && json.contains("\"description\":\"Do 1 things\""), json);
		feeds.put("/none.rss", rss("none", 0));
		// Whitespace is removed so the check holds however the JSON is laid out.
		assertTrue(get(feed + "/none.rss").replaceAll("\\s", "").contains("\"items\":[]"));
	}

	@Test
	void feedServiceReadsNoLocalFile() throws IOException {
		String file = Files.writeString(Files.createTempFile("local", ".rss"), rss("local", 1)).toUri().toString();
		URL feed = new URL(help + "com.ibm.ut.widget.error.FeedService?" + file);
		// The test expects status 500 for a file: URL rather than the file's contents.
		assertEquals(500, ((HttpURLConnection) feed.openConnection()).getResponseCode(), file);
	}

	/** Both services read the item's text as the feed gives it: "line" is the description's raw text. */
	static void assertDescription(String line, String expected) throws IOException {
		// The same item goes under both paths, so both services read identical text.
		String item = "<rss><channel><item><title>one</title><description>" + line + "</description></item></channel></rss>";
		feeds.put(RM, item);
		feeds.put("/one.rss", item);
		String tip = get(TIPS + "/rm/");
		assertTrue(tip.contains("\"description\":\"" + expected + "\""), tip);
		String json = get("com.ibm.ut.widget.error.FeedService?http://127.0.0.1:" + server.getAddress().getPort() + "/one.rss");
		assertTrue(json.contains("\"description\":\"" + expected + "\""), json);
	}

	@Test
	void lineBreaksInFeedTextReadAsSpaces() throws IOException {
		// Both "\n" and "\r\n" are expected to become a single space.
		assertDescription("Press Ctrl+S\nto save your\r\nwork.", "Press Ctrl+S to save your work.");
	}

	@Test
	void feedTextAroundAGreaterThanIsKeptWhole() throws IOException {
		// A bare ">" is legal in XML character data and is expected to pass through unchanged.
		assertDescription("Choose File > Save to keep your work.", "Choose File > Save to keep your work.");
	}
}
