package com.ibm.ut.help.parser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Simple Object Model for Tag based files.
 */
public class TagElement extends Element{
	
	/**
	 * The identifier of the tag.
	 */
	protected String tag;
	
	
	/**
	 * Name-value pairs (attributes) attached to the tag.
	 */
	protected Properties props;
	

	/**
	 * The parent TagElement of this TagElement.
	 */
	protected TagElement parent = null;
	
	
	/**
	 * The children of this TagElement.
	 */
	protected List children = new ArrayList();
	
	
	/**
	 * Raw source text of this element and everything inside it, as read by the parser. toString
	 * and serialize return it unchanged unless the element is modified or the buffer is empty.
	 */
	protected StringBuffer codeBuffer = new StringBuffer();
	
	/**
	 * Creates a new TagElement with a specified tag.
	 * 
	 * @param tag The tag
	 */
	public TagElement(String tag){
		this(tag, null);
	}
	
	/**
	 * Creates a new TagElement with a specified tag and property set.
	 * 
	 * @param tag The tag
	 * @param props The property set
	 */
	public TagElement(String tag, Properties props){
		this.tag = tag;
		this.props = props;
	}
	
	/**
	 * Returns the property set associated with this TagElement.
	 * 
	 * @return The property set
	 */
	public Properties getProps() {
		return props;
	}
	
	/**
	 * Returns the identifier of the tag.
	 * 
	 * @return The identifier of the tag
	 */
	public String getTag() {
		return tag;
	}
	
	/**
	 * Returns <code>true</code> if this TagElement is a "special" tag, such as a tag
	 * starting with '<b><code>?</code></b>' or '<b><code>!</code></b>'.
	 * 
	 * @return <code>true</code> if this TagElement is a "special" tag.
	 */
	public boolean isSpecialTag() {
		return isSpecialTag;
	}
	
	/**
	 * Returns <code>true</code> if this TagElement is an inline tag.
	 * 
	 * @return <code>true</code> if this TagElement is an inline tag.
	 */
	public boolean isInline(){
		return isInline;
	}
	
	
	public void setInline(boolean val){
		this.isInline = val;
	}
	
