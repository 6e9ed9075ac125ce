/*
 * Builds JavaScript from the topicOnLoad extensions and rebuilds it on every request. It is served
 * both on servlet GET and as help content for hrefs containing utonload.js. The script defines
 * utOnLoad, which calls each extension's named function if it exists and ignores its errors. It is
 * followed by the function source each extension's class returns.
 */
package com.ibm.ut.help.common.contentfilter.impl;

import com.ibm.ut.help.common.ITopicOnLoadFunction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.IHelpContentProducer;

public class UTOnloadService extends HttpServlet implements IHelpContentProducer {

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// Caching is disabled, so every load reflects the current extension registry.
		resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().append(utonload());
	}

	/**
	 * pluginID and locale are ignored; any href without utonload.js gives null.
	 */
	public InputStream getInputStream(String pluginID, String href, Locale locale) {

		if (href.contains("utonload.js")) {
			return new ByteArrayInputStream(utonload().getBytes());
		}
		return null;
	}

	public String utonload() {
		IConfigurationElement[] configs = Platform
				.getExtensionRegistry()
				.getConfigurationElementsFor(
						"com.ibm.ut.help.common.topicOnLoad");
		StringBuffer buffer = new StringBuffer();
		buffer.append("function utOnLoad(){\n");
		// For a name such as initTabs, this emits a typeof check and then initTabs() inside a
		// try/catch. A missing or throwing function is therefore skipped without stopping the
		// rest.
		for (int c = 0; c < configs.length; c++) {
			buffer.append("\tif (typeof " + configs[c].getAttribute("name")
					+ " == 'function'){\n");
			buffer.append("\t\ttry{\n\t\t");
			buffer.append(configs[c].getAttribute("name"));
			buffer.append("();\n\t\t}catch(err){}\n\t}\n");
		}
		buffer.append("}\n\n");
		// Function bodies come after utOnLoad. An extension whose class fails to load adds no
		// body, but its call above stays guarded by the typeof check.
		for (int c = 0; c < configs.length; c++) {
			try {
				buffer.append(((ITopicOnLoadFunction) configs[c]
						.createExecutableExtension("class")).getFunction());
				buffer.append("\n\n");
			} catch (CoreException e) {

			}
		}
		return buffer.toString();
	}
}
