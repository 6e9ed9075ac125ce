/*
 * For each request, picks the topicModifier extensions that apply and, if any do, wraps the output
 * in a MutableHTMLOutputStream. That stream is driven by a composite handler that passes parser
 * events on to each chosen modifier. Extensions are loaded once and sorted. Modifiers run only
 * when the modifiers preference is not "false" and the topic passes isValidTopic. isValidTopic
 * caches a verdict per href and rejects non-page hrefs, banners, and pages whose head links
 * roadmap.css or has a GENERATOR meta tag.
 */
package com.ibm.ut.help.common.contentfilter.impl;

import com.ibm.ut.help.common.ITopicModifier;
import com.ibm.ut.help.common.io.MutableHTMLOutputStream;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.parser.ITagHandler;
import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.webapp.IFilter;

public class TopicModifierContentFilter implements IFilter {

	/**
	 * These href caches grow for the life of the filter and are never cleared. Synchronized, since
	 * the one filter instance serves concurrent requests.
	 */
	private List validTopics = Collections.synchronizedList(new ArrayList());
	private List invalidTopics = Collections.synchronizedList(new ArrayList());
	/**
	 * Null until the first filter call; after that it holds the sorted registry entries.
	 */
	private IConfigurationElement[] configs;

	public IConfigurationElement[] loadConfigs() {
		IConfigurationElement[] configs = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(
						"com.ibm.ut.help.common.topicModifier");
		// Arrays.sort on objects is stable, so modifiers with ID 0 keep their registry order ahead
		// of the named ones. The named ones follow in the order OnLoad, Feedback, Footer, Comment.
		Arrays.sort(configs, new TopicModifierComparator());
		return configs;
	}

	public OutputStream filter(HttpServletRequest req, OutputStream out) {
		if (configs == null) {
			configs = loadConfigs();
		}

		if (configs.length == 0) {
			return out;
		}

		// Only the exact string "false" turns modifiers off.
		if (!Preferences.get("com.ibm.ut.help.common", "modifiers").equals(
				"false")) {
			boolean modified = false;
			ModifierTagHandler handler = new ModifierTagHandler();
			for (int c = 0; c < configs.length; c++) {
				try {
					// A fresh modifier instance is created per request. A CoreException silently
					// leaves that modifier out.
					ITopicModifier modifier = (ITopicModifier) configs[c]
							.createExecutableExtension("class");
					// isValidTopic runs only after isEnabled and shouldModify succeed. It may run
					// once per modifier, and repeat calls mostly hit the href caches.
					if (modifier.isEnabled() && modifier.shouldModify(req)
							&& isValidTopic(req)) {
						modified = true;
						handler.addModifier(modifier);
					}
				} catch (CoreException e) {
				}
			}
			if (!modified) {
				return out;
			}
			MutableHTMLOutputStream mutableOut = new MutableHTMLOutputStream(
					out, handler);
			// The parser is handed to each modifier only after the stream exists, since it comes
			// from that stream.
			List handlers = handler.getModifiers();
			for (int h = 0; h < handlers.size(); h++) {
				((ITopicModifier) handlers.get(h)).setParser(mutableOut
						.getParser());
			}
			return mutableOut;
		}
		return out;
	}

	private boolean isValidTopic(HttpServletRequest req) {

		// Normalized so that /topic/, /nftopic/ and /rtopic/ URLs for one page share a single
		// cache key.
		String href = formatTopic(req.getRequestURI());
		// Navigation requests are always valid and are never cached.
		if (href.contains("/nav/")){
			return true;
		}
		
		String referer = "";
		if (req.getHeader("Referer") != null){
			referer = formatTopic(req.getHeader("Referer"));
		}
		// A page requested from a topic already known to be invalid, via the Referer header, is
		// rejected too.
		if (invalidTopics.contains(href) || invalidTopics.contains(referer)){
			return false;
		}
		if (validTopics.contains(href)) {
			return true;
		}
		// && binds tighter than ||, so an href is rejected if it has none of the page extensions
		// or if it contains "banner". For example, /p/a.css and /p/banner.html are both cached as
		// invalid.
		if ((!href.contains(".htm")) && (!href.contains(".html")) && (!href.contains(".xml")) || href.contains("banner")){
			invalidTopics.add(href);
			return false;
		}

		ValidationParser p = new ValidationParser();
		try {

			InputStream in = HelpSystem.getHelpContent(href);
			// Missing content is rejected but not cached, so a later request checks again.
			if (in == null){
				return false;
			}
			p.parse(in);
			if (p.isValid()) {
				validTopics.add(href);
				return true;
			} else {
				invalidTopics.add(href);
				return false;
			}
		} catch (Exception e) {
			invalidTopics.add(href);
			return false;
		}
	}

