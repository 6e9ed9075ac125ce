package com.ibm.ut.help.common.io;

import com.ibm.ut.help.common.ITopicModifier;
import com.ibm.ut.help.common.prefs.Preferences;
import com.ibm.ut.help.parser.ITagHandler;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Buffers every byte written and sends nothing onward until close(). Then the buffer is parsed,
 * and either the re-serialized tag tree or the untouched bytes go to the destination.
 */
public class MutableHTMLOutputStream extends OutputStream  implements ITagHandler{

	public static final int BEFORE_START = 1;
	
	public static final int AFTER_START = 2;
	
	public static final int BEFORE_END = 3;
	
	public static final int AFTER_END = 4;
	
	private List insertList = new ArrayList();
	
	private String charset = "UTF-8";
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	private ByteArrayOutputStream modifiedBuffer = new ByteArrayOutputStream();
	
	private OutputStream finalDestinationOutput;
		
	private TagParser parser;
	
	private ITopicModifier modifier;
	
	public MutableHTMLOutputStream(OutputStream out) {
		this(out, null);
	}
	
	public MutableHTMLOutputStream(OutputStream out, ITopicModifier modifier) {
		this.finalDestinationOutput = out;
		this.modifier = modifier;
		parser = new TagParser();
		parser.setSelfCorrecting(false);
	}
	
	public TagParser getParser(){
		return parser;
	}

	/**
	 * All output happens here. The destination is written once, flushed and closed, so this stream
	 * takes ownership of it.
	 */
	public void close() throws IOException {
		
		//Now that the stream is closed, parse the buffer
		parser.setCharset(charset);
		TagElement root = parser.parse(new ByteArrayInputStream(buffer.toByteArray()), this);
		// Bytes pass through unchanged unless a modifier exists and reports a change. Otherwise
		// the parsed tree is re-serialized in the configured charset.
		if (modifier != null && modifier.didModify()){
			if (Preferences.get("com.ibm.ut.help.common", "DEBUG") != null && Preferences.get("com.ibm.ut.help.common", "DEBUG").equals("true")){
				System.out.println("---");
				System.out.write(root.toString().getBytes(charset));
				System.out.println("---");
			}
			finalDestinationOutput.write(root.toString().getBytes(charset));
			finalDestinationOutput.flush();
			
		}else{
			if (Preferences.get("com.ibm.ut.help.common", "DEBUG") != null && Preferences.get("com.ibm.ut.help.common", "DEBUG").equals("true")){
				System.out.println("---");
				System.out.write(buffer.toByteArray());
				System.out.println("---");
			}			
			finalDestinationOutput.write(buffer.toByteArray());
			finalDestinationOutput.flush();
		}		
		buffer.close();
		finalDestinationOutput.close();
	}

	public void startElement(TagElement element) {
		if (modifier != null){
			modifier.startElement(element);
		}
	}

	/**
	 * Inserts are applied before the modifier sees the element, so the modifier's endElement
	 * already sees the inserted children. Every matching insert is applied, in the order it was
	 * registered.
	 */
	public void endElement(TagElement element) {

		//Prior to passing resolution the modifier, see if 
		//there is any text which needs to be inserted
		for (int i = 0; i < insertList.size(); i++){
			InsertableElement insertable = (InsertableElement) insertList.get(i);
			if (insertable.matches(element)){
				switch(insertable.getLocation()){
				//Add the insertable variable to the parent element
				//as the first child
				case MutableHTMLOutputStream.BEFORE_START:
					// Uses the parser's current parent while this element is ending, so the insert
					// lands just ahead of the parent's existing children.
					addToStart(parser.getCurrentTag(), insertable.getInsert());
					break;
				//Add the insertable variable to this element
				//as the first child
				case MutableHTMLOutputStream.AFTER_START:
					addToStart(element, insertable.getInsert());
					break;
				//Add the insertable variable to this element
				//as the last child
				case MutableHTMLOutputStream.BEFORE_END:
					element.addChild(insertable.getInsert());
					break;
				//Add the insertable variable to the parent element
				//as the last child
				case MutableHTMLOutputStream.AFTER_END:
					parser.getCurrentTag().addChild(insertable.getInsert());
					break;
				}
			}
		}
		
		//Pass this up to the modifer and let the child classes
		//handle based on their own logic
		if (modifier != null){
			modifier.endElement(element);
		}
	}
	
	public void characters(TagElement parent, String chars) {
		if (modifier != null){
			modifier.characters(parent, chars);
		}
	}
	
	public void comment(String chunk) {
		if (modifier != null){
			modifier.comment(chunk);	
		}
	}
	
	/**
	 * Builds a new child list with the insert first and sets it on the element. For example,
	 * children [a, b] become [insert, a, b].
	 */
	public static void addToStart(TagElement element, Object insert){
		//Get the list of children
		List children = element.getChildren();
		List newKids = new ArrayList();
		
		//Add the insert 
		newKids.add(insert);
		
		for (int c = 0; c < children.size(); c++){
			newKids.add(children.get(c));
		}
		
		element.setChildren(newKids);
	}
	
	/**
	 * Left empty so a mid-stream flush never pushes partial HTML to the destination. Everything is
	 * written in close().
	 */
	public synchronized void flush() throws IOException {
	}
	
	/**
	 * location should be one of the four constants. Any other value still matches elements but
	 * inserts nothing, since the switch has no default.
	 */
	public void insertText(TagElement toCompare, String toInsert, int location){
		InsertableElement e = new InsertableElement(toInsert, toCompare, location);
		insertList.add(e);
	}
	
	private class InsertableElement{
		
		private String insert;
		private TagElement element;
		private int location;
		
		private InsertableElement(String insert, TagElement element, int location){
			this.insert = insert;
			this.element = element;
			this.location = location;
		}
		
		public String getInsert(){
			return insert;
		}
		
		public TagElement getElement(){
			return element;
		}
		
		public int getLocation(){
			return location;
		}
		
		/**
		 * Tags must be equal. Each property on the stored element must exist on the candidate, and
		 * the candidate's value must contain the stored value as a substring. For example,
		 * class="note" matches class="note tip". A stored element with no properties matches any
		 * element with the same tag.
		 */
		public boolean matches(TagElement candidate){
			boolean match = true;
			
			//First check base tag
			if (!element.getTag().equals(candidate.getTag())){
				return false;
			}
			
			//Now check for the correct properties. But we only match properies
			//which are actually contained in the element, any other properties 
			//will be ignored.
			if (element.getProps() == null){
				return true;
			}
			
			Enumeration keys = element.getProps().keys();
			String name;
			String val;
			while (keys.hasMoreElements()){
				name = (String) keys.nextElement();
				val = element.getProps().getProperty(name);
				
				//Get the prop from the candidate and if it differs, we're out
				if (candidate.getProps().getProperty(name) == null){
					return false;
				}
				
				if (!candidate.getProps().getProperty(name).contains(val)){
					return false;
				}
			}
			return match;
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		buffer.write(b, off, len);		
	}

	public void write(int b) throws IOException {
		buffer.write(b);		
	}
}
