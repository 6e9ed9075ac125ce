/*
 * Maps category names to replacement categories declared under the categorymapping extension point
 * of the Eclipse extension registry. The table is built on the first call to getMap and kept in a
 * static field. The static listener clears that field on every content change event, so the next
 * lookup reads the registry again.
 */
package com.ibm.ut.help.common.ic;

import com.ibm.ut.help.common.IContentChangeListener;
import com.ibm.ut.help.common.event.ContentChangeEvent;
import com.ibm.ut.help.common.event.ContentChangeEventManager;

import java.util.Hashtable;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

public class CategoryMap
{
	static
	{
		// drop the cached map whenever content changes so it is rebuilt on next use
		ContentChangeEventManager.addContentChangeListener(new IContentChangeListener()
		{
			public void contentChanged(ContentChangeEvent e)
			{
				map = null;
			}
		});
	}
	
	/**
	 * Null until the first getMap call and again after each content change.
	 */
	private static Hashtable<String, String>	map					= null;
	
	public static Hashtable<String, String> getMap()
	{
		if(map == null)
			map = initializeMap();
		return map;
	}
	
	private static Hashtable<String, String> initializeMap()
	{
		IConfigurationElement[] configs = Platform.getExtensionRegistry().getConfigurationElementsFor(
				"com.ibm.ccl.ua.generators.sitexml.categorymapping"); // $NON-NLS$
		Hashtable<String, String> map = new Hashtable<String, String>();
		for(int c = 0; c < configs.length; c++)
		{
			String from  = configs[c].getAttribute("initial_category");
			String to    = configs[c].getAttribute("map_to_category");
			// A later element with the same initial_category overwrites an earlier one, and
			// Hashtable throws NullPointerException if either attribute is missing.
			map.put(from, to);
		}
		return map;
	}

	public static String getMappedCategory(String category)
	{
		// Falls back to the input when no mapping exists, so an unmapped "news" returns "news".
		return (getMap().get(category) != null ? getMap().get(category) : category);
	}
}
