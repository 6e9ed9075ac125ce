package com.ibm.ut.help.parser;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ITagHandler with empty methods. Subclasses override the events they need and read the
 * running parser through the parser field.
 */
public class TagAdapter implements ITagHandler {

	protected TagParser parser;

	public void parse(InputStream in) throws IOException {
		parser = new TagParser();
		parser.parse(in, this);
	}

	public void startElement(TagElement element) {
	}

	public void endElement(TagElement element) {
	}

	public void characters(TagElement element, String chars) {
	}

	public void comment(String chunk) {
	}
}
