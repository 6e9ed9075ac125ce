package com.ibm.ut.help.common.error;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.io.ExceptionUtil;
import com.ibm.ut.help.common.io.HelpParser;
import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.parser.json.JSONElement;
import com.ibm.ut.help.parser.json.JSONParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.internal.search.ISearchHitCollector;
import org.eclipse.help.internal.search.QueryTooComplexException;

public class ErrorStatus implements IStatus {

	
	/**
	 * Underlying exception that triggered the error status (if one exists)
	 */
	private Throwable e = null;

	/**
	 * This stack can be used instead of the throwable if the error occurred remotely
	 */
	private String stack = null;
	/**
	 * Error id
	 */
	private String eid = null;

	/**
	 * human readable message describing the error
	 */
	private String message = null;
	
	/**
	 * plugin id of the plugin that the error is associated with.
	 */
	private String pluginId;
	
	/**
	 * help associated with this error
	 */
	private HelpTopic help = null;
	
	/**
	 * optional action that can be performed to fix the error
	 */
	private IErrorAction action = null;

	/**
	 * Construct an error status based on the plugin id and an underlying throwable.
	 * A message is extracted from the throwable.
	 * 
	 * @param pluginId the plugin id associated with this exception
	 * @param t the exception that triggered the error status
	 */
	public ErrorStatus(String pluginId, Throwable t) {
		this.pluginId = pluginId;
		setException(t);
		// t must not be null. The message is read from it after it is stored.
		message = t.getLocalizedMessage();
	}
	
	/**
	 * Construct an error status based on the eid and message. No underlying
	 * throwable exists.
	 * 
	 * @param eid the error id associated with this exception
	 * @param message the message to send with exception
	 */
	public ErrorStatus(String eid, String message, String pluginId) {
		this.eid = eid;
		this.message = message;
		this.pluginId = pluginId;
	}
	
	/**
	 * Construct an error status based on the eid and message and underlying throwable.
	 * 
	 * @param eid the error id associated with this exception
	 * @param message the message to send with exception
	 * @param t the exception that triggered the error status
	 */
	public ErrorStatus(String eid, String message, String pluginId, Throwable t) {
		this.eid = eid;
		this.message = message;
		this.pluginId = pluginId;
		e = t;
	}
	
	/**
	 * Construct an error object from the request
	 * 
	 * @param req the http request 
	 * @throws IOException
	 */
	public ErrorStatus(HttpServletRequest req) throws IOException {
		this(new JSONParser().parse(req.getInputStream()));
	}
	
	/**
	 * Construct an error from a json element suitable for transport
	 * accross process boundaries
	 * 
	 * @param jError the json element describing the error
	 */
	public ErrorStatus(JSONElement jError) {
		// Only the four properties written by toJSON are read back, so help, action and the
		// throwable stay null. The stack arrives already converted to markup by toJSON, and
		// getStack returns it unchanged.
		eid = jError.getProperty("eid");
		stack = jError.getProperty("stack");
		message = jError.getProperty("message");
		pluginId = jError.getProperty("pluginId");
	}
	
	/**
	 * Find a title and link to a help page for the error
	 * @param id - a List of possible ids
	 * @param locale the locale to search for in addition to the internal documents
	 * @param baseURL - the baseURL to prepend to the href if any are found
	 */
	public void searchForTopic(String[] id, Locale locale, String baseURL) {
		//use the first with a match
		for(int h=0; h<id.length; h++) {
			// An id whose lookup throws is skipped and the next id is tried. The stream is closed
			// unread because it only shows that the topic exists.
			try {
				InputStream is = HelpSystem.getHelpContent(id[h], locale.toString());
				if(is!=null) {
					// Example: baseURL "/help" and id "/a/b.html" give href
					// "/help/topic/a/b.html".
					help = new HelpTopic(baseURL+"/topic", id[h]);
					is.close();
					break;
				}
			} catch(Exception e) {
				
			}
		}
	}
	/**
	 * Get the throwable that was thrown
	 * @return
	 */
	public Throwable getException() {
		return e;
	}
	
	/**
	 * Set the exception associated with this status.
	 * @param t
	 */
	public void setException( Throwable t) {
		this.e = t;
	}
	
	public String getEid() {
		return eid;
	}
	
