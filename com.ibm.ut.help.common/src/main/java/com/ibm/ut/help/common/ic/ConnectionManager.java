/*
 * Converts information-center settings between the JSON exchanged with clients and the list of IC
 * objects held by ICPreferences. Incoming JSON is read from its "items" array, each entry becomes
 * an IC, and the whole list is stored in one call. Outgoing JSON wraps the serialized entries with
 * label and identifier keys.
 */
package com.ibm.ut.help.common.ic;

import com.ibm.ut.help.common.io.DuplicateDataException;
import com.ibm.ut.help.common.prefs.ICPreferences;
import com.ibm.ut.help.parser.json.JSONElement;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConnectionManager {
	
	// Updates the IC settings with the JSON passed in
	public static void setICs(JSONElement json) throws DuplicateDataException{
		List ics = (ArrayList)json.get("items");
		
		List newICs = new ArrayList();
		
		for(int j=0; j<ics.size(); j++){
			JSONElement ic = (JSONElement)ics.get(j);
			try {
				// An entry whose href is malformed is skipped and only its stack trace printed.
				// The other entries are still kept.
				IC newIC = new IC(ic.getProperty("name"), ic.getProperty("href"), ic.getProperty("enabled").equalsIgnoreCase("true"));
				// IC.equals compares name, href and enabled together, so the same name with a
				// different href is not a duplicate. A duplicate throws before setICs runs, so
				// nothing is saved.
				if(newICs.contains(newIC)) throw new DuplicateDataException(newIC.getName());
				newICs.add(newIC);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		setICs(newICs);
	}
	
	// Updates the ICs from the given List of ICs
	public static void setICs(List ics){
		
		ICPreferences.setICs(ics);		
		
	}

	// Returns the configured ICs in JSON format
	public static JSONElement serializeICsJSON(){
		return serializeICsJSON(ICPreferences.getICs());
	}
	
	// Returns the default ICs in JSON format
	public static JSONElement serializeDefaultICsJSON(){
		return serializeICsJSON(ICPreferences.getDefaultICs());
	}
	
	public static JSONElement serializeICsJSON(List ics){
		List items = new ArrayList();
		
		for(int i=0; i<ics.size(); i++){
			items.add(serializeICJson((IC)ics.get(i)));
		}
		
		JSONElement top = new JSONElement();
		top.setProperty("label", "name");
		top.setProperty("identifier", "uid");
		top.put("items", items);
		
		return top;
	}
	
	// Returns the serialized JSON IC
	public static JSONElement serializeICJson(IC ic){
		JSONElement e = new JSONElement();
		// A fresh random uid is made on every call, so an IC's uid differs between responses.
		e.setProperty("uid", UUID.randomUUID().toString());
		e.setProperty("name", ic.getName());
		e.setProperty("href", ic.getHref());
		e.setProperty("enabled", ""+ic.isEnabled());
		return e;
	}
	
}
