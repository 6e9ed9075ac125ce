/*
 * Servlet and static helpers for the automatic-update flag stored under the updater plugin's
 * preferences. getAutoUpdate and setAutoUpdate read or write the flag locally, or through
 * PreferenceServlet's remote calls against the platform base URL when the platform is SPAWNED_WAR.
 * A PUT parses a JSON body holding one item or an items list and applies each item's value to the
 * flag through setAutoUpdate.
 */
package com.ibm.ut.help.common.prefs;

import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.parser.json.JSONElement;
import com.ibm.ut.help.parser.json.JSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * A servlet that allows setting the auto-update mode via JSP, HTML, etc.
 */
public class UpdaterPreferences extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public static String AUTO_UPDATE_DEFAULT = "false";

	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		String service = "/" + this.getClass().getCanonicalName();
		String uri = req.getRequestURL().toString();
		// The id is the URL path after the servlet's canonical class name, e.g.
		// '.../com.ibm.ut.help.common.prefs.UpdaterPreferences/a.b' gives 'a.b'; a request whose
		// id has no dot returns with no response body.
		String id = uri.substring(uri.indexOf(service) + service.length());
		if (id.startsWith("/")) {
			id = id.substring(1);
		}
		if (!id.contains(".")) {
			return;
		}
		try {
			InputStream body = req.getInputStream();
			JSONParser parser = new JSONParser();
			JSONElement element;

			element = parser.parse(body);

			if (element == null) {
				resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
				return;
			}

			List items = (List) element.get("items");
			if (items == null) {
				items = new ArrayList();
				items.add(element);
			}
			// Each item's value is applied in turn, so the last one wins, and only the exact
			// string true turns updates on. An item without a value stops the loop with 415,
			// leaving earlier items already applied.
			for (int i = 0; i < items.size(); i++) {
				element = (JSONElement) items.get(i);
				String eStrippedID = "";
				if (element.getProperty("id") != null) {
					eStrippedID = element.getProperty("id");
				}
				if (element.getProperty("value") == null) {
					resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
					return;
				}
				setAutoUpdate(element.getProperty("value").equals("true"));
			}

			resp.setHeader("location", req.getRequestURL().toString());
		} catch (IOException e) {
			resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, e.getLocalizedMessage());
		}

	}

	public static boolean getAutoUpdate() {
		String value;
		if (PlatformConnector.getPlatform() == PlatformConnector.SPAWNED_WAR) {
			value = PreferenceServlet.getRemotePref(PlatformConnector.getBaseURL(),
					"com.ibm.ccl.help.webapp.war.updater", "shouldAutomaticUpdate");
		} else {
			value = Preferences.get("com.ibm.ccl.help.webapp.war.updater", "shouldAutomaticUpdate");
		}

		// An unset or empty preference falls back to AUTO_UPDATE_DEFAULT, which is false.
		if (value == null || value.equals("")) {
			return Boolean.parseBoolean(UpdaterPreferences.AUTO_UPDATE_DEFAULT);
		}
		return Boolean.parseBoolean(value);
	}

	public static void setAutoUpdate(boolean update) {
		if (PlatformConnector.getPlatform() == PlatformConnector.SPAWNED_WAR) {
			PreferenceServlet.setRemotePref(PlatformConnector.getBaseURL(), "com.ibm.ccl.help.webapp.war.updater",
					"shouldAutomaticUpdate", update + "");
		} else {
			Preferences.set("com.ibm.ccl.help.webapp.war.updater", "shouldAutomaticUpdate", update + "");
		}
	}
}
