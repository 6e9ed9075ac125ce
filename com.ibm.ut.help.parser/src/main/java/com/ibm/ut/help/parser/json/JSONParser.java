package com.ibm.ut.help.parser.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Class for parsing JSON (Javascript Object Notation) files and input streams.
 */
public class JSONParser {
	
	private IJSONHandler handler;
	
	private Stack elementStack;
	private boolean stop = false;
	private String name = "";
	private String val = "";
	private JSONElement root = null;
	private String charset = null;
	
	public static int NONE = 0;
	public static int IN_NAME = 1;
	public static int IN_QNAME = 2;
	public static int IN_VAL = 3;
	public static int IN_QVAL = 4;
	public static int LIST = 5;
	
	/**
	 * Constructs the parser.
	 */
	public JSONParser() {
		
	}
	
	/**
	 * Constructs the parser.
	 * 
	 * @param charset Charset to use for input stream parsing or <code>null</code>.
	 */
	public JSONParser(String charset) {
		this.charset = charset;
	}
	
	/**
	 * Parse an input stream.
	 * 
	 * @param inputStream InputStream chars to parse
	 * @return JSONElement representing the first node parsed
	 * @throws IOException If I/O error occurs
	 */
	public JSONElement parse(InputStream inputStream) throws IOException {
		return parse(inputStream,null);
	}
	
	/**
	 * Parse an input stream.
	 * 
	 * @param inputStream InputStream chars to parse
	 * @param handler Handler to use for parsing events or <code>null</code>
	 * @return JSONElement representing the first node parsed
	 * @throws IOException If I/O error occurs
	 */
	public JSONElement parse(InputStream inputStream, IJSONHandler handler) throws IOException {
		if (inputStream == null) {
			return null;
		}
		StringBuffer string = new StringBuffer();
		InputStreamReader reader = (charset==null)?(new InputStreamReader(inputStream)):(new InputStreamReader(inputStream, charset));
		char[] buf = new char[8224];
		int read = 0;	
		while ((read = reader.read(buf)) > -1) {
			string.append(buf,0,read);
		}
		parse(string.toString(),handler);
		reader.close();
		return getRoot();
	}
	
	/**
	 * Parse a string
	 * 
	 * @param string String chars to parse
	 * @return JSONElement representing the first node parsed
	 */
	public JSONElement parse(String string) {
		return parse(string, null);
	}
	
	/**
	 * Parse a string
	 * 
	 * @param string String chars to parse
	 * @param handler Handler to use for parsing events or <code>null</code>
	 * @return JSONElement representing the first node parsed
	 */
	public JSONElement parse(String string, IJSONHandler handler) {
		if (string == null) {
			return null;
		}
		this.handler = handler;
		elementStack = new Stack();
		char ch;
		int state = NONE;
		char last = ' ';
		char quote = '"';
		boolean inList = false;
		for (int i=0;i<string.length();i++) {
			ch = string.charAt(i);
			// '{', '}', '[' and ']' inside a quoted name or value are kept as text, like other chars.
			switch ((state == IN_QNAME || state == IN_QVAL) && "{}[]".indexOf(ch) > -1 ? ' ' : ch) {
			case '{' :
				inList = false;
				start();
				name = "";
				val = "";
				state = IN_NAME;
				break;
			case '}' :
				// Flushes the last pair, which has no trailing ',', before the pop so it lands in
				// the closing element.
				addProp();
				end();
				state = NONE;
				break;
			case '[' :
				inList = true;
				state = LIST;
				break;
			case ']' :
				if (state == LIST || (state == IN_VAL && inList)) {
					// The last number or string item is added; a list in which no item or '{' was
					// seen is stored as an empty list under the last name.
					addItem(state == IN_VAL);
					name = "";
					val = "";
				}
				inList = false;
				state = IN_NAME;
				break;				
			case '\'' :
			case '\"' :
				// Only the one previous char is checked; an escaped quote, or the other quote char
				// inside a quoted name or value, falls through and is kept.
				if (last != '\\' && (ch == quote || (state != IN_QNAME && state != IN_QVAL))) {
					quote = ch;
					if (state == NONE || state == IN_NAME) {
						state = IN_QNAME;
					} else if (state == IN_QNAME) {
						state = IN_NAME;
					} else if (state == IN_QVAL) {
						state = IN_VAL;	
					} else {
						state = IN_QVAL;	
					}
					break;
				}
				// escaped quote: treat as a regular char
			default :
				if (state == IN_NAME || state == IN_QNAME) {
					name += ch;
				} else if (state == IN_VAL || state == IN_QVAL || state == LIST) {
					val += ch;
				}
				break;
			case ':' :
				if (state == IN_QVAL) {
					val += ch;
				} else {
					((StateJSONElement)getCurrentElement()).lastName = name.trim();
					state = IN_VAL;
				}
				break;
			case ',' :
				if (state == IN_VAL && !inList) {
					state = IN_NAME;
					addProp();
				} else if (state == LIST || state == IN_VAL) {
					// A number or string item of a list ends.
					addItem(state == IN_VAL);
					state = LIST;
				}else if (state == IN_QVAL) {
					val += ch;
				}
				break;				
			}	
			// A backslash escaped by another one escapes nothing after it.
			last = (last == '\\' && ch == '\\') ? ' ' : ch;
			// stop is never reset, so after forceStop every later parse on this instance returns
			// after its first char.
			if (stop) {
				return getRoot();
			}
		}
		return getRoot();
		
	}
	
