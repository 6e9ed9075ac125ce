/*
 * Serves a web feed as JSON: a GET request carries the feed URL as its whole query string, the
 * servlet decodes it, accepts only http or https, and fetches and parses the feed with FeedParser.
 * The parsed items are placed under "items" in a JSON object that also holds fixed "id" and
 * "title" properties, and that object is written back uncached.
 */
package com.ibm.ut.widget.error;

import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.json.JSONElement;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FeedService extends HttpServlet {

	private static final long	serialVersionUID	= 1L;

	/**
	 * @see javax.servlet.GenericServlet#init()
	 */
	public void init() throws ServletException {

	}

	/**
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		final String service = "/"+this.getClass().getCanonicalName();
		final String uri = req.getRequestURL().toString();
		String id = uri.substring(uri.indexOf(service)+service.length());
		if (id.startsWith("/")) {
			id = id.substring(1);
		}
		String url = req.getQueryString();
		url = HTMLUtil.decode(url);
		// Any space left after decoding becomes "+" again, so "a b" turns into "a+b" before the
		// URL is built.
		url = url.replaceAll(" ", "+");
		final FeedParser parser = new FeedParser();
		// Text without a known protocol makes this constructor throw MalformedURLException, which
		// leaves doGet as an IOException.
		final URL feed = new URL(url);
		// only web feeds are fetched, no local files or other schemes
		if (!feed.getProtocol().equals("http") && !feed.getProtocol().equals("https")) {
			throw new MalformedURLException("Not an http or https URL: " + feed.getProtocol());
		}
		// The parser must consume the stream before getItems is read on the next line, since the
		// items come from this parse.
		parser.parse(URLUtil.getStream(feed));
		final List items = parser.getItems();
		final List elements = new ArrayList();
		for (int i=0;i<items.size();i++) {
			final JSONElement jselement = new JSONElement((Properties)items.get(i));
			// Each parsed item is added to the output list as is, keeping the feed's order.
			elements.add(items.get(i));
		}
		final JSONElement root = new JSONElement();
		// These two properties hold fixed string values, whatever the feed contains.
		root.setProperty("id","link");
		root.setProperty("title","title");
		root.put("items",elements);
		resp.setContentType("application/json; charset=UTF-8");
		// Disabling caching makes each request fetch and parse the feed again.
		resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		resp.getWriter().print(root.toString());
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

	}

	/**
	 * @see javax.servlet.http.HttpServlet#doPut(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doPut(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
		final String service = "/"+this.getClass().getCanonicalName();
		final String uri = req.getRequestURL().toString();
		String id = uri.substring(uri.indexOf(service)+service.length());
		if (id.startsWith("/")) {
			id = id.substring(1);
		}
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doDelete(javax.servlet.http.HttpServletRequest,
	 *      javax.servlet.http.HttpServletResponse)
	 */
	protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

	}
}
