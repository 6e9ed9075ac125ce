/*
 * Adds a banner image to topic pages whose request URI matches a regex contributed to the
 * topicBanner extension point. shouldModify picks the first matching contribution and records the
 * base URL. The endElement callback for body then builds the img element from that contribution,
 * so shouldModify and setParser must run before parsing. A preference flag enables the modifier,
 * and the breadcrumbs preference decides where the image is placed.
 */
package com.ibm.ut.help.common.topic.modifiers;

import com.ibm.ut.help.common.ITopicModifier;
import com.ibm.ut.help.common.io.MutableHTMLOutputStream;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.common.web.LocaleUtil;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * A topic modifier for injecting banners into topic documents
 *
 */
public class BannerTopicModifier implements ITopicModifier{

	private IConfigurationElement[] configs;
	private IConfigurationElement current;
	private Preferences prefs = new Preferences( "com.ibm.ut.help.common" );
	private Locale locale;
	private TagParser parser;
	private String baseURL;
	private boolean modified = false;
	
	public IConfigurationElement[] getConfigs() {
		// Registry contributions are read once and cached for later requests.
		if ( configs == null ) {
			IExtensionRegistry registry = Platform.getExtensionRegistry();
			configs = registry.getConfigurationElementsFor("com.ibm.ut.help.common.topicBanner");
			
		}
		return configs;
	}
	
	@SuppressWarnings("unchecked")
	public void startElement(TagElement element) {
		
	}

	@SuppressWarnings("unchecked")
	public void endElement(TagElement element) {
		if (element.getTag().equals("body") ) {
			boolean showBreadcrumbs = Platform.getPreferencesService().getBoolean(
					"org.eclipse.help.base", "showBreadcrumbs", false, null);
			
			//--- make the new banner
			IConfigurationElement config = current;
			Properties props = new Properties();
			// For a contribution from bundle a.b with image img/x.png and base URL B, the src is
			// B/topic/a.b/img/x.png.
			props.setProperty("src", baseURL + "/topic/" 
					+ config.getContributor().getName() + "/" + config.getAttribute("image") );
			TagElement img = new TagElement("img", props);
			// With breadcrumbs shown, the image is placed as a sibling just before body. Otherwise
			// it is passed to MutableHTMLOutputStream.addToStart together with the body element.
			if(showBreadcrumbs){
				addBeforeStart( element, img );
			}else{
				MutableHTMLOutputStream.addToStart( element, img );
			}
			modified = true;
		}
	}

	public void characters(TagElement element, String chars) {
		
	}

	public void comment(String chunk) {
		
	}

	public boolean isEnabled() {
		// Enabled only when the topicBannersEnabled preference is exactly "true".
		return (prefs.get( "topicBannersEnabled" ).equals("true" ));
		
	}

	public boolean shouldModify(HttpServletRequest req) {
		locale = LocaleUtil.getLocale(req);
		baseURL = HTMLUtil.getICBaseURL(req);
		String path = req.getRequestURI();
		IConfigurationElement configs[] = getConfigs();
		for ( int c = 0; c < configs.length; c++ ) {
			String regex = configs[c].getAttribute( "regex" );
			// String.matches requires the regex to match the whole request URI, not just part of
			// it.
			if ( path.matches( regex )) {
				current = configs[c];
				return true; //only the first matching banner is used
			}
		}
		return false;
	}

	public void setParser(TagParser parser) {
		this.parser = parser;
	}

	/**
	 * Treats the top of the parser's element stack as the parent and rebuilds its children with
	 * insert placed right before element. If the stack has fewer than two entries, or element is
	 * not among the children, the tree is left as it was.
	 */
	private void addBeforeStart(TagElement element, TagElement insert) {
		Stack elements = parser.getElementStack();
		if ( elements.size() >= 2 ) {
			TagElement parent = (TagElement)elements.get( elements.size() - 1 );
			List kids = parent.getChildren();
			List newKids = new ArrayList();
			for ( int k = 0; k < kids.size(); k++ ) {
				if ( kids.get(k) == element ) {
					newKids.add(insert);
				}
				newKids.add( kids.get(k) );
			}
			parent.setChildren(newKids);
		} else {
			return;
		}
	}
	
	public boolean didModify() {
		return modified;
	}
}
