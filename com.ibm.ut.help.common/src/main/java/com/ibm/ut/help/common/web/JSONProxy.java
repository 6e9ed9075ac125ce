/*
 * Turns one proxy setting into a JSON element. Type, host, port, user id, password, provider and a
 * combined id are written as strings, with missing values as empty strings, and the authentication
 * flag is written as a boolean.
 */
package com.ibm.ut.help.common.web;

import com.ibm.ut.help.parser.json.JSONElement;

import org.eclipse.core.net.proxy.IProxyData;

/**
 * Converts a proxy to a JSON representation.
 */
public class JSONProxy {

	private IProxyData data;
	private String provider;
	
	public JSONProxy(IProxyData data, String provider){
		this.data = data;
		this.provider = provider;
	}
	
	public JSONElement toJSON(){
		
		JSONElement element = new JSONElement();
		
		String type = (data.getType() != null) ? data.getType() : "";
		String host = (data.getHost() != null) ? data.getHost() : "";
		// A port of -1 marks an unset port and is written as "".
		String port = (data.getPort() != -1) ? data.getPort() + "" : "";
		boolean auth = data.isRequiresAuthentication();
		String user = (data.getUserId() != null) ? data.getUserId() : "";
		String pass = (data.getPassword() != null) ? data.getPassword() : "";
	
		element.setProperty("type", type);
		element.setProperty("host", host);
		element.setProperty("port", port);
		element.put("requiresAuthentication", new Boolean(auth));
		
		element.setProperty("userid", user);
		element.setProperty("password", pass);
		
		element.setProperty("provider", provider);
		// The id joins type and provider with a hyphen, so "HTTP" with provider "Native" gives
		// "HTTP-Native".
		element.setProperty("id", type + "-" + provider);
		
		return element;
		
	}
	
	
}
