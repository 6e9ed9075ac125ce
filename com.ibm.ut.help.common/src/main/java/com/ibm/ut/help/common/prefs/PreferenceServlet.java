package com.ibm.ut.help.common.prefs;

import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.json.JSONElement;
import com.ibm.ut.help.parser.json.JSONParser;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Preferences over HTTP: GET answers every workspace preference as JSON (items of id, pluginID,
 * name and value); PUT sets the preference in the JSON body.
 */
public class PreferenceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("application/json; charset=UTF-8");
		resp.getWriter().write(Preferences.serializePreferencesJSON().toJSON(0));
	}

	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		JSONElement element = new JSONParser().parse(req.getInputStream());
		if (element == null) {
			resp.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
			return;
		}
		Preferences.setPreference(element);
	}

	private static URL getURL(String baseURL) throws IOException {
		return new URL(baseURL + "/" + PreferenceServlet.class.getCanonicalName());
	}

	/**
	 * The value of a preference read through the PreferenceServlet at baseURL; null when it cannot
	 * be read.
	 */
	public static String getRemotePref(String baseURL, String plugin, String key) {
		try {
			List items = (List) new JSONParser().parse(URLUtil.getStream(getURL(baseURL))).get("items");
			for (int i = 0; items != null && i < items.size(); i++) {
				JSONElement item = (JSONElement) items.get(i);
				if (plugin.equals(item.getProperty("pluginID")) && key.equals(item.getProperty("name"))) {
					return item.getProperty("value");
				}
			}
		} catch (IOException e) {
			// not reachable
		}
		return null;
	}

	public static void setRemotePref(String baseURL, String plugin, String key, String value) {
		JSONElement element = new JSONElement();
		element.setProperty("pluginID", plugin);
		element.setProperty("name", key);
		element.setProperty("value", value);
		try {
			URLUtil.putStream(getURL(baseURL), element.toJSON(0)).close();
		} catch (IOException e) {
			// not reachable
		}
	}
}
