/*
 * Removes the feedback part of topic footers by deleting a child at index 1 when a matching span
 * ends. For a span whose class contains modifiedFooter, the child is removed from the span's first
 * child; for a span whose class contains runningfooter, it is removed from the span itself. Once
 * enabled, the modifier runs for every request.
 */
package com.ibm.ut.help.common.topic.modifiers;

import com.ibm.ut.help.common.ITopicModifier;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Removes topic feedback form
 */
public class FeedbackModifier implements ITopicModifier{

	private boolean modified = false;

	@Override
	public void startElement( TagElement tag ) {
	}

	@Override 
	public void endElement( TagElement element ) {
		// Index 1 is the second child. The first child of a modifiedFooter span is cast to
		// TagElement, so it must be an element.
		if ( element.getTag().equals("span") && element.getProperty("class").contains("modifiedFooter")) {
			List kids = element.getChildren();
			TagElement span = (TagElement)kids.get(0);
			kids = span.getChildren();
			kids.remove(1);
			span.setChildren(kids);
			modified = true;
		}
		if ( element.getTag().equals("span") && element.getProperty("class").contains("runningfooter")){
			
			List kids = element.getChildren();
			kids.remove(1);
			element.setChildren(kids);
			modified = true;
		}

	}

	@Override
	public void characters(TagElement parent, String chars) {

	}

	@Override
	public void comment(String chunk) {

	}

	@Override
	public boolean isEnabled() {
		String pref = Preferences.get("com.ibm.ut.help.common","topicFeedbackEnabled");
		// The modifier is active when topicFeedbackEnabled is "false", that is, when feedback is
		// turned off.
		return ( pref.equals("false" ));
	}

	@Override
	public boolean shouldModify(HttpServletRequest request) {
		return true;
	}

	@Override
	public boolean didModify() {
		return modified;
	}

	@Override
	public void setParser(TagParser parser) {
		
	}
}
