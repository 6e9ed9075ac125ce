package com.ibm.ut.help.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Stack;

/**
 * Parser for Tag based files, such as HTML and XML. The tag parser will construct
 * a tree-based object representation of the tags in the file, using <code>TagElement</code>
 * objects, and text between tags using <code>TextElements</code>.
 * 
 * @see TagElement 
 * @see TextElement
 */
public class TagParser {

	/**
	 * The <code>ITagHandler</code> associated with this <code>TagParser</code>.
	 * 
	 * @see ITagHandler
	 */
	private ITagHandler handler;
	
	/**
	 * Stack of <code>TagElement</code> which will be looked through to find an element that matches the 
	 * end tag element and any elements on the stack that are found above and in between (if there 
	 * are any) will be closed and removed from the stack.
	 * 
	 * @see TagElement
	 */
	private Stack elementStack;
	
	
	/**
	 * Checked before each chunk, so the chunk in progress always completes.
	 */
	private boolean stop = false;
	
	
	private TagElement root;
	
	
	/**
	 * When false, no element is attached to its parent, so the returned root has no children. The
	 * handler still receives every event.
	 */
	private boolean addReferences = true;
	
	public TagParser(){
	}
	
	
	
	/**
	 * Whether unmatched elements on the stack are closed when an end tag is found.
	 */
	private boolean selfCorrecting = true;
	
	
	private String charset = Charset.defaultCharset().name();
	
	
	public void setCharset(String charset){
		this.charset = charset;
	}
	
	/**
	 * Each call resets the handler, stack and root. Both readers are closed when the loop ends
	 * without an exception.
	 */
	public TagElement parse(InputStream is, ITagHandler handler) throws IOException {
		
		TagInputStreamReader reader = new TagInputStreamReader(is, charset);
		this.handler = handler;
		this.elementStack = new Stack();
		
		// The root has a null tag. End-tag handling never pops it, so peek always finds an
		// element.
		root = new TagElement(null);
		elementStack.push(root);
		
		String chunk;
		
		while((chunk = reader.readNextChunk()) != null){
			if(stop){
				break;
			}
			processChunk(chunk);
		}
		reader.close();
		is.close();
		return getRoot();
	}

	
	public void setSelfCorrecting(boolean val){
		selfCorrecting = val;
	}
	
	public void setAddReferences(boolean val){
		addReferences = val;
	}
	
	public TagElement getRoot(){
		return root;
	}
	
	public void forceStop(){
		stop = true;
	}


	private void processChunk(String chunk){
		// Every open element receives the chunk, so each one keeps its own raw source. A new start
		// tag is not yet on the stack and gets its own text at the appendCode call below.
		appendCodeToStack(chunk);
		// Comments and "<!" declarations become non-inline text children and are reported through
		// handler.comment.
		if(chunk.startsWith("<!--")){
			TagElement element = (TagElement)elementStack.peek();
			TextElement comment = new TextElement(chunk);
			comment.setInline(false);
			if(addReferences){
				element.addChild(comment);
			}
			handler.comment(chunk);
		}else if(chunk.startsWith("<![CDATA[")){
			// CDATA content is passed on without its markers.
			characters(chunk.substring("<![CDATA[".length(), chunk.indexOf("]]>")));
		}else if(chunk.startsWith("<")){
			String name = getName(chunk);
			if(!chunk.startsWith("</")){
				if(chunk.startsWith("<!")){
					TagElement element = (TagElement)elementStack.peek();
					TextElement spec = new TextElement(chunk);
					spec.setInline(false);
					if(addReferences){
						element.addChild(spec);
					}
					handler.comment(chunk);
				}else{
					Properties props = makeProps(chunk);
					TagElement element = new TagElement(name, props);				
					element.appendCode(chunk);
					// A self-closing element is pushed below and then popped at once by the end
					// handling, because the chunk ends with "/>".
					if(chunk.endsWith("/>")){
						element.setEndTag(true);
					}
					if(chunk.startsWith("<?") || chunk.startsWith("<!")){
						element.setSpecialTag(true);
					}
					TagElement parent = (TagElement)elementStack.peek();
					if(addReferences){
						parent.addChild(element);	
					}
					if(!element.isSpecialTag()){
						elementStack.push(element);
					}
					handler.startElement(element);
				}
			}
			// Works on a clone and pops until the matching tag, until only the root remains
			// beneath, or exactly once when self-correction is off. The last element popped goes
			// to handler.endElement. For example, with stack [root, a, b] and "</c>", both a and b
			// are closed and a is reported.
			if(chunk.startsWith("</") || chunk.endsWith("/>")){
				TagElement element;
				Stack tempStack = (Stack)elementStack.clone();
				
				if(tempStack.isEmpty()){
					element = new TagElement(name.replaceAll("/", ""), new Properties());
				}else{
					element = (TagElement)tempStack.pop();
					String endTag = name.replaceAll("/", "");
					String stackTag = element.getTag();
					while(	(stackTag != null) &&//element has tag
							(!stackTag.equals(endTag)) &&//end tag not on stack
							(tempStack.size() != 1) && //only the root is left
							(selfCorrecting)){//self correcting mode is on
						element = (TagElement)tempStack.pop();
						stackTag = element.getTag();
					}
					if(tempStack.isEmpty()){
						// Only the root was open. A fresh element is reported and the stack stays
						// unchanged.
						element = new TagElement(name.replaceAll("/", ""), new Properties());
					}else{
						elementStack = tempStack;
					}
				}
				element.setEndTag(true);
				handler.endElement(element);
			}
		}else{
			characters(chunk);
		}
	}

