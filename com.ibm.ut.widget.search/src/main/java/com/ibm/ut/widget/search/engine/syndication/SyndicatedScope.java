/*
 * Builds a search scope for an engine id, taking its name and parameters from the first source
 * that knows the id. The Eclipse searchEngine extension contributions are tried first, then the
 * engines from SearchEngineParser, matched by engine type. In the second case,
 * getAssociatedProducts decides the addedSearchTerms parameter. If nothing matches, the name stays
 * null and there are no parameters.
 */
package com.ibm.ut.widget.search.engine.syndication;

import com.ibm.ut.widget.search.engine.SearchEngine;
import com.ibm.ut.widget.search.engine.SearchEngineParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.help.search.ISearchScope;
import org.eclipse.help.ui.internal.views.ScopeSetManager;
import org.eclipse.help.ui.internal.views.ScopeState;

public class SyndicatedScope implements ISearchScope {

    private String engineId;
    private String name;
    private Properties params = new Properties();
    
    public SyndicatedScope(final String engineId)  {
        this.engineId = engineId;
        
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] configs = registry.getConfigurationElementsFor("org.eclipse.help.ui.searchEngine");
        for(int c = 0; c < configs.length; c++) {
            // A matching engine element supplies its label as the name and each param child as a
            // parameter, and the early return skips the fallback below.
            if(configs[c].getAttribute("id").equals(engineId) && configs[c].getName().equals("engine")) {
                name = configs[c].getAttribute("label");
                IConfigurationElement[] kids = configs[c].getChildren();
                for(int k = 0; k < kids.length; k++) {
                    if(kids[k].getName().equals("param")) {
                        params.setProperty(kids[k].getAttribute("name"), kids[k].getAttribute("value"));
                    }
                }
                return;
            }
        }

        List<SearchEngine> engines = SearchEngineParser.getEngines();
        for(int f = 0; f < engines.size(); f++) {
            // Spaces in an engine name become underscores after the package prefix, so an engine
            // named "My Engine" matches an id whose part before the last dot ends in ".My_Engine".
            String engineTypeId = "com.ibm.ut.widget.search." + (engines.get(f)).getName().replaceAll(" ", "_");
            if(getEngineType().equals(engineTypeId)) {
                name = engines.get(f).getName();
                List<String> products = getAssociatedProducts();
                // Exactly one associated product becomes the added search term; zero or several
                // fall back to a fixed default string.
                String query = products.size() == 1 ? products.get(0) : "IBM Rational";
                params.setProperty("addedSearchTerms", query);
                return;
            }
            
        }
    }
    
    public String getEngineId() {
        return engineId;
    }
    
    public String getEngineType() {
        // Drops the last dot-separated part of the id, so "a.b.c.2" gives "a.b.c"; an id with no
        // dot makes substring throw.
        return engineId.substring(0, engineId.lastIndexOf("."));
    }
    
    public String getName() {
        return name;
    }
    
    public String getParam(String name) {
        return params.getProperty(name);
    }
    
    public List<String> getAssociatedProducts() {
        List<String> products = new ArrayList<String>();
        
        try {
            ScopeSetManager manager = ScopeState.getInstance().getScopeSetManager();
            File file = new File(com.ibm.ut.widget.search.scope.ScopeSetManager.SCOPE_STORE, 
                        manager.getActiveSet().getName() + ".pref");
            BufferedReader br = new BufferedReader(new FileReader(file));
            
            String line;
            while ((line = br.readLine()) != null) {
                // Each products line adds its comma-separated values trimmed, so a value of "A, B"
                // yields A and B; an empty value still adds one empty string.
                if(line.startsWith("ibm.products=")) {
                    line = line.substring(line.indexOf("=") + 1);
                    String[] split = line.split(",");
                    for(int s = 0; s < split.length; s ++) {
                        products.add(split[s].trim());
                    }
                }
            }
            
        } catch(Exception e) {
            // A missing pref file or a read error is printed and keeps whatever was read so far.
            e.printStackTrace();
        }
        
        
        if(products.isEmpty()) {
            products = SyndicatedScopeFactory.getInstalledProducts();
        }
        
        return products;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return name + " (" + engineId + ")";
    }
}
