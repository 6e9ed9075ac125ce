package com.ibm.ut.help.parser;

/**
 * Receives the events of a TagParser.
 */
public interface ITagHandler {

	public void startElement(TagElement element);

	public void endElement(TagElement element);

	public void characters(TagElement element, String chars);

	public void comment(String chunk);
}
