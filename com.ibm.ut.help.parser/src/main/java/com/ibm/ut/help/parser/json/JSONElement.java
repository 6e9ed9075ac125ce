package com.ibm.ut.help.parser.json;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.UUID;

/**
 * Extension of a Properties class to represent a JSON node in the parser.
 */
public class JSONElement extends Properties {

	private static final String OFFSET = "  ";
	
        /**
         * The constructor
         */
	public JSONElement() {
	}
	
        /**
         * The constructor.
         * @param p Properties
         */
	public JSONElement(Properties p) {
		setProperties(p);
	}
	
        /**
         * Copies the incoming Properties into this JSONElement, after
         * assigning a random "uid" property to the incoming Properties.
         * @param p the Properties
         */
	public void setProperties(Properties p) {
		// Adds a fresh "uid" to the caller's Properties, replacing any existing one; it is then
		// copied in with the rest.
		p.setProperty("uid",UUID.randomUUID().toString());
		Enumeration keys = p.keys();
		while (keys.hasMoreElements()) {
			// Keys must be Strings or this cast throws ClassCastException.
			String key = (String)keys.nextElement();
			Object val = p.get(key);
			put(key,val);
		}
	}
	
        /**
         * Gets a property associated with a specific key String
         * @param key the Property key
         */
	public String getProperty(String key) {
		// Properties.getProperty returns null for non-String values such as the parser's Integer,
		// Long and ArrayList, so stored values are stringified here.
		if (get(key) != null) {
			return (get(key) + "");
		} else {
			return super.getProperty(key);
		}
	}
	
        /**
         * Gets the int associated with a specific key String.
         * @param key 
         * @return the int, or 0 if the value is not an int
         */
	public int getInt(String key) {
		try {
			// A missing key, a Long value or a non-numeric string all return 0.
			return ((Integer)get(key)).intValue();
		} catch (Exception e1) {
			try {
				return Integer.parseInt((String)get(key));
			} catch (Exception e2) {
				return 0;
			}
		}
	}
	
        /**
         * Gets a JSON representation string
         * @return the JSON string
         */
	public String toString() {
		return toJSON(0);
	}

        /**
         * Gets a JSON representation string without escaping string values.
         * @return the JSON string
         */
	public String toQuickString() {
		return toJSON(0,true);
	}
	
        /**
         * Gets a JSON representation indented by indentSize levels.
         * @param indentSize
         * @return the JSON representation
         */
	public String toJSON(int indentSize) {
		return toJSON(indentSize,false);
	}
        
	public String toJSON(int indentSize, boolean boost) {
		// {
		//  $name: $value,
		// }
		String json = "";
		String indent = indent(indentSize);
		json += indent + "{";
		Enumeration keys = this.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			Object val = this.get(key);
			if (val instanceof String) {
				try {
					// Numeric strings are written unquoted, e.g. "007" becomes 7; key order
					// follows the hash table, not insertion.
					int x = Integer.parseInt((String)val);
					val = x + "";
				} catch (Exception e) {
					if (!boost) {
						// Backslashes first, so that the escapes added below stay single.
						val = replaceAll((String)val,"\\\\","\\\\");
						val = replaceAll((String)val,"\"","\\\"");
						// Line breaks are removed, not escaped.
						val = replaceAll((String)val,"\n","");
						val = replaceAll((String)val,"\r","");
						val = replaceAll((String)val,":","\\:");
					}
					val = "\"" + val + "\"";
				}
			} else if (val instanceof ArrayList) {
				val = printList(indentSize,(ArrayList)val,boost);
			}
			json += "\n" + indent + OFFSET + "\"" + key + "\":" + val + ",";
		}
		// This removes the final ','
		if (json.endsWith(",")) {
			json = json.substring(0, json.length() - 1);
		}
		json += "\n" + indent + "}\n";
		return json;
	}
        
	private String printList(int indentSize, ArrayList list, boolean boost) {
		String indent = indent(indentSize);
		String json = "\n" + indent + OFFSET + "[\n";
		for (int i=0;i<list.size();i++) {
			try {
				// Items must be Strings, JSONElements or Properties; any other type throws
				// ClassCastException.
				int x = Integer.parseInt((String)(list.get(i)));
				json += x + ",";
			} catch (Exception e1) {
				try {
					String x = (String)(list.get(i));
					if (!boost) {
						x = replaceAll(x,"\\\\","\\\\");
						x = replaceAll(x,"'","\\'");
					}
					json += "\'" + x + "\',";
				} catch (Exception e2) {
					JSONElement elem = (list.get(i) instanceof JSONElement)?((JSONElement)(list.get(i))):(new JSONElement((Properties)(list.get(i))));
					json += "\n" + elem.toJSON(indentSize + 1, boost) + ",";
				}
			}
		}
		// On an empty list this drops the newline after '[' rather than a ','.
		json = json.substring(0, json.length() - 1);
		json += indent + OFFSET + "]\n";
		return json;
	}
        
	public String indent(int size) {
		// Two spaces per level: size 2 gives four spaces.
		String indent = "";
		for (int i=0;i<size;i++) {
			indent += OFFSET;
		}
		return indent;
	}
        
        /**
         * Wraps a list of JSON elements into a JSON string
         * @param elements
         * @return JSON String
         */
        public static String wrapJSON(ArrayList elements) {
		String json = "";
		json += "{\n";
		// Keys are unquoted and values single-quoted; elements must be JSONElements.
		json += OFFSET + "label: 'title',\n";
		json += OFFSET + "identifier: 'uid',\n";
		json += OFFSET + "items: [";
		for (int i=0;elements!=null &&  i<elements.size();i++) {
			JSONElement elem = (JSONElement)(elements.get(i));
			json += "\n" + elem.toJSON(1) + ",";			
		}
		//Trim final ','
		if (elements!=null && elements.size() > 0) {
			// Each element's text ends "}\n", so this drops the trailing ','.
			json = json.substring(0, json.length() - 1);
		}
		json += OFFSET + "]\n";
		json += "}";
		return json;
		
	}
        
        /**
         * Wraps a list of JSON elements into a JSON string with the given label and identifier
         * @param label
         * @param id
         * @param elements
         * @return JSON String
         */
	public static String wrapJSON(String label, String id, ArrayList elements) {
		String json = "";
		json += "{\n";
		json += OFFSET + "label: \'" + label + "\',\n";					
		json += OFFSET + "identifier: \'" + id + "\',\n";
		json += OFFSET + "items: [";
		for (int i=0;elements != null && i<elements.size();i++) {
			JSONElement elem = (JSONElement)(elements.get(i));
			json += "\n" + elem.toJSON(1) + ",";	
		}
		//Trim final ','
		if (elements != null && elements.size() > 0) {
			json = json.substring(0, json.length() - 1);
		}
		json += OFFSET + "]\n";
		json += "}";
		return json;
		
	}
	
	// Replaces every match of the regex find; the START/END markers keep leading and trailing matches from being dropped by split
	public static String replaceAll(String orig, String find, String replace) {
		// Example: "a:b" with find ":" and replace "\:" becomes "STARTa\:bEND\:"; cutting the
		// 5-char "START" and the final "END\:" leaves "a\:b".
		String adjust = "START" + orig + "END";
		String[] split = adjust.split(find);
		StringBuffer buf = new StringBuffer();
		for (int i=0;i<split.length;i++) {
			buf.append(split[i]);
			buf.append(replace);
		}
		return buf.substring(5,buf.length() - ("END" + replace).length());
	}
		
}
