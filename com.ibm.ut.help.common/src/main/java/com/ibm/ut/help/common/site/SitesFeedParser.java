/*
 * Builds a list of sites from a feed as the tag parser reports the text of each child of an item
 * element. A title starts or reuses a parent site of type publicsite, keyed by name, and a version
 * adds a child site under that parent. A link sets the URI of both the parent and the latest child
 * and looks up the child's favourite state, while an id sets the parent's id. The callbacks depend
 * on title coming before version, and version before link, within each item.
 */
package com.ibm.ut.help.common.site;

import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A parser for delivering site information from an Atom feed 
 *
 */
public class SitesFeedParser extends TagAdapter {
	
	private Site currentSite;
	private Site currentChild;
	
	private List<Site> namedSites = new ArrayList<Site>();
	
	
	/**
	 * Returns the existing site with this exact name, or creates and records a new one. Items that
	 * share a title therefore merge into one parent whose children accumulate.
	 */
	private Site getNamedSite(String name){
		for(int n=0; n<namedSites.size(); n++){
			if(namedSites.get(n).getName().equals(name)){
				return namedSites.get(n);
			}
		}
		Site site = new Site();
		site.setName(name);
		namedSites.add(site);
		return site;
	}

	public void characters(TagElement element, String chars){
		if(element.getTag()==null){
			return;
		}
		
		if(element.getTag().equals("title") && this.parser.getParentTag().getTag().equals("item")){
			currentSite = getNamedSite(chars);
			currentSite.setType("publicsite");
		}else if(element.getTag().equals("version") && this.parser.getParentTag().getTag().equals("item")){
			currentChild = new Site();
			currentChild.setParent(currentSite);
			currentChild.setName(chars);
			currentChild.setType("site");
			currentSite.addChild(currentChild);
		}else if(element.getTag().equals("link") && this.parser.getParentTag().getTag().equals("item")){
			// Each link overwrites the parent's URI, so the parent ends up with the URI of the
			// last version read.
			currentSite.setURI(chars);
			currentChild.setURI(chars);
			currentChild.setFavorite(FavoritesService.isFavorite(currentChild.getUID(), currentChild.getURI()));
		}else if(element.getTag().equals("id") && this.parser.getParentTag().getTag().equals("item")){
			this.currentSite.setId(chars);
		}
		
	}
	
	public void endElement(TagElement element){
		if(element.getTag()!=null && element.getTag().equalsIgnoreCase("item")){
			// Only the parent is cleared at the end of an item; currentChild keeps the last child.
			currentSite=null;
		}
	}
	
	/**
	 * Returns the parser's own list, not a copy.
	 */
	public List<Site> getSites(){
		return namedSites;
	}
	
}
