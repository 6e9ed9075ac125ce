/*
 * Appends a "Version: …" span to running-footer spans of a topic. The version comes from the
 * bundles named by topicVersion extensions, which the constructor reads once. isEnabled checks a
 * preference. shouldModify records the request locale for the label and returns false when no
 * extension exists. endElement then adds the span unless one is already present, and getICVersion
 * computes the version once and caches it for later calls.
 */
package com.ibm.ut.help.common.topic.modifiers;

import com.ibm.ut.help.common.ITopicModifier;
import com.ibm.ut.help.common.MessageLibrary;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.web.LocaleUtil;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Adds the product version number to the running footer of the document.
 */
public class VersionTopicModifier implements ITopicModifier {

	private IConfigurationElement[] configs;
	private Preferences prefs = new Preferences("com.ibm.ut.help.common");
	private String version = null;
	private Locale locale;
	private boolean modified = false;
	
	public VersionTopicModifier(){
		configs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.ut.help.common.topicVersion");
	}
	
	/**
	 * Returns the version string of this instance.
	 * @return version string of this instance
	 */
	public String getICVersion(){
		
		// The computed string is cached, so later calls skip the bundle lookup and sort.
		if(version != null) return version;
		
		Version[] versions = new Version[configs.length];
		
		/*Figure out latest plug-in in extensions*/
		for(int c=0;c<configs.length;c++){
			String pluginID = configs[c].getAttribute("productPlugin");
			Bundle myPlugin = Platform.getBundle(pluginID);
			// A bundle that is not installed counts as 0.0.0, so it sorts lowest.
			versions[c] = (myPlugin != null) ? myPlugin.getVersion() : new Version(0,0,0);
		}
		
		// The sort is ascending, so the last entry is the highest version.
		Arrays.sort(versions, new VersionComparator());
		// The qualifier is kept only when exactly one extension exists and its attribute is
		// "true".
		boolean includeQualifier = configs.length == 1 ? configs[0].getAttribute("includeQualifier").equals("true") : false;
		version = versions[versions.length-1].toString();
		// Without the qualifier, the last dot-separated segment is cut, so "1.2.3.beta" becomes
		// "1.2.3".
		version = includeQualifier ? version : version.substring(0,version.lastIndexOf("."));
		return version;
	}
	
	private class VersionComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			return ((Version)arg0).compareTo((Version)arg1);
		}	
	}
	
	public void startElement(TagElement thisElement) {}

	public void endElement(TagElement element) {
		// The duplicate check keeps the label from being added twice when an element ends again.
		if(element.getTag().equals("span") &&  element.getProperty("class").contains("runningfooter") && !alreadyHasVersion(element)){
			Properties props = new Properties();
			props.setProperty("class", "topicVersionDescription");
			TagElement span = new TagElement("span", props);
			span.addChild(MessageLibrary.getString("Version", locale) + ": " + getICVersion());
			element.addChild(span);
			modified = true;
		}
	}
	
	/**
	 * Only direct children are scanned, not deeper descendants.
	 */
	private boolean alreadyHasVersion(TagElement element){
		List kids = element.getChildren();
		for(int k=0;k<kids.size();k++){
			if(kids.get(k) instanceof TagElement && ((TagElement)kids.get(k)).getTag() != null && ((TagElement)kids.get(k)).getTag().equals("span") && ((TagElement)kids.get(k)).getProperty("class").contains("topicVersionDescription")){
				return true;
			}
		}
		return false;
	}

	public void characters(TagElement element, String chars) {}

	public void comment(String chunk) {}

	public boolean isEnabled() {
		// Only the exact preference value "true" enables this modifier.
		return prefs.get("topicVersionsEnabled").equals("true");
	}

	public boolean shouldModify(HttpServletRequest req) {
		// The stored locale picks the language of the "Version" label in endElement, so this call
		// must come first.
		locale = LocaleUtil.getLocale(req);
		/*Only off when version configuration missing*/
		return (configs.length > 0) ? true : false;
	}

	public void setParser(TagParser parser) {}
	
	public boolean didModify() {
		return modified;
	}

}
