package com.ibm.ut.widget.tests;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.server.WebappManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The tips and feed servlets as the running help web app serves them. RSS comes from a server on this machine; the
 * fixed feed host of TipsService reaches it through the JVM's proxy setting.
 */
public class WidgetServiceTest {

	static final String TIPS = "com.ibm.ut.tips.viewlet.web.TipsService";
	static final String RM = "/documentation/tips/tips-rm-all.rss";
	static final Map<String, String> feeds = new ConcurrentHashMap<>();
	static HttpServer server;
	static String help;

	@BeforeAll
	static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] body = feeds.getOrDefault(x.getRequestURI().getPath(), "").getBytes(UTF_8);
			x.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		BaseHelpSystem.ensureWebappRunning();
		help = "http://" + WebappManager.getHost() + ":" + WebappManager.getPort() + "/help/";
	}

	@AfterAll
	static void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	static String rss(String name, int items) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?>\n<rss version=\"2.0\"><channel><title>Tips</title>\n");
		for (int i = 0; i < items; i++)
			s.append("<item><title>").append(name).append(" tip ").append(i).append("</title><description>Do ").append(i)
					.append(" things</description></item>\n");
		return s.append("</channel></rss>\n").toString();
	}

	static String get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(help + path).openConnection();
		assertEquals(200, c.getResponseCode(), path);
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	@Test
	void tipOfTheWeekComesFromTheFeedTheURLNames() throws IOException {
		int week = new GregorianCalendar().get(Calendar.WEEK_OF_YEAR) - 1;
		feeds.put(RM, rss("rm", 7));
		feeds.put("/documentation/tips/tips-rqm-all.rss", rss("qm", 5));
		feeds.put("/documentation/tips/tips-rtc-all.rss", rss("rtc", 3));
		String tip = get(TIPS + "/rm/");
		assertTrue(tip.contains("\"title\":\"rm tip " + week % 7 + "\""), tip);
		assertTrue(tip.contains("\"description\":\"Do " + week % 7 + " things\""), tip);
		assertTrue(get(TIPS + "/qm/").contains("\"title\":\"qm tip " + week % 5 + "\""));
		assertTrue(get(TIPS).contains("\"title\":\"rtc tip " + week % 3 + "\""));
	}

	@Test
	void emptyFeedGivesThePlaceholder() throws IOException {
		feeds.put(RM, rss("rm", 0));
		String tip = get(TIPS + "/rm/");
		assertTrue(tip.contains("No tip today") && tip.contains("by zero"), tip);
	}

	@Test
	void unreachableFeedGivesThePlaceholder() throws IOException {
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		System.setProperty("http.proxyPort", "" + closed);
		try {
			String tip = get(TIPS + "/rm/");
			assertTrue(tip.contains("No tip today") && tip.contains("Connection refused"), tip);
		} finally {
			System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		}
	}

	@Test
	void failureWithoutMessageGivesThePlaceholder() throws IOException {
		// a stray end tag closes every open tag while the item is still open: the text after it has no tag name,
		// and storing it throws an exception without a message
		feeds.put(RM, "<rss><item><title>cut</title></channel>stray text</rss>");
		assertTrue(get(TIPS + "/rm/").contains("No tip today"));
	}
}
