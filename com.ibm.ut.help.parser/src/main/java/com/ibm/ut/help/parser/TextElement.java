package com.ibm.ut.help.parser;

/**
 * Simple Object Model for Text elements.  The purpose of having TextElement objects is to 
 * keep track of the text that is inside or outside the TagElements of the Tag based tree.
 */
public class TextElement extends Element{
	
	/**
	 * The chars it contains.  This value should be the complete chunk of text in one 
	 * block.
	 */
	private String chars;
	
	/**
	 * Set by the parser: false for comments and for text that had line breaks, true otherwise. It
	 * decides how TagElement.serialize lays out the parent.
	 */
	private boolean isInline;
	
	/**
	 * Constructs a TextElement given the chars representing it.
	 * 
	 * @param chars
	 */
	public TextElement(String chars){
		this.chars = chars;
	}
	
	public void setInline(boolean val){
		isInline = val;
	}
	
	public boolean isInline(){
		return isInline;
	}
	
	/**
	 * Returns the chars specified with this TextElement.
	 * @return The chars
	 */
	@Override
	public String toString(){
		return serializeInline(0);
	}
	
	@Override
	public String serialize(int tabs){
		// Block form: indented and on its own line. The inline form returns the chars unchanged.
		return indent(tabs) +  chars + '\n';
	}

	@Override
	public String serializeInline(int tabs) {
		return chars;
	}

}
