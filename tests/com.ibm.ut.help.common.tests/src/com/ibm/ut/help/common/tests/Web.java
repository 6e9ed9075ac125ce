/*
 * Starts a loopback HttpServer that serves the bundle's data/ entries, with each "@DATA@" replaced
 * by the server's own base URL. It then points help.sites and help.uploads at that server and at a
 * new temp folder, and starts the help web app. The tests reach the web app through send and its
 * get and form wrappers.
 */
package com.ibm.ut.help.common.tests;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;

import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.server.WebappManager;
import org.osgi.framework.FrameworkUtil;

/**
 * Test helper: serves data/ of this bundle from a small HTTP server on this machine (help.sites
 * points at its sites.rss, "@DATA@" in a file is its address), sets help.uploads to a new folder
 * and starts the workbench's help web app.
 */
@SuppressWarnings("restriction")
final class Web {

	/**
	 * help stays null until start has finished and then also marks the setup as done. data is the
	 * base URL of the data server.
	 */
	static String help, data;
	static File uploads;
	/**
	 * Requests bypass any system proxy, so loopback addresses are reached directly.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();

	/**
	 * Synchronized together with the null check, so only the first caller in the process creates
	 * the server and web app.
	 */
	static synchronized void start() throws IOException {
		if (help != null) {
			return;
		}
		// Port 0 lets the system pick a free port, which is then read back into data.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		data = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			// The request path is appended to "data", so /sites.rss maps to the bundle entry
			// data/sites.rss.
			URL entry = FrameworkUtil.getBundle(Web.class).getEntry("data" + exchange.getRequestURI().getPath());
			byte[] body = entry == null ? new byte[0]
					: new String(entry.openStream().readAllBytes(), UTF_8).replace("@DATA@", data).getBytes(UTF_8);
			// A missing entry gives 404. A length of -1 tells HttpServer there is no body, which
			// covers both the 404 and an empty file.
			exchange.sendResponseHeaders(entry == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		uploads = Files.createTempDirectory("uploads").toFile();
		// Set before the web app starts, so the common bundle sees them when it first reads them.
		System.setProperty("help.sites", data + "/sites.rss");
		System.setProperty("help.uploads", uploads.getPath());
		BaseHelpSystem.ensureWebappRunning();
		// Host and port are read only after ensureWebappRunning, once WebappManager knows them.
		help = "http://" + WebappManager.getHost() + ":" + WebappManager.getPort() + "/help";
	}

	/** A request to the help web app; path starts after /help. */
	static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(help + path)).method(method,
				body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
		if (headers.length > 0) {
			request.headers(headers);
		}
		return CLIENT.send(request.build(), BodyHandlers.ofString());
	}

	static String get(String path) throws Exception {
		return send("GET", path, null).body();
	}

	/**
	 * Puts the form content type in front of the caller's headers, which are alternating names and
	 * values as HttpRequest.Builder.headers expects.
	 */
	static HttpResponse<String> form(String path, String form, String... headers) throws Exception {
		String[] all = new String[headers.length + 2];
		all[0] = "Content-Type";
		all[1] = "application/x-www-form-urlencoded";
		System.arraycopy(headers, 0, all, 2, headers.length);
		return send("POST", path, form, all);
	}
}