	private void appendCodeToStack(String chunk){
		for(int e=0; e<elementStack.size(); e++){
			((TagElement)elementStack.get(e)).appendCode(chunk);
		}
	}
	
	
	
	private boolean isInline(String tag){
		if(tag.equalsIgnoreCase("span")){
			return true;
		}else if (tag.equalsIgnoreCase("strong")){
			return true;
		}else if (tag.equalsIgnoreCase("b")){
			return true;
		}else if (tag.equalsIgnoreCase("em")){
			return true;
		}
		return false;
	}
	
	/**
	 * Adds a <code>TextElement</code> for the characters received to the current tag
	 * and passes them on to the handler.
	 */
	private void characters(String characters){
		String parsed;
		
		boolean isInline;
		
		// Text containing line breaks has each one turned into a space and is marked non-inline. Text
		// without line breaks is kept as is and is inline.
		if(characters.contains("\n") || characters.contains("\r") || characters.startsWith("<!--")){
			isInline = false;
			
			parsed = characters.replaceAll("\r?\n", " ");
			parsed = parsed.replaceAll("\r", " ");
		}else{
			isInline = true;
			
			parsed = characters;
		}
		
		//Replace right single quotes and replacement characters with apostrophes
		if(characters.contains("\u2019")){
			parsed = parsed.replaceAll("\u2019", "'");
		}
		if(characters.contains("\ufffd")){
			parsed = parsed.replaceAll("\ufffd", "'");
		}
		
		// Whitespace-only text adds no child, though it remains in the code buffers.
		if(parsed.trim().equals("")){
			return;
		}
		if(elementStack.isEmpty()){
			return;
		}
		TextElement textElement = new TextElement(parsed);
		textElement.setInline(isInline);
		
		TagElement tag = (TagElement)elementStack.peek();
		
				
		if(addReferences){
			tag.addChild(textElement);
		}
		handler.characters(tag, parsed);
	}

	
	
	
	public Stack getElementStack(){
		return elementStack;
	}
	
	public TagElement getCurrentTag(){
		return (TagElement)elementStack.peek();
	}
	
	public TagElement getParentTag(){
		// Returns the element directly below the current one on the stack.
		if(elementStack.size() >= 2){
			return (TagElement)elementStack.get(elementStack.size() - 2);
		}
		return null;
	}
	
	public TagElement getAncestorTag(String name){
		for(int e=elementStack.size()-1; e>=0; e--){
			TagElement elem= (TagElement)elementStack.get(e);
			if(elem.getTag() != null && elem.getTag().equals(name)){
				return elem;
			}
		}
		return null;
	}
	
	public TagElement getAncestorTag(String name, String attName, String attVal){
		for(int e=elementStack.size()-1; e>=0; e--){
			TagElement elem = (TagElement)elementStack.get(e);
			if(elem.getTag() != null && elem.getTag().equals(name)){
				if(elem.getProps().getProperty(attName) != null && elem.getProps().getProperty(attName).equals(attVal)){
					return elem;
				}
			}
		}
		return null;
	}
	
