/*
 * A TagElement that a character-by-character tag parser fills in, using the state constants to
 * record which part of the tag it is reading. Name and value characters collect in tProp and tVal.
 * Leaving a value state with a non-empty value, or calling flush directly, stores the pair in
 * props and clears both.
 */
package com.ibm.ut.help.common.web;

import com.ibm.ut.help.parser.TagElement;

import java.util.Properties;

public class StateTagElement extends TagElement {

	public static final int IN_TAG = 1;
	public static final int IN_PROPS = 2;
	public static final int IN_PROP_NAME = 3;
	public static final int IN_PROP_VAL = 4;
	public static final int IN_QUOTED_PROP_VAL = 5;
	public static final int IN_ELEMENT = 6;
	public static final int ENDING = 7;
	public static final int IN_COMMENT = 8;
	
	private int state;
	private String tProp = "", tVal = "";
	
	public StateTagElement() {
		super("", new Properties());
		state = IN_TAG;
	}
	
	public int getState() {
		return state;
	}
	
	public void appendTag(char c) {
		tag = tag + c;
	}
	
	public void appendProp(char c) {
		// Characters arriving in any other state are ignored.
		if (state == IN_PROP_NAME) {
			tProp = tProp + "" + c;
		}
		if (state == IN_PROP_VAL || state == IN_QUOTED_PROP_VAL) {
			tVal = tVal + "" + c;
		}
	}
	
	public void setState(int state) {
		if ((this.state == IN_PROP_VAL || this.state == IN_QUOTED_PROP_VAL)) {
			// An empty value is not stored here, so the pending name waits for a later value or an
			// explicit flush.
			if (!tVal.equals("")) {
				flush();
			}
		}
		this.state = state;
	}
	
	public void flush() {
		// A value without a name is kept until a name arrives. Flushing stores it under that name.
		if (!tProp.equals("")) {
			props.setProperty(tProp, tVal);
			tProp = ""; tVal = "";
		}
	}
}
