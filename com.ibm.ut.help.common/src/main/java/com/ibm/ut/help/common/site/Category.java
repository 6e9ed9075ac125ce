package com.ibm.ut.help.common.site;

import com.ibm.ut.help.parser.json.JSONElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a configurable category of features contained in a site.
 */
public class Category {

	public final static String CATEGORY = "category"; //$NON-NLS-1$
	
	private String name;
	private String label;
	private String description;
	private List<Feature> features = new ArrayList<Feature>();
	private List<Category> requirements = new ArrayList<Category>();
	
	/**
	 * Create a named category
	 * 
	 * @param name category name
	 */
	public Category(String name){
		this(name, name);
	}

	/**
	 * Create a named category with the specified label
	 * 
	 * @param name category name
	 * @param label category label
	 */
	public Category(String name, String label){
		this.name = name;
		this.label = label;
	}
	
	public boolean isTranslation(){
		for(int f=0; f<features.size(); f++){
			if(features.get(f).isTranslation()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Get a list of features in this category
	 * 
	 * @return list of features
	 */
	public List getFeatures() {
		return features;
	}
	
	/**
	 * Add a feature to the category
	 * 
	 * @param feature feature
	 */
	public void addFeature(Feature feature){
		features.add(feature);
	}

	/**
	 * Get the category name
	 * 
	 * @return category name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set the category name
	 * 
	 * @param name name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get the category label
	 * 
	 * @return label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set the category label
	 * 
	 * @param label category label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Get the category description
	 * 
	 * @return description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Set the category description
	 * @param description description
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Get the name of the category
	 * 
	 * @return category name
	 */
	@Override
	public String toString(){
		return name;
	}
	
	/**
	 * Add a category as a dependency for this category
	 * 
	 * @param category dependency
	 */
	public void dependOn(Category category){
		if(!requirements.contains(category)){
			requirements.add(category);
		}
	}
	
	/**
	 * Get a list of dependencies for this category
	 * 
	 * @return categories
	 */
	public List<Category> getRequirements(){
		return requirements;
	}
	
	/**
	 * Get the dependencies for this category as a comma separated string
	 * 
	 * @return category names
	 */
	public String getReqString(){
		return requirements.toString().substring(1, requirements.toString().length()-1);
	}

	/**
	 * Check if categories are the same. Compare the name.
	 * 
	 * @param candidate category
	 * @return true if categories are equal
	 */
	@Override
	public boolean equals(Object candidate) {
		if(!(candidate instanceof Category)){
			return false;
		}
		
		return getName().equals(((Category)candidate).getName());
	}
	
	/**
	 * Convert this category to a JSON element and return it.
	 * 
	 * @param parent parent site
	 * @return category element
	 */
	public JSONElement toJSON(Site parent){
		JSONElement json = new JSONElement();
		json.setProperty("title", getName()); //$NON-NLS-1$
		json.setProperty("link", parent.getURI()); //$NON-NLS-1$
		json.setProperty("uid", parent.getUID()+"->"+getName()); //$NON-NLS-1$ //$NON-NLS-2$
		json.setProperty("type", CATEGORY); //$NON-NLS-1$
		json.setProperty("dependency", requirements.toString().substring(1, requirements.toString().length()-1)); //$NON-NLS-1$
		return json;
	}
}
