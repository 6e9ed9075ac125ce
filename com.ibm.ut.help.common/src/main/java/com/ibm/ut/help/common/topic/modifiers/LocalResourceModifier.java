/*
 * Points script and link tags at localized copies of three fixed help resources. shouldModify
 * records the help base URL. startElement then rewrites a script src or a link href only when it
 * exactly equals that base URL followed by one of the listed paths.
 */
package com.ibm.ut.help.common.topic.modifiers;

import com.ibm.ut.help.common.ITopicModifier;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Provides localized versions of common help resources
 *
 */
public class LocalResourceModifier implements ITopicModifier{
	
	private Preferences prefs = new Preferences("com.ibm.ut.help.common");
	private boolean modified = false;
	private String baseURL;

	/**
	 * Each path is appended to the base URL for the comparison, so it must start with a slash.
	 */
	private String[] resources = {
			"/topics/com.ibm.ccl.feedreader/scripts/readFeed.js",
			"/topics/org.eclipse.help/livehelp.js",
			"/topics/com.ibm.ccl.feedreader/css/feeds.css"
	};
	
	@Override
	public void startElement(TagElement tag) {
		if(tag.getTag().equals("script") && shouldLocalize(tag.getProperty("src"))){
			tag.setProperty("src", localize(tag.getProperty("src")));
			modified = true;
		}else if(tag.getTag().equals("link") && shouldLocalize(tag.getProperty("href"))){
			tag.setProperty("href", localize(tag.getProperty("href")));
			modified = true;
		}
	}
	
	/**
	 * Inserts ../ltopic/ after each PLUGINS_ROOT/ token; for example, PLUGINS_ROOT/a.js becomes
	 * PLUGINS_ROOT/../ltopic/a.js. A URL without the token is returned unchanged.
	 */
	private String localize( String url ) {
		return url.replace("PLUGINS_ROOT/", "PLUGINS_ROOT/../ltopic/");
	}
	
	private boolean shouldLocalize(String resource){
		for(int r=0; r<resources.length; r++){
			if((baseURL + resources[r]).equals(resource)){
				return true;
			}
		}
		return false;
	}

	@Override
	public void endElement(TagElement tag) {
		
	}

	@Override
	public void characters(TagElement parent, String chars) {
		
	}

	@Override
	public void comment(String chunk) {
		
	}

	@Override
	public boolean isEnabled() {
		// Enabled only when the localizer preference is "true".
		return prefs.get("localizer").equals("true");
	}

	@Override
	public boolean shouldModify(HttpServletRequest request) {
		this.baseURL = HTMLUtil.getICBaseURL(request);
		return true;
	}

	@Override
	public void setParser(TagParser parser) {
		
	}

	@Override
	public boolean didModify() {
		return modified;
	}
}
