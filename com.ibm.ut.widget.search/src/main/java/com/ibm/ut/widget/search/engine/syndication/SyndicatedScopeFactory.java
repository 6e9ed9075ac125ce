/*
 * Supplies SyndicatedScope instances to the help search and lists the product names contributed to
 * the preference harvester extension point.
 */
package com.ibm.ut.widget.search.engine.syndication;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.search.ISearchScope;
import org.eclipse.help.ui.ISearchScopeFactory;
import org.eclipse.jface.preference.IPreferenceStore;

public class SyndicatedScopeFactory implements ISearchScopeFactory {

    /**
     * The preference store and the parameters are not used; the scope is built from engineId
     * alone.
     */
    public ISearchScope createSearchScope(IPreferenceStore store, String engineId, Dictionary parameters) {
        return new SyndicatedScope(engineId);
    }

    /**
     * Returns each contribution's name attribute in the order the registry gives them, or an empty
     * list when there are none; SyndicatedScope falls back to it for products.
     */
    public static List<String> getInstalledProducts() {
        List<String> products = new ArrayList<String>();
        
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] configs = registry.getConfigurationElementsFor("com.ibm.ccl.help.preferenceharvester.harvester");
        for(int c = 0; c < configs.length; c++) {
            products.add(configs[c].getAttribute("name"));
        }
        
        return products;
    }
}
