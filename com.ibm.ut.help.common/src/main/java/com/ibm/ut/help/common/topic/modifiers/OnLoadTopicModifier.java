/*
 * Makes every topic page call utOnLoad() when it loads, and makes the page load utonload.js from
 * the help scripts. startElement adds the call to the body onload attribute. When head ends,
 * endElement replaces any existing utonload.js script with a new one whose src is built from the
 * back path that shouldModify computes from the request path info. The modifier is enabled only
 * while at least one topicOnLoad contribution is registered.
 */
package com.ibm.ut.help.common.topic.modifiers;

import com.ibm.ut.help.common.ITopicModifier;
import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class OnLoadTopicModifier implements ITopicModifier{
	
	private IConfigurationElement[] configs;
	private boolean modified = false;
	private String baseURL;
	private String backPath;
	
	
	public OnLoadTopicModifier(){
		super();
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		configs = registry.getConfigurationElementsFor("com.ibm.ut.help.common.topicOnLoad");
	}

	public void startElement(TagElement tag) {
		if (tag.getTag() != null && tag.getTag().equalsIgnoreCase("body")) {
			String onload = tag.getProperty("onload");
			// A body that already calls utOnLoad() is left as it is, so the call is never added
			// twice.
			if(onload.contains("utOnLoad()")){
				return;
			}
			// A separator is added only between existing code and the new call: "init()" becomes
			// "init();utOnLoad();", and an empty attribute becomes "utOnLoad();".
			if ((!onload.equals(""))&&(!onload.endsWith(";"))){
				onload = onload + ";";
			}
			onload = onload + "utOnLoad();"; 
			tag.setProperty("onload", onload);
			modified = true;
		}
	}

	public void endElement(TagElement tag) {
		if (tag.getTag() != null && tag.getTag().equalsIgnoreCase("head")) {
			//first, get rid of an existing reference to utonload.js
			List kids = tag.getChildren();
			// Only the first script whose src contains utonload.js is removed. The k-- keeps the
			// index in step after the removal, before the break.
			for (int k=0; k<kids.size(); k++){
				if (kids.get(k) instanceof TagElement){
					TagElement kid = (TagElement)kids.get(k);
					if ( kid.getTag().equals("script") && kid.getProperty("src").contains("utonload.js")) {
						kids.remove(k--);
						break;
					}
				}
			}
			Properties props = new Properties();
			props.setProperty("language", "JavaScript");
			// The src is backPath followed by the script path, so shouldModify must run before the
			// head element ends.
			props.setProperty("src", backPath + "/com.ibm.ut.help.common/scripts/utonload.js");
			TagElement script = new TagElement("script", props);
			// The comment child gives the script element some content, so it is not empty.
			script.addChild("<!-- -->");
			
			tag.addChild(script);
			modified = true;
		}
	}
	
	public void characters(TagElement parent, String chars) {}
	public void comment(String chunk) {}


	public boolean isEnabled() {
		if ( configs.length > 0 ) {
			return true;
		}
		return false;
	}

	public void setParser(TagParser parser) {}

	public boolean shouldModify(HttpServletRequest request) {
		baseURL = HTMLUtil.getICBaseURL(request);
		backPath = URLUtil.getBackpath(request.getPathInfo());
		return true;
	}

	public boolean didModify() {
		return modified;
	}

}