	/**
	 * Defaults tag name for a parsed tag text chunk.
	 * 
	 * @param tag The tag text chunk to get the name from
	 * 
	 * @return The name of the tag
	 */
	private String getName(String tag){
		// The name runs to the first space, LF or CR. Without any of these, a trailing ">", "/"
		// and "?" are stripped in that order. So "</p>" gives "/p", and "<?xml?>" gives "?xml".
		tag = tag.substring(1);
		int index;
		if((index = getFirstSpace(tag)) > -1){
			tag = tag.substring(0, index).trim();
		}else{
			if(tag.endsWith(">")){
				tag = tag.substring(0, tag.length()-1);
			}
			if(tag.endsWith("/")){
				tag = tag.substring(0, tag.length()-1);
			}
			if(tag.endsWith("?")){
				tag = tag.substring(0, tag.length()-1);
			}
		}
		return tag;
	}

	/**
	 * Smallest index of a space, LF or CR, or -1 if none occurs.
	 */
	private int getFirstSpace(String tag){
		ArrayList indices = new ArrayList();
		int s;
		if((s = tag.indexOf(" ")) > -1){
			indices.add(new Integer(s));
		}
		int n;
		if((n = tag.indexOf("\n")) > -1){
			indices.add(new Integer(n));
		}
		int r;
		if((r = tag.indexOf("\r")) > -1){
			indices.add(new Integer(r));
		}
		if(indices.isEmpty()){
			return -1;
		}
		int min = ((Integer)indices.get(0)).intValue();
		
		for(int i=1; i<indices.size(); i++){
			if(((Integer)indices.get(i)).intValue() < min){
				min = ((Integer)indices.get(i)).intValue();
			}
		}
		return min;
	}
	
	
	/**
	 * Defaults the parsing of name-value pairs for a parsed tag text chunk. For instance, let's say
	 * the tag text chunk looks like this...
	 * <pre>
	 *    &lt;tag name1="value1" name2="value2" /&gt;
	 * </pre>
	 * 
	 * ...then this method will return <code>Properties</code> with a name of <code>"name1"</code> 
	 * and a value of <code>"value1"</code> then there would be a property name <code>"name2"</code> and
	 * a value of <code>"value2"</code>.
	 *  
	 * @param tagLine The tag text chunk to parse
	 * 
	 * @return <code>Properties</code> containing the name-value pairs.
	 */
	private Properties makeProps(String tagLine){
		
		// Line breaks become spaces so attributes spread over lines still parse. A tag with no
		// space has no attributes.
		tagLine = tagLine.replaceAll("\n", " ");
		tagLine = tagLine.replaceAll("\r", " ");
		
		Properties props = new Properties();
		if(!tagLine.contains(" ")){
			return props;
		}
		
		//Eliminate the initial '<' and the tag name
		tagLine = tagLine.substring(tagLine.indexOf(" "));
		
		//Trim surrounding whitespace
		tagLine = tagLine.trim();
		
		if(tagLine.endsWith(">")){
			tagLine = tagLine.substring(0, tagLine.length() - 1);
		}
		if(tagLine.endsWith("/")){
			tagLine = tagLine.substring(0, tagLine.length() - 1);
		}
		if(tagLine.endsWith("?")){
			tagLine = tagLine.substring(0, tagLine.length() - 1);
		}
		
		// Splitting and rejoining on '=' removes whitespace around it, so a = "b" becomes a="b".
		String[] tmp = tagLine.split("=");
		tagLine = "";
		for(int t=0; t<tmp.length; t++){
			tagLine += tmp[t].trim() + "=";
		}
		tagLine = tagLine.substring(0, tagLine.length()-1);
		
		String name = "";
		String val = "";
		boolean isName = true;
		// 0 means outside quotes, 1 inside single quotes, 2 inside double quotes. The other quote
		// character inside a value is kept literally. An unquoted space ends a pair.
		int inQuotes = 0;
		for(int t=0; t<tagLine.length(); t++){
			char c = tagLine.charAt(t);
			if(c == '=' && (inQuotes == 0)){
				isName = false;
			}else if(c == '\''){
				if(inQuotes == 0){
					inQuotes = 1;
				}else if(inQuotes == 1){
					inQuotes = 0;
				}else if(inQuotes == 2){
					val += c;
				}
			}else if(c == '\"'){
				if(inQuotes == 0){
					inQuotes = 2;
				}else if(inQuotes == 2){
					inQuotes = 0;
				}else if(inQuotes == 1){
					val += c;
				}
			}else if((c==' ') && (inQuotes == 0)){
				isName = true;
				if(!name.equals("")){
					props.put(name.trim(), val);
				}
				name = "";
				val = "";
			}else{
				if(isName){
					name += c;
				}else{
					val += c;
				}
			}
		}
		// The last pair is always stored, even with an empty name. For example, "<br />" yields
		// the key "" with value "". An attribute without '=' gets an empty value.
		props.put(name.trim(), val);
		
		return props;
	}
	
}
