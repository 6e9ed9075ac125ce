package com.ibm.ut.widget.search.engine.syndication;

import com.ibm.ut.help.common.web.ProxyUtil;

import java.net.URL;
import java.util.Properties;

/**
 * Holds its own fields; the inherited Properties table is not used for them.
 */
public class Feed extends Properties {

	private String url;
	private String name, type;
	private boolean enabled;
	private int version;
	private boolean showDescriptions = true;
	private String description;
	
	public Feed() {
		
	}
	
	public Feed(String name, String url, boolean enabled, int version, String type) {
		this.url = url;
		this.name = name;
		this.enabled = enabled;
		this.version = version;
		this.type = type;
	}
	
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	/**
	 * @return the version
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public boolean showDescriptions() {
		return showDescriptions;
	}

	public void setShowDescriptions(boolean showDescriptions) {
		this.showDescriptions = showDescriptions;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public boolean testConnection() {
		try {
			// Every ${query} placeholder becomes "test" so the template turns into a fetchable
			// URL.
			URL feedURL = new URL(getUrl().replaceAll("\\$\\{query\\}", "test"));
			ProxyUtil.getStream(feedURL).close();
			return true;
			
		} catch(Exception e){
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.util.Hashtable#toString()
	 */
	public String toString() {
		return name + "=" + url + "," + enabled;
	}
	
	/**
	 * @return XML representation of the search feed
	 */
	public String toXML() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("    <item>\n");
		buffer.append("      <title>" + escape(getName()) + "</title>\n");
		buffer.append("      <version>" + getVersion() + "</version>\n");
		buffer.append("      <link>" + escape(getUrl()) + "</link>\n");
		buffer.append("      <enabled>" + isEnabled() + "</enabled>\n");
		buffer.append("      <description>" + escape(getDescription()) + "</description>\n");
		buffer.append("      <showDescriptions>" + showDescriptions() + "</showDescriptions>\n");
		buffer.append("      <type>" + escape(getType()) + "</type>\n");
		buffer.append("      <pubDate></pubDate>\n");
		buffer.append("    </item>\n");
		return buffer.toString();
	}

	/**
	 * @return the text with its markup characters written as XML entities, as FeedsParser reads them back
	 */
	static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
