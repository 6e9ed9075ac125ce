/*
 * Reads an update-site XML document through TagParser callbacks into features, named categories
 * and a repository URI, and caches one parser per resource. startElement makes a Feature per
 * feature tag, attaches the current feature to each category tag that follows it, and fills in
 * category-def entries. characters picks up category descriptions and the uri text, and comment
 * flags dependency information. Categories are created on first mention by name, so a use before
 * the definition shares one object with it.
 */
package com.ibm.ut.help.common.site;

import com.ibm.ut.help.common.io.Resource;
import com.ibm.ut.help.common.web.HTMLUtil;
import com.ibm.ut.help.parser.ITagHandler;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class SiteXMLParser implements ITagHandler {
	
	/**
	 * Keyed by the resource's toString; a cached parser is returned as it is, so the file is not
	 * read again.
	 */
	private static Hashtable<String, SiteXMLParser> parsers = new Hashtable<String, SiteXMLParser>();
	private Hashtable<String, Category> categoryTable = new Hashtable<String, Category>();
	
	private Feature feature = null;
	private Category category = null;
	private String uri = null;
	
	
	private List<Feature> features = new ArrayList<Feature>();
	private TagParser parser;
	private boolean dependencyInfoPresent = false;
	
	private SiteXMLParser(){
		
	}
	
	public static URI formatSitePath( String site ) throws URISyntaxException {
		site = HTMLUtil.decode(site);
		site = HTMLUtil.replaceAll(site, "\\\\", "/");
		if (!site.endsWith("/")) {
			site += "/";
		}
		if (site.startsWith("http") && !site.endsWith("site/")) {
			site += "site/";
		}
		
		return site.startsWith("http") ? new URI(site) : new URI("file:///" + site);
	}
	
	public static SiteXMLParser parse(Site site) throws IOException{
		site.getSiteXML();
		return SiteXMLParser.parse(site.getSiteXML()) ;
	}
	
	public static SiteXMLParser parse(Resource siteXML) throws IOException{
		SiteXMLParser p = parsers.get(siteXML.toString());
		if(p==null){
			p = new SiteXMLParser();
			p.parse(siteXML.getStream());
			parsers.put(siteXML.toString(), p);
		}
		return p;
	}
	
	
	public void parse(InputStream in) throws IOException {
		parser = new TagParser();
		parser.parse(in, this);
	}

	public void startElement(TagElement element) {
		if(element.getTag().equals("feature")){
			this.feature = new Feature(element.getProperty("id"), element.getProperty("version"));
			this.features.add(feature);
		}else if(element.getTag().equals("category")){
			Category c = getCategory(element.getProperty("name"));
			if(!element.getProperty("depends").equals("")){
				c.dependOn(getCategory(element.getProperty("depends")));
			}
			// A category tag belongs to the most recent feature tag, so one must come before it.
			this.feature.setCategory(c);
			c.addFeature(feature);
		}else if(element.getTag().equals("category-def")){
			this.category = getCategory(element.getProperty("name"));
			this.category.setLabel(element.getProperty("label"));
			if(!element.getProperty("depends").equals("")){
				category.dependOn(getCategory(element.getProperty("depends")));
			}
		}
	}
	
	public void characters(TagElement element, String chars) {
		chars=chars.trim();
		// Descriptions count only directly inside category-def and go to the category defined most
		// recently.
		if(element.getTag().equals("description") && this.parser.getParentTag().getTag().equals("category-def")){
			this.category.setDescription(chars);
		}
		
		if(element.getTag().equals("uri")){
			uri=chars;
		}
	}
	
	public void comment(String chunk){
		if(chunk.contains("Dependencies Included")){
			this.dependencyInfoPresent=true;
		}
	}
	
	public List<Feature> getFeatures(){
		return features;
	}
	
	public String getRepository(){
		return uri;
	}

	public void endElement(TagElement element) {
		
	}
	
	/**
	 * The order follows Hashtable enumeration, not the order of the document.
	 */
	public List<Category> getCategories() {
		List<Category> categories = new ArrayList<Category>();
		Enumeration<Category> elements = this.categoryTable.elements();
		while(elements.hasMoreElements()){
			categories.add(elements.nextElement());
		}
		return categories;
	}
	
	public List<String> getCategoryNames() {
		List<String> categories = new ArrayList<String>();
		Enumeration<Category> elements = this.categoryTable.elements();
		while(elements.hasMoreElements()){
			categories.add(elements.nextElement().toString());
		}
		return categories;
	}
	
	/**
	 * Get-or-create by name, so a depends reference to a category defined later resolves to the
	 * same object.
	 */
	private Category getCategory(String name){
		Category c = this.categoryTable.get(name);
		if(c==null){
			c = new Category(name);
			this.categoryTable.put(name, c);
		}
		return c;
	}

	public boolean isDependencyInfoPresent() {
		return dependencyInfoPresent;
	}
	
}
