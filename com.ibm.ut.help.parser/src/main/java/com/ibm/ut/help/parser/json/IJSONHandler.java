/*
 * Callbacks for a JSON element's named string values and for the element's end.
 */
package com.ibm.ut.help.parser.json;

public interface IJSONHandler {
	public void property(JSONElement element, String name, String val);
	public void endElement(JSONElement element);
}