	/**
	 * Get the root JSONElement the parser has parsed
	 * 
	 * @return root JSONElement the parser has parsed
	 */
	public JSONElement getRoot() {
		return root;
	}
	
	private void start() {
		StateJSONElement element = new StateJSONElement();
		if (!elementStack.isEmpty()) {
			StateJSONElement e = ((StateJSONElement)elementStack.peek());
			// A nested object is always added to an ArrayList under the parent's last name, even
			// when it is the only value.
			ArrayList list = (ArrayList)e.get(e.lastName);
			if (list == null) {
				list = new ArrayList();
				e.put(e.lastName,list);
			}
			list.add(element);
		} else {
			// root isn't cleared between parses, so input without '{' returns the previous root.
			root = element;
		}
		
		elementStack.push(element);
	}
		
	private void end() {
		JSONElement element = (JSONElement)(elementStack.pop());
		if (handler != null) {
			handler.endElement(element);
		}
	}
	
	private void emptyList() {
		StateJSONElement e = ((StateJSONElement)elementStack.peek());
		e.put(e.lastName,new ArrayList());
	}
	
	private static String unescape(String val) {
		// \', \", \\ and the \: that JSONElement writes are unescaped.
		return val.replaceAll("\\\\(['\"\\\\:])", "$1");
	}
	
	private void addItem(boolean quoted) {
		// Items are kept as Strings, as JSONElement writes them; quoted ones may be empty.
		StateJSONElement e = ((StateJSONElement)elementStack.peek());
		if (!(e.get(e.lastName) instanceof ArrayList)) {
			emptyList();
		}
		val = val.trim();
		if (quoted || !val.equals("")) {
			((ArrayList)e.get(e.lastName)).add(unescape(val));
		}
		val = "";
	}
	
	private void addProp() {
		name = name.trim();
		val = val.trim();
		// Empty names are skipped and the first value for a name wins; later duplicates are
		// dropped.
		if (!name.equals("") && ((JSONElement)elementStack.peek()).get(name) == null) {
			//Try parsing as int
			try {
				// Tries int, then long, then string, e.g. "3000000000" is stored as Long and "1.5"
				// as String.
				int v = Integer.parseInt(val);
				((JSONElement)elementStack.peek()).put(name,new Integer(v));
			} catch (Exception e1) {
				//Try parsing as long
				try {
					long v = Long.parseLong(val);
					((JSONElement)elementStack.peek()).put(name,new Long(v));
				} catch (Exception e2) {
					val = unescape(val);
					((JSONElement)elementStack.peek()).setProperty(name,val);
				}
			}
			if (handler != null) {
				handler.property((JSONElement)elementStack.peek(),name,val);
			}
		}
		name = "";
		val = "";
	}

	/**
	 * Force the parser to stop
	 */
	public void forceStop() {
		stop = true;
	}

	/**
	 * Get the element stack
	 * 
	 * @return the element stack
	 */
	public Stack getElementStack() {
		return elementStack;
	}
	
	/**
	 * Get the current element
	 * 
	 * @return the current element
	 */
	public JSONElement getCurrentElement() {
		return (JSONElement) elementStack.peek();
	}
	
	/**
	 * Get the parent element
	 * 
	 * @return the parent element
	 */
	public JSONElement getParentElement() {
		if (elementStack.size() >= 2) {
			return (JSONElement) elementStack.get(elementStack.size() - 2);
		}
		return null;
	}
}
