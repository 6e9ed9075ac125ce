package com.ibm.ut.help.parser;

/**
 * Base of the nodes that TagParser builds: tags and the text between them.
 */
public abstract class Element {

	/**
	 * Block form, indented by level and ending with a line break.
	 */
	public abstract String serialize(int level);

	/**
	 * Inline form, without indentation or added line breaks.
	 */
	public abstract String serializeInline(int level);

	/**
	 * One tab per level.
	 */
	public String indent(int level){
		StringBuffer buffer = new StringBuffer();
		for(int i=0; i<level; i++){
			buffer.append('\t');
		}
		return buffer.toString();
	}
}
