package com.ibm.ut.help.common.site;

import com.ibm.ut.help.common.Activator;
import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A single feature.xml from the plugin tree
 * 
 */
public class Feature {

	public final static String UADELIVERY_PROPERTIES = "uadelivery.properties"; //$NON-NLS-1$
	
	public final static String INCLUDE_IN_UPDATE = "includeInUpdate"; //$NON-NLS-1$

	private String version;
	private String name;
	private Category category = null;
	private Properties props = new Properties();

	/**
	 * Create feature with name
	 * 
	 * @param name feature name
	 */
	public Feature(String name){
		this.name = name;
	}
	
	/**
	 * Create a feature from folder or zip
	 * 
	 * @param file folder or zip containing feature.xml
	 * @throws IOException 
	 */
	public Feature(File file) throws IOException{
		FeatureParser parser = new FeatureParser();
		InputStream featurexml;
		InputStream uadeliveryproperties = null;
		ZipFile zip = null;
		
		if(file.isDirectory()){
			featurexml = new FileInputStream(new File(file, "feature.xml")); //$NON-NLS-1$
			File ua = new File(file, UADELIVERY_PROPERTIES);
			if(ua.exists()){
				uadeliveryproperties = new FileInputStream(ua);
			}
		}
		else{
			zip = new ZipFile(file);
			featurexml = zip.getInputStream(zip.getEntry("feature.xml")); //$NON-NLS-1$
			ZipEntry ua = zip.getEntry(UADELIVERY_PROPERTIES);
			if(ua!=null){
				uadeliveryproperties = zip.getInputStream(ua);
			}
		}
		try {
			parser.parse(featurexml);
		} catch (Exception e) {
			Activator.logWarning("Could not parse feature: "+file, e); //$NON-NLS-1$
		}
		featurexml.close();
		
		if(uadeliveryproperties!=null){
			try {
				props.load(uadeliveryproperties);
			} catch (Exception e) {
				Activator.logWarning("Could not load "+UADELIVERY_PROPERTIES+" for feature: "+file, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
			uadeliveryproperties.close();
		}
		if(zip!=null){
			zip.close();
		}
	}
	
	/**
	 * Create a named feature with the specified version
	 * 
	 * @param name feature name
	 * @param version feature version
	 */
	public Feature(String name, String version){
		this.name = name;
		this.version = version;
	}
	
	public String getProperty(String key){
		return props.getProperty(key);
	}
	
	/**
	 * Check if this is a translation feature
	 */
	public boolean isTranslation(){
		if(name.endsWith(".nl") || //$NON-NLS-1$
				name.endsWith(".nl2") || name.endsWith(".nl2bidi") || //$NON-NLS-1$ //$NON-NLS-2$
				name.endsWith(".nls") || //$NON-NLS-1$
				name.endsWith(".nls1") || name.endsWith(".nls2") || name.endsWith(".nls2bidi")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return true;
		}
		return false;
	}
	
	/**
	 * Get the category containing this feature
	 * 
	 * @return category
	 */
	public Category getCategory(){
		return category;
	}
	
	/**
	 * Set the category containing this feature
	 */
	public void setCategory(Category category){
		this.category = category;
	}

	/**
	 * Get the feature version
	 * 
	 * @return feature version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Set the feature version
	 * 
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Get the feature ID
	 * 
	 * @return feature ID
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set the feature ID
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Get the feature name
	 * 
	 * @return feature name
	 */
	@Override
	public String toString(){
		return getName();
	}
	
	/**
	 * Parser for feature.xml
	 */
	private class FeatureParser extends TagAdapter{

		/**
		 * Receives notification of the start of an element.
		 */
		public void startElement(TagElement element) {
			if(element.getTag().equals("feature")){ //$NON-NLS-1$
				setName(element.getProperty("id")); //$NON-NLS-1$
				setVersion(element.getProperty("version")); //$NON-NLS-1$
			}
		}
	}
}
