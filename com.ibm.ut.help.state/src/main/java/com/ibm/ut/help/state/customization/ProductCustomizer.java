package com.ibm.ut.help.state.customization;

import com.ibm.ut.help.state.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;

import org.osgi.framework.Bundle;

public class ProductCustomizer {
	
	public static final String ROOT = "/"; //$NON-NLS-1$
	
	public static final String PLUGIN_CUSTOMIZATION_INI = "plugin_customization.ini"; //$NON-NLS-1$
	
	/**
	 * Gathers plugin_customization.ini from the root of every installed bundle into one
	 * customizations document. findEntries returns null when a bundle has none.
	 */
	public static String serializePluginCustomizations() throws IOException {
		StringBuffer result = new StringBuffer();
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<customizations>\n"); //$NON-NLS-1$
		Bundle[] bundles = Activator.getContext().getBundles();
		for (int b = 0; b < bundles.length; b++) {
			// false means no recursion, so only the bundle root is searched.
			Enumeration e = bundles[b].findEntries(ROOT, PLUGIN_CUSTOMIZATION_INI, false);
			while(e != null && e.hasMoreElements()) {
				result.append(serialize(bundles[b].getSymbolicName(), (URL) e.nextElement()));
			}
		}
		result.append("</customizations>\n"); //$NON-NLS-1$
		return result.toString();
	}

	/**
	 * Serialize a plugin_customization fragment.
	 * @param bundleID
	 * @param pluginCustomization
	 * @return serialized fragment
	 * @throws IOException
	 */
	private static String serialize(String bundleID, URL pluginCustomization) throws IOException {
		StringBuffer buffer = new StringBuffer();
		// Each file becomes one bundle element with a single customization element that holds
		// every key as an attribute.
		buffer.append("\t<bundle name=\""+bundleID+"\">\n"); //$NON-NLS-1$ //$NON-NLS-2$		
		buffer.append("\t\t<customization"); //$NON-NLS-1$
		BufferedReader br = new BufferedReader(new InputStreamReader(pluginCustomization.openStream()));
		String line;
		while ((line = br.readLine()) != null)   {
			// Lines starting with '#' and lines without '=' add nothing.
			if (line.startsWith("#")) { //$NON-NLS-1$
				continue;
			}
			if (line.contains("=")) { //$NON-NLS-1$
				// split at the first '=' only, values may contain '=' themselves
				String[] prop = line.split("=", 2); //$NON-NLS-1$
				if (prop.length == 1) {
					prop = new String[] {prop[0],""}; //$NON-NLS-1$
				} 
				// Example: "a.b=x=1" becomes a.b="x=1".
				buffer.append("\n\t\t\t"+prop[0]+"=\""+prop[1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")+"\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$
			}
		}
		buffer.append("/>\n"); //$NON-NLS-1$
		buffer.append("\t</bundle>\n"); //$NON-NLS-1$
		br.close(); 
		return buffer.toString();
	}
}