	/**
	 * For example, /help/topic/org.x/doc/a.html becomes /org.x/doc/a.html. Cutting at "/topic"
	 * keeps the leading slash.
	 */
	private String formatTopic(String href) {
		if (href.contains("/topic/")) {
			href = href.substring(href.indexOf("/topic/")
					+ "/topic".length());
		}
		if (href.contains("/nftopic/")) {
			href = href.substring(href.indexOf("/nftopic/")
					+ "/nftopic".length());
		}
		if (href.contains("/rtopic/")) {
			href = href.substring(href.indexOf("/rtopic/")
					+ "/rtopic".length());
		}
		return href;
	}

	/**
	 * Starts out valid, and stops the inherited parser as soon as a rejecting tag is seen or the
	 * head ends, so the body is never parsed.
	 */
	private class ValidationParser extends TagAdapter {
		boolean valid = true;

		@Override
		public void startElement(TagElement element) {
			// The link tag is compared case-sensitively, the meta tag case-insensitively. The
			// GENERATOR name must match exactly.
			if (element.getTag().equals("link")
					&& element.getProperty("href").contains("roadmap.css")) {
				valid = false;
				parser.forceStop();
			}
			if (element.getTag().equalsIgnoreCase("meta")
					&& element.getProperty("name").equals("GENERATOR")) {
				valid = false;
				parser.forceStop();
			}
		}

		@Override
		public void endElement(TagElement element) {
			if (element.getTag().equals("head")) {
				// Only the head is checked; stop parsing
				parser.forceStop();
			}
		}

		public boolean isValid() {
			return valid;
		}
	}

	/**
	 * Composite handler given to the stream. It forwards every event to the added modifiers in
	 * sorted order. Its own isEnabled and shouldModify return false and setParser does nothing;
	 * didModify is true if any modifier reports a change.
	 */
	private class ModifierTagHandler implements ITopicModifier {

		private List handlers = new ArrayList();

		public void addModifier(ITopicModifier handler) {
			handlers.add(handler);
		}

		public void startElement(TagElement element) {
			for (int h = 0; h < handlers.size(); h++) {
				((ITagHandler) handlers.get(h)).startElement(element);
			}
		}

		public void endElement(TagElement element) {
			for (int h = 0; h < handlers.size(); h++) {
				((ITagHandler) handlers.get(h)).endElement(element);
			}
		}

		public void characters(TagElement element, String chars) {
			for (int h = 0; h < handlers.size(); h++) {
				((ITagHandler) handlers.get(h)).characters(element, chars);
			}
		}
		
		public void comment(String chunk){
			for (int h = 0; h < handlers.size(); h++) {
				((ITagHandler) handlers.get(h)).comment(chunk);
			}
		}

		public List getModifiers() {
			return handlers;
		}

		public boolean isEnabled() {
			return false;
		}

		public boolean shouldModify(HttpServletRequest request) {
			return false;
		}

		public void setParser(TagParser parser) {

		}

		public boolean didModify() {
			for (int h = 0; h < handlers.size(); h++) {
				if (((ITopicModifier) handlers.get(h)).didModify()) {
					return true;
				}
			}
			return false;
		}

	}
	
	/**
	 * Orders entries by the integer from getID for their class attribute, lower values first.
	 */
	private class TopicModifierComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			IConfigurationElement c1 = (IConfigurationElement) o1;
			IConfigurationElement c2 = (IConfigurationElement) o2;
			int i1 = getID(c1.getAttribute("class"));
			int i2 = getID(c2.getAttribute("class"));
			if (i1 == i2) {
				return 0;
			} else if (i1 < i2) {
				return -1;
			} else {
				return 1;
			}
		}

		/**
		 * Matching ignores case. FooterTopicModifier gives 9, and any unlisted class gives 0.
		 */
		public int getID(String name) {
			if (name.equalsIgnoreCase("com.ibm.ut.help.common.topic.modifiers.OnLoadTopicModifier")) {
				return 7;
			} else if (name.equalsIgnoreCase("com.ibm.ut.help.common.topic.modifiers.FeedbackModifier")) {
				return 8;
			} else if (name.equalsIgnoreCase("com.ibm.ut.help.common.topic.modifiers.FooterTopicModifier")) {
				return 9;
			} else if (name.equalsIgnoreCase("com.ibm.ut.commenter.CommentTopicModifier")) {
				return 10;
			} else {
				return 0;
			}
		}
	}

}
