package com.ibm.ut.widget.search.engine;

import com.ibm.ut.widget.search.RuntimeConfigurationElement;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.help.ui.internal.views.EngineDescriptor;
import org.eclipse.help.ui.internal.views.EngineDescriptorManager;
import org.eclipse.help.ui.internal.views.EngineTypeDescriptor;

/**
 * Creates, removes, and otherwise manages the user-defined search engines.
 */
public class SearchEngineManager
{
	 public static int num=50;
	 public static EngineDescriptorManager edm=new EngineDescriptorManager();
	
	/**
	 * Constructs descriptors from the specified arguments
	 * 
	 * @param id the feed id, uses the format returned by createId(String)
	 * @param engineTypeId the engine type
	 * @param label the label (same label as the feed)
	 * @param description the feed description
	 * @param enabled the feed is enabled
	 * @return the EngineDescriptor constructed using the current settings
	 */
	public static EngineDescriptor createEngineDescriptor(String id, String engineTypeId, String label, String description, boolean enabled)
	{
    	RuntimeConfigurationElement desc=new RuntimeConfigurationElement("description");
    	desc.setValue(description);
    	RuntimeConfigurationElement config=new RuntimeConfigurationElement("engine");
    	config.setAttribute("enabled", ""+enabled);
    	config.setAttribute("engineTypeId",engineTypeId);
    	config.setAttribute("id", id);
    	config.setAttribute("label", label);
    	config.addChild(desc);    	
    	
    	EngineDescriptor ed=new EngineDescriptor(config);
    	ed.setUserDefined(true); // the user can delete it
    	EngineTypeDescriptor[] types=edm.getEngineTypes();
    	for (int t=0;t<types.length;t++)
    	{
    		if (types[t].getId().equals(engineTypeId))
    		{
    			ed.setEngineType(types[t]);
    		}
    	} 
    	
    	return ed;		
	}
	
    /*
     * Creates a feed id by replacing spaces in the title with underscores and prepending com.ibm.ut...
     * User ids must end in 88, example:
     * HACW EDRM => com.ibm.ut.widget.search.HACW_EDRM.88
     */
    public static String createId(String name)
    {
    	return "com.ibm.ut.widget.search."+name.replaceAll(" ", "_")+".88";
    }
    
    /**
     * Adds a new engine descriptor and saves the descriptors
     */
    public static void addEngine(EngineDescriptor ed)
    {
    	edm.add(ed);
    	edm.save();    	
    }
    
    /**
     * Removes the specified engine
     */
    public static void removeEngine(EngineDescriptor ed)
    {
    	edm.remove(ed);
    	edm.save();
    }
    
    /**
     * Returns all SearchEngines derived from the saved engine descriptors.
     * @return a list of SearchEngine objects
     */
    public static List<SearchEngine> getEngines()
    {
    	EngineDescriptor[] descriptors=edm.getDescriptors();
    	List<SearchEngine> engines=new ArrayList<SearchEngine>();
    	for (int d=0;d<descriptors.length;d++)
    	{
    		engines.add(new SearchEngine(descriptors[d]));
    	}
    	return engines;
    }    
}
