/*
 * Appends to each topic body a div of class dynamicFooter. The div holds the HTML fragments of
 * every topicFooter contribution whose matchesTopics regex matches the request URI. Contributions
 * are read once, in the constructor. shouldModify records the request path, which endElement
 * needs, and turns the modifier on only when at least one contribution exists. Each fragment is
 * read from a file in the contributing bundle and wrapped in its own footerTopicModifier div.
 */
package com.ibm.ut.help.common.topic.modifiers;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.common.ITopicModifier;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.common.web.LocaleUtil;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * A topic modifier for inserting HTML footer fragments into topic documents
 *
 *
 */
public class FooterTopicModifier implements ITopicModifier{

	private IConfigurationElement[] configs;
	private Locale locale;
	private String path;
	private boolean modified = false;
	
	public FooterTopicModifier(){
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		configs = registry.getConfigurationElementsFor("com.ibm.ut.help.common.topicFooter");
	}
	
	/**
	 * Reads the file named by the html attribute from the bundle named by the plugin attribute,
	 * line by line, ending each line with a newline. Any failure is logged, and the method returns
	 * whatever was read before the failure.
	 */
	public String loadFooter( IConfigurationElement config ) {
		StringBuffer buffer = new StringBuffer();
		try {
			Bundle bundle = Platform.getBundle( config.getAttribute("plugin") );
			URL url = bundle.getEntry( config.getAttribute("html") );
			InputStream in = url.openStream();
			BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
			String line;
			while (( line = br.readLine()) != null ) {
				buffer.append(line).append("\n");
			}
			in.close();
		} catch (Exception e) {
			Activator.logError( "Could not load footer in " +
					config.getAttribute("plugin"), e );
		}
		return buffer.toString();
	}
	
	@Override
	public void startElement(TagElement element) {
		
	}
	
	public void endElement(TagElement element){
	
		// A body that already holds a dynamicFooter div is left alone, so running the modifier
		// twice on a page does not add a second footer.
		if ( element.getTag().equals("body") && !alreadyHasFooter( element )){
			//--- make the new footer
			Properties props = new Properties();
			props.setProperty( "class", "dynamicFooter" );
			TagElement newFooter = new TagElement( "div", props );
			
			// Every matching contribution is used, in registry order. The dynamicFooter div is
			// appended even when none match, but modified is set only when a non-empty fragment is
			// added.
			for ( int c = 0; c < configs.length; c++ ) {
				String regex = configs[c].getAttribute( "matchesTopics" );
				if ( path.matches( regex ) ) {
					String footer = loadFooter( configs[c] );
					if ( !footer.equals("")) {
						newFooter.addChild( "<div class=\"footerTopicModifier\">" + footer + "</div>" );
						modified = true;
					}
				}
			}
			element.addChild(newFooter);
		}
	}
	
	public void characters( TagElement parent, String chars ) {
		
	}
	
	public void comment( String chunk ) {
		
	}
	
	/**
	 * Looks only at the direct children of body and matches the class by substring, so a class
	 * such as "dynamicFooterX" also counts.
	 */
	private boolean alreadyHasFooter( TagElement element ){
		List kids = element.getChildren();
		for ( int k = 0; k < kids.size(); k++ ) {
			if ( kids.get(k) instanceof TagElement ) {
				if ( ((TagElement)kids.get(k)).getTag() !=null && ((TagElement)kids.get(k)).getTag().equals( "div" ) && 
						((TagElement)kids.get(k)).getProperty("class").contains( "dynamicFooter" ) ) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean isEnabled() {
		return Preferences.get("com.ibm.ut.help.common", "topicFootersEnabled").equals("true");
	}

	@Override
	public boolean shouldModify(HttpServletRequest request) {
		locale = LocaleUtil.getLocale(request);
		path = request.getRequestURI();
		if ( configs.length > 0 ) {
			return true;
		}
		return false;
	}

	@Override
	public void setParser(TagParser parser) {
		
	}

	@Override
	public boolean didModify() {
		return modified;
	}
}