	public HelpTopic getHelp() {
		return help;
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
	
	public String getStack() {
		// A stack received from another process takes precedence over the local throwable. With
		// neither present the result is empty, never null.
		if(stack!=null) {
			return stack;
		} else if(e==null) {
			return "";
		} else {
			return ExceptionUtil.toString(e);
		}
	}
	
	/**
	 * Set a remedial action for this error
	 * 
	 * @param action
	 */
	public void setAction(IErrorAction action) {
		this.action = action;
	}
	
	/**
	 * Get the remedial action for this error
	 * @return the action performed by this status
	 */
	public IErrorAction getAction() {
		return action;
	}

	public String toString() {

		StringBuffer b = new StringBuffer();
		b.append(eid+"\n");
		b.append(message + "\n");
		b.append(getStack() );
		
		if(getAction()!=null) {
			b.append("\naction::" + getAction().getLabel() + "\n" + getAction().getJSFunctionName() + "\n" + getAction().getJSFunctionBody());
		}

		return b.toString();
	}
	
	/**
	 * Return the error in a format most suitable for a web browswer.
	 * The string contains html mark up (<br/>) 
	 * 
	 * @return html formatted error
	 */
	public String toHTML() {

		String stack = getStack();
		// Only the stack is converted to markup, while eid and message keep plain newlines.
		stack = HTMLUtil.replaceAll(stack, "\n", "<br/>");
		stack = HTMLUtil.replaceAll(stack, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		StringBuffer b = new StringBuffer();
		b.append(eid+"\n");
		b.append(message + "\n");
		b.append(stack);
		
		if(getAction()!=null) {
			b.append("\naction::" + getAction().getLabel() + "\n" + getAction().getJSFunctionName() + "\n" + getAction().getJSFunctionBody());
		}

		return b.toString();
	}
	
	/**
	 * Return the error in a format most suitable for a json process
	 * The stack trace is expanded (with html mark up).  
	 * 
	 * @return a json element
	 */
	public JSONElement toJSON() {
		JSONElement element = new JSONElement();
		// A null eid is written as the string "null", so an ErrorStatus rebuilt from this element
		// has eid "null" rather than null.
		element.setProperty("eid", eid==null ? "null" : eid);
		element.setProperty("message", message);
		String stack = getStack();
		// Colons are escaped before line breaks and tabs become markup. None of the inserted
		// markup contains a colon, so the markup is never escaped.
		stack = HTMLUtil.replaceAll(stack, ":", "\\:");
		stack = HTMLUtil.replaceAll(stack, "\n", "<br/>");
		stack = HTMLUtil.replaceAll(stack, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		element.setProperty("stack", stack);
		element.setProperty("pluginId", this.pluginId);
		if(this.getHelp()!=null) {
			element.setProperty("helpTitle" , this.getHelp().getTitle());
			element.setProperty("helpHref", this.getHelp().getHref());
		}
		if(getAction()!=null) {
			element.setProperty("actionLabel", getAction().getLabel());
			element.setProperty("actionFunctionName", getAction().getJSFunctionName());
			element.setProperty("actionFunctionBody", getAction().getJSFunctionBody());
		}

		return element;
	}
	/*****************
	 * STATIC METHODS
	 *****************/
	
	/**
	 * Log an error and return the Error object
	 * 
	 * @param eid
	 * @param message
	 * @param t
	 * @return
	 */
	public static ErrorStatus logError(String eid, String message, String pluginId, Throwable t) {
		ErrorStatus error = new ErrorStatus(eid, message, pluginId, t);
		logError(error);
		return error;
	}

	/**
	 * Log an error 
	 * 
	 * @param error
	 */
	public static void logError(ErrorStatus error) {
		Activator.getDefault().getLog().log(error );
	}
	
	/**
	 * Log this error 
	 */
	public void logError() {
		Activator.getDefault().getLog().log(this);
	}
	
	/*****************
	 * IStatus methods 
	 *****************/
	@Override
	public IStatus[] getChildren() {
		return new IStatus[]{};
	}

	@Override
	public int getCode() {
		return 0;
	}

	@Override
	public String getPlugin() {
		return pluginId;
	}

	@Override
	public int getSeverity() {
		return IStatus.ERROR;
	}

	@Override
	public boolean isMultiStatus() {
		return false;
	}

	@Override
	public boolean isOK() {
		return false;
	}

	@Override
	public boolean matches(int severityMask) {
		return (severityMask & getSeverity()) != 0;
	}
	
	/**
	 * Inner class that represents a Help topic title and href
	 */
	public static class HelpTopic {
		private String href;
		private String title;
		private static Properties map = new Properties();
		
		public HelpTopic(String baseURL, String href) {
			this.title = getTitle(href);
			this.href = baseURL + href;
		}
		
		public String getTitle() {
			return title;
		}
		
		public String getHref() {
			return href;
		}
		
		/**
		 * Ids without a slash are returned as their own title and are not cached. Other titles are
		 * cached in a map shared by all topics for the life of the class, so an id whose lookup
		 * fails is cached as its own title and is never looked up again.
		 */
		public static String getTitle(String id) {
			
			if(!id.contains("/")) {
				//no slash to signify this isn't a context non-mapped page
				return id;
			}
			
			
			String title = map.getProperty(id);
			
			if(title==null) {
				//title hasn't been found yet
				HelpParser helpParser = new HelpParser();
				try {
					InputStream is = HelpSystem.getHelpContent(id);
					if(is==null) {
						title = id;
					} else {
						helpParser.parse(is);
						title = helpParser.getTitle();	
					}
				} catch (IOException e) {
					// After a read failure the id is used as the title below.
					e.printStackTrace();
				}
				if(title==null) {
					title = id;
				}
				map.setProperty(id, title);
			}
			
			return title;
		}
		
	}
	
	/**
	 * Helper class for collecting search hits into a collection.
	 */
	private class SearchCollector implements ISearchHitCollector {
		private Collection results;
		public SearchCollector(Collection results) {
			this.results = results;
		}
		@Override
		public void addHits(List hits, String wordsSearched) {
			// With a null collection the hits are dropped.
			if(results!=null) {
				results.addAll(hits);
			}
		}

		/**
		 * A too-complex query is ignored here rather than rethrown.
		 */
		@Override
		public void addQTCException(QueryTooComplexException exception)
				throws QueryTooComplexException {
		}
	}
}