	/**
	 * Returns the first matching value for a property with 
	 * a given key, ignoring case.
	 * 
	 * @param key The key of the property
	 * 
	 * @return The value of the matching property or an empty string if there is no match.
	 */
	public String getProperty(String key){
		// Keys are compared ignoring case. If several keys differ only in case, the first one the
		// Hashtable enumeration yields wins, and that order is not fixed.
		String val = "";
		if(props != null){
			Enumeration propsEnum = props.keys();
			while(propsEnum.hasMoreElements()){
				String prop = (String)propsEnum.nextElement();
				if(prop.equalsIgnoreCase(key)){
					val = props.getProperty(prop);
					break;
				}
			}
		}
		return val;
	}
	
	
	/**
	 * Checks to see if two tags have equal names and attributes.
	 * 
	 * @param elem The element to check against
	 * 
	 * @return <code>true</code> if tags have the same name and attributes
	 */
	public boolean equals(TagElement elem){
		
		// Requires a non-null tag and property set on this element. The root built by TagParser
		// has a null tag.
		String thisTag = this.getTag();
		String otherTag = elem.getTag();
		
		if(!thisTag.equals(otherTag)){
			return false;
		}
		
		Properties thisProps = this.getProps();
		Properties otherProps = elem.getProps();
		
		if(!thisProps.equals(otherProps)){
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Adds a child to this TagElement
	 * 
	 * @param child
	 */
	public void addChild(Object child){
		// Frame 1 is the direct caller. Changes made by TagParser while it builds the tree leave
		// the element unmodified, so the captured source text is still emitted. Any other caller
		// marks the element and its ancestors modified. The check matches the fully qualified
		// class name as a prefix.
		StackTraceElement[] elements = new Exception().getStackTrace();
		if(!elements[1].toString().startsWith("com.ibm.ut.help.parser.TagParser")){
			setModified(true);
		}
		// The parent link lets setModified reach the ancestors.
		if(child instanceof TagElement){
			((TagElement)child).parent = this;
		}
		children.add(child);
	}
	
	/**
	 * Prepends a child to this TagElement
	 * @param child
	 */
	public void prependChild(Object child){
		StackTraceElement[] elements = new Exception().getStackTrace();
		if(!elements[1].toString().startsWith("com.ibm.ut.help.parser.TagParser")){
			setModified(true);
		}
		if(child instanceof TagElement){
			((TagElement)child).parent = this;
		}
		// The list is replaced rather than inserted into, so a list previously returned by
		// getChildren no longer reflects this element's children.
		List newKids = new ArrayList();
		newKids.add(child);
		for(int c=0; c<children.size(); c++){
			newKids.add(children.get(c));
		}
		children = newKids;
	}
	
	
	/**
	 * Replaces the child at a specified index.
	 * 
	 * @param index
	 * @param child
	 */
	public void replaceChild(int index, Object child){
		StackTraceElement[] elements = new Exception().getStackTrace();
		if(!elements[1].toString().startsWith("com.ibm.ut.help.parser.TagParser")){
			setModified(true);
		}
		if(child instanceof TagElement){
			((TagElement)child).parent = this;
		}
		// The index must lie within the current children, or List.set throws.
		children.set(index, child);
	}
	
	
	/**
	 * Gets a list of all children attached to this tag.
	 * 
	 * @return The list of children
	 */
	public List getChildren(){
		return children;
	}

	
	private  boolean modified = false;
	
	/**
	 * Setting true walks up through the parent links, so every ancestor re-serializes instead of
	 * returning its stale code buffer. Setting false clears only this element.
	 */
	public void setModified(boolean modify){
		modified = modify;
		TagElement elem = this;
		if(modify){
			while((elem = elem.parent) != null){
				elem.modified = true;
			}
		}
	}
	
	/**
	 * Sets the list of children attached to this tag.
	 * 
	 * @param kids The list of children
	 */
	public void setChildren(List kids){
		children = kids;
		StackTraceElement[] elements = new Exception().getStackTrace();
		if(!elements[1].toString().startsWith("com.ibm.ut.help.parser.TagParser")){
			setModified(true);
		}
	}
	
	
	
	
	private boolean isEndTag = false;
		
	private boolean isSpecialTag;
	
	private boolean isInline;
	
	
	public void setEndTag(boolean val){
		isEndTag = val;
	}
	
	public void setSpecialTag(boolean val){
		isSpecialTag = val;
	}
	
	public boolean isEndTag(){
		return isEndTag;
	}
	
	
	public void setProperty(String propName, String propVal){
		// Elements made with the one-argument constructor get their property set here.
		if(props == null){
			props = new Properties();
		}
		props.setProperty(propName, propVal);
		setModified(true);
	}
	
	public void removeProperty(String propName){
		if(props != null){
			props.remove(propName);
		}
		setModified(true);
	}
	
	public void appendCode(String chunk){
		codeBuffer.append(chunk);
	}
	
	
	@Override
	public String toString(){
		// An unmodified element that has captured source returns that text verbatim, keeping the
		// original formatting.
		if(modified){
			return serialize(0);
		}
		if(codeBuffer.toString().equals("")){
			return serialize(0);
		}
		return codeBuffer.toString();
	}
	
	public String toFormattedString(){
		return serialize(0);
	}
	
	@Override
	public String serialize(int level){
		
		if(modified || codeBuffer.toString().equals("")){
			StringBuffer buffer = new StringBuffer();
			String offset = indent(level);
			
			//Serialize the open tag.
			if(tag != null){
				buffer.append(offset + "<" + getTag());
				if(getProps() != null){
					Enumeration props = getProps().keys();
					while(props.hasMoreElements()){
						String prop = (String)props.nextElement();
						if(prop.equals("")){
							continue;
						}
						String propVal = getProps().getProperty(prop);
						// A value containing a double quote is wrapped in single quotes. Empty
						// keys are skipped; makeProps produces one for a tag such as "<br />".
						if(propVal.contains("\"")){
							buffer.append(" " + prop + "='" + propVal + "'");
						}else{
							buffer.append(" " + prop + "=\"" + propVal + "\"");
						}
					}
				}
				// A childless element is written self-closing. Special tags end with "?>" so that
				// a processing instruction keeps its form.
				if(getChildren().isEmpty()){
					if(isSpecialTag){
						buffer.append("?>\n");
					}else{
						buffer.append("/>\n");
					}
					return buffer.toString();
				}else{
					buffer.append(">");
				}
			}else{
				// A null tag marks the parser's root. It writes no tags of its own, and its
				// children are printed one level shallower, so top-level content starts at indent
				// 0.
				level--;
			}
			//Serialize the children
			boolean isInline = false;
			StringBuffer kids = new StringBuffer();
			// Once an inline text child or a non-Element child is seen, all later TagElement
			// children are written inline, and the end tag gets no indent.
			for(int c=0; c<getChildren().size(); c++){
				Object child = getChildren().get(c);
				if(child instanceof TextElement){
					if(((TextElement)child).isInline()){
						isInline = true;
						kids.append(((TextElement)child).serializeInline(level+1));
					}else{
						kids.append(((TextElement)child).serialize(level+1));
					}
				}else if(child instanceof TagElement){
					if(isInline){
						kids.append(((TagElement)child).serializeInline(level+1));
					}else{
						kids.append(((TagElement)child).serialize(level+1));
					}
				}else{
					isInline = true;
					kids.append(child.toString());
				}
				// The open tag is followed by a newline only when the first child is not inline.
				if(c==0 && !isInline && tag != null){
					buffer.append('\n');
				}
					
			}
			buffer.append(kids);
			//Serialize the end tag
			if(tag != null){
				if(!isInline){
					buffer.append(offset);
				}
				buffer.append("</" + getTag() + ">");
			}
			buffer.append('\n');
			return buffer.toString();
		}else{
			return codeBuffer.toString();
		}
	}
	
	
	@Override
	public String serializeInline(int level){
		
		if(modified || codeBuffer.toString().equals("")){
			
			StringBuffer buffer = new StringBuffer();
			if(!isInline){
				indent(level);
			}
			
			//Serialize the open tag.
			if(tag != null){
				buffer.append("<" + getTag());
				
				if(getProps() != null){
					Enumeration props = getProps().keys();
					while(props.hasMoreElements()){
						String prop = (String)props.nextElement();
						if(prop.equals("")){
							continue;
						}
						String propVal = getProps().getProperty(prop);
						if(propVal.contains("\"")){
							buffer.append(" " + prop + "='" + propVal + "'");
						}else{
							buffer.append(" " + prop + "=\"" + propVal + "\"");
						}
					}
				}
				if(getChildren().isEmpty()){
					if(isSpecialTag){
						buffer.append("?>");
					}else{
						buffer.append("/>");
					}
					return buffer.toString();
				}else{
					buffer.append('>');
				}
			}else{
				level--;
			}
			
			//Serialize the children
			for(int c=0; c<getChildren().size(); c++){
				Object child = getChildren().get(c);
				if(child instanceof Element){
					buffer.append(((Element)child).serializeInline(level+1));
				}else{
					buffer.append(child.toString());
				}
			}
			
			//Serialize the end tag
			if(tag != null){
				buffer.append("</" + getTag() + ">");
			}
			
			return buffer.toString();
		}else{
			return codeBuffer.toString();
		}
	}

	public String printInnerHTML(){
		StringBuffer html = new StringBuffer();
		for(int k=0; k<getChildren().size(); k++){
			Object kid = getChildren().get(k);
			if(kid instanceof Element){
				html.append(((Element)kid).serializeInline(0));
			}else{
				html.append(kid.toString());
			}
		}
		return html.toString();
	}
	

}
