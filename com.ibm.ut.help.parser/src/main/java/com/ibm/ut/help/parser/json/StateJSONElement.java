package com.ibm.ut.help.parser.json;

public class StateJSONElement extends JSONElement 
{
	/**
	 * Key read most recently before ':', under which the parser stores a nested object or a
	 * list.
	 */
	public String lastName;
}
