/*
 * Describes an error as an Eclipse status. It is built either from an id, message, plugin id and
 * throwable, or from a JSON body read from a servlet request. It can be written back to JSON,
 * logged through the plugin's Activator log, and given a help topic found by a help-system search.
 * searchForTopic runs the search, waits for the progress monitor to finish, then keeps the first
 * suitable hit as a HelpTopic. HelpTopic looks up page titles and caches them in one static map
 * shared by every instance.
 */
package com.ibm.ut.help.common.io;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.connector.PlatformConnector;
import com.ibm.ut.help.parser.json.JSONElement;
import com.ibm.ut.help.parser.json.JSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.internal.base.BaseHelpSystem;
import org.eclipse.help.internal.search.ISearchHitCollector;
import org.eclipse.help.internal.search.ISearchQuery;
import org.eclipse.help.internal.search.QueryTooComplexException;
import org.eclipse.help.internal.search.SearchHit;
import org.eclipse.help.internal.search.SearchProgressMonitor;
import org.eclipse.help.internal.search.SearchQuery;

/**
 * Always reports ERROR severity, code 0, no children, and matches the severity masks that include ERROR.
 */
public class ErrorStatus implements IStatus {
	
	private Throwable e = null;
	
	/**
	 * Stack text that came in as JSON; when set, getStack returns it instead of rendering e.
	 */
	private String stack = null;

	private String eid = null;
	
	private String message = null;

	private String pluginId;

	private HelpTopic help = null;
	
	/**
	 * e must not be null, because its localized message is read at once; eid stays null.
	 */
	public ErrorStatus(String pluginId, Throwable e) {
		this.pluginId = pluginId;
		setException(e);
		this.message = e.getLocalizedMessage();
	}
	
	public ErrorStatus(String eid, String message, String pluginId) {
		this.eid = eid;
		this.message = message;
		this.pluginId = pluginId;
	}
	
	public ErrorStatus(String eid, String message, String pluginId, Throwable e) {
		this.eid = eid;
		this.message = message;
		this.pluginId = pluginId;
		this.e = e;
	}
	
	/**
	 * Reads the whole request body as JSON, and any IOException from the parser propagates. No
	 * throwable is attached, so the stack comes only from the "stack" property.
	 */
	public ErrorStatus(HttpServletRequest req) throws IOException{
		this(new JSONParser().parse(req.getInputStream()));
	}
	
	public ErrorStatus(JSONElement element) {
		this.eid = element.getProperty("eid");
		this.stack = element.getProperty("stack");
		this.message = element.getProperty("message");
		this.pluginId = element.getProperty("pluginId");
	}
	
	public void searchForTopic(String search, Locale locale) {
		Collection results = new ArrayList();
		SearchCollector collector = new SearchCollector(results);
		ISearchQuery q = new SearchQuery(search, false, Collections.EMPTY_LIST, locale.toString());
		SearchProgressMonitor pm = SearchProgressMonitor.getProgressMonitor(locale.toString());
		BaseHelpSystem.getSearchManager().search(q, collector, pm);
		// The search may finish asynchronously, so this polls every 100 ms until the monitor
		// reports done and results is complete. Interruptions during the sleep are ignored.
		while (!pm.isDone()) {
			try{
				Thread.sleep(100);
			}
			catch (Exception e) {}
		}
		List hits = new ArrayList();
		for (Iterator iterator = results.iterator(); iterator.hasNext();) {
			SearchHit h = (SearchHit) iterator.next();
			// The first hit with a non-null href not ending in ".xml" wins. If there is no such
			// hit, help keeps its earlier value, which starts as null.
			if (h.getHref()!=null && !h.getHref().endsWith(".xml")) {
				this.help = new HelpTopic(h.getHref());
				return;
			}
		}
	}
	
	public Throwable getException() {
		return e;
	}
	
	public void setException(Throwable e) {
		this.e = e;
	}
	
	public String getEid() {
		return eid;
	}
	
	public HelpTopic getHelp() {
		return this.help;
	}
	
	public void setEid(String eid) {
		this.eid = eid;
	}
	
	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Order of choice: the JSON stack first, then an empty string when there is no throwable,
	 * otherwise the throwable rendered by ExceptionUtil.
	 */
	public String getStack() {
		if (stack!=null)
			return stack;
		if (e==null)
			return "";
		return ExceptionUtil.toString(e);
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.eid+"\n");
		buffer.append(this.message+"\n");
		buffer.append(getStack());
		return buffer.toString();
	}
	
	public JSONElement toJSON() {
		JSONElement element = new JSONElement();
		// A null eid is written as the string "null"; message and pluginId are passed through
		// unchanged.
		element.setProperty("eid", this.eid==null?"null":this.eid);
		element.setProperty("message", this.message);
		element.setProperty("stack", getStack());
		element.setProperty("pluginId", this.pluginId);
		return element;
	}
	
	public static ErrorStatus logError(String eid, String message, String pluginId,Throwable e) {
		ErrorStatus error = new ErrorStatus(eid, message, pluginId, e);
		logError(error);
		return error;
	}
	
	public static void logError(ErrorStatus error) {
		Activator.getDefault().getLog().log(error);
	}

	public void logError() {
		Activator.getDefault().getLog().log(this);
	}
	
	public IStatus[] getChildren() {
		return new IStatus[0];
	}

	public int getCode() {
		return 0;
	}

	public String getPlugin() {
		return pluginId;
	}

	public int getSeverity() {
		return IStatus.ERROR;
	}

	public boolean isMultiStatus() {
		return false;
	}

	public boolean isOK() {
		return false;
	}

	public boolean matches(int severityMask) {
		return (severityMask & getSeverity()) != 0;
	}


	private class SearchCollector implements ISearchHitCollector {

		private Collection results;

		public SearchCollector(Collection results) {			
			this.results = results;
		}
		
		/**
		 * Appends each batch of hits to the collection owned by searchForTopic.
		 */
		public void addHits(List hits, String wordsSearched) {
			if (results!=null)
				this.results.addAll(hits);
		}

		/**
		 * Query-too-complex reports are ignored rather than rethrown.
		 */
		public void addQTCException(QueryTooComplexException exception) throws QueryTooComplexException {
			
		}
		
	}
	
	public static class HelpTopic{
	
			private String href;
		
			private String title;
			
			/**
			 * Static cache from href to title, shared by all HelpTopic instances and filled by
			 * getTitle; nothing removes entries.
			 */
			private static Properties map = new Properties();
			
			public HelpTopic(String href) {
				this.title = getTitle(href);
				// The title is resolved from the raw href before the prefix is added. For example,
				// href "/p/a.html" becomes the base URL plus "/topic/p/a.html".
				this.href = PlatformConnector.getBaseURL() + "/topic" + href;
			}
			
			public String getTitle() {
				return this.title;
			}
			
			public String getHref() {
				return this.href;
			}
			
			public static String getTitle(String href) {
				// An href without "/" is its own title and is not cached.
				if (!href.contains("/"))
					return href;
				String title = map.getProperty(href);
				if (title==null) {
					HelpParser parser = new HelpParser();
						try {
							InputStream in = HelpSystem.getHelpContent(href);
							if (in==null) {
								title = href;
							}else {
								parser.parse(in);
								title = parser.getTitle();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}						
						// Falls back to the href when the content is missing, the parser finds no
						// title, or an IOException occurs. The fallback is cached as well, so the
						// same lookup is not retried.
						if (title==null)
							title = href;
						map.setProperty(href, title);
				}	
				return title;
			}
		}
		
}
