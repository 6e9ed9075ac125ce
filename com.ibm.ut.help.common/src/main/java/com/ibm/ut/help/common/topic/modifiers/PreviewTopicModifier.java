/*
 * Rewrites an HTML topic as it is parsed so that relative links show a hover tooltip with a
 * preview frame. Per request, shouldModify runs first and stores the topic directory and base URL
 * that endElement later uses. setParser must also be called, because endElement adds each tooltip
 * span to the parser's current tag. In endElement, head gets scripts and styles, body gets a theme
 * class, and each internal anchor gets an id and a tooltip span. didModify reports whether any
 * element was touched.
 */
package com.ibm.ut.help.common.topic.modifiers;

import com.ibm.ut.help.common.ITopicModifier;
import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import javax.servlet.http.HttpServletRequest;

/**
 * Modifies the links in a document to show a preview tooltip on hover.
 */
public class PreviewTopicModifier implements ITopicModifier {

	private TagParser parser;
	/**
	 * Directory part of the request path, set in shouldModify. For example,
	 * "/help/topic/plug/dir/page.html" becomes "/plug/dir".
	 */
	private String uri;
	private Object baseURL;
	private boolean modified = false;

	public void startElement(TagElement thisElement) {}

	public void endElement(TagElement element) {
		
		if(element.getTag().equals("head")){
			// The three head additions load the dojo loader, the theme styles and the tooltip
			// widget from baseURL, so the span markup added for links is parsed into tooltips on
			// page load.
			element.addChild("<script type=\"text/javascript\" src=\"" + baseURL + "/dojotoolkit/dojo/dojo.js\" djConfig=\"parseOnLoad:true\"></script>");
			element.addChild("<style type=\"text/css\">\n" + "\t@import \"" + baseURL + "/dojotoolkit/dojo/resources/dojo.css\";\n\t@import \"" + baseURL + "/dojotoolkitext/ibm/themes/jazz/jazz.css\";\n" + "</style>\n");
			element.addChild("<script type=\"text/javascript\">\n\tdojo.require(\"dijit.Tooltip\");\n</script>\n");
			modified = true;
		}else if(element.getTag().equals("body")){
			// The "jazz" class lets the imported theme stylesheet apply to the page.
			element.setProperty("class", element.getProperty("class") + " jazz");
			modified = true;
		}else{
			
			String href;
			/*Check to see if it's a link*/
			if (element.getTag().equals("a") && (!(href = element.getProperty("href")).equals(""))) {
			
				/*Leave out external references*/
				if(!href.startsWith("http") && !href.startsWith("javascript")){
					// The tooltip attaches to the anchor by id, so an existing id is reused and a
					// missing one is derived from href. For example, "sub/my.page.html" becomes
					// "my_page_html".
					String id = element.getProps().getProperty("id");
					if(id == null){
						id = href.replaceAll("\\.", "_");
						if(id.contains("/")) id = id.substring(id.lastIndexOf("/") + 1);
						element.setProperty("id", id);
					}
					
					String attrId = escapeAttribute(id);
					// The iframe loads the compact preview of uri + "/" + href from the info
					// service.
					parser.getCurrentTag().addChild("<span id=\"" + attrId + "_tt\" dojoType=\"dijit.Tooltip\" connectId=\""+attrId+"\">\n" + 
							"	<iframe " +
							"		src=\"" + escapeAttribute(String.valueOf(baseURL)) + "/com.ibm.ccl.ut.help.info.service.InfoService?topic=" + escapeAttribute(uri) + "/" + escapeAttribute(href) + "&amp;accept=application/x-oslc-compact+xml\"\n" + 
							"		style=\"border: 0px solid #ffffff\" " + 
							"		name=\"" + attrId + "_frm\" " +
							"		id=\"" + attrId + "_frm\">" +
							"Frame</iframe>\n" +
							"</span>\n"
					);
					
					// Removing title stops the browser's own tooltip from showing over the
					// injected one.
					element.removeProperty("title");
				}
				// The flag is set for every anchor with a non-empty href, including skipped
				// external ones.
				modified = true;
			}
			
		}
			
	}

	/**
	 * Null gives "". Quotes and angle brackets become entities, and ampersands are left as they
	 * are.
	 */
	private static String escapeAttribute(String s) {
		if (s == null) return "";
		return s.replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void characters(TagElement element, String chars) {}

	public void comment(String chunk) {};

	public boolean isEnabled() {
		/*Always on*/
		return true;
	}

	public boolean shouldModify(HttpServletRequest request) {
		uri = request.getRequestURI();
		if (uri.indexOf("/topic/") > -1) uri = uri.substring(uri.indexOf("/topic/") + "/topic".length());
		uri = uri.substring(0,uri.lastIndexOf("/"));
		
		baseURL = HTMLUtil.getICBaseURL(request);
		
		/*Always on*/
		return true;
	}

	public void setParser(TagParser p) {
		this.parser = p;
	}

	public boolean didModify() {
		return modified;
	}

}
