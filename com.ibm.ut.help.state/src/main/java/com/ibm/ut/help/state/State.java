package com.ibm.ut.help.state;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Progress of one job, written out by toXML and read back by the InputStream constructor. Both use
 * the element names defined by the constants below.
 */
public class State {
	// state fields
	public static final String ID = "id"; //$NON-NLS-1$
	public static final String STATE = "state"; //$NON-NLS-1$
	public static final String JOB = "job"; //$NON-NLS-1$
	public static final String MESSAGE = "message"; //$NON-NLS-1$
	public static final String PERCENT = "percent"; //$NON-NLS-1$
	public static final String ERROR = "error"; //$NON-NLS-1$
	public static final String STACK = "stack"; //$NON-NLS-1$
	// state variables
	private int id = StateConstants.UNDEFINED;
	private String job = ""; //$NON-NLS-1$
	private String message = ""; //$NON-NLS-1$
	private int percent = 0;
	private String error = ""; //$NON-NLS-1$
	private String stack = ""; //$NON-NLS-1$
	// conditions
	public final static State NULL = new State(StateConstants.UNDEFINED, "", "", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	public final static State IDLE = new State(StateConstants.IDLE, "", "", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	public State(int id, String job, String message, int percentage) {
		this(id, job, message, percentage, ""); //$NON-NLS-1$
	}

	public State(int id, String job, String message, int percentage, String error) {
		this.id = id;
		this.job = job;
		this.message = message;
		this.percent = percentage;
		this.error = error;
	}

	/**
	 * e must be non-null, because setException calls methods on it.
	 */
	public State(int id, String job, String message, int percentage, Throwable e) {
		this.id = id;
		this.job = job;
		this.message = message;
		this.percent = percentage;
		setException(e);
	}
	
	/**
	 * Utility method to convert XML into a State object.
	 * @param in
	 */
	public State(InputStream in) {
		// Any field absent from the XML keeps its default: id -1, percent 0, empty strings. A
		// parse failure is printed and swallowed, so fields read before the failure stay set. The
		// stream is closed only when parsing succeeds.
		try { 
			// parse the state
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// refuse DTDs so no external entities get resolved
			try {
				// Parsers that do not know this feature throw, and the exception is ignored so
				// parsing still goes ahead.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			} catch (Exception unsupported) {
			}
			SAXParser parser= factory.newSAXParser();
			// create handler
			StateParser sp = new StateParser();
			// parse source			
			parser.parse(in, sp);
			// close it
			in.close();
			sp = null;
		} catch (Exception  ex) {
			ex.printStackTrace();
		}	
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
	
	public void setException(Throwable e) {
		// A throwable without a message gives its class name, so error is never null.
		this.error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
		this.stack = State.exceptionToString(e);
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
	
	public String getStack() {
		return stack;
	}

	public void setStack(String stack) {
		this.stack = stack;
	}
	
	/**
	 * Writes the same element names that StateParser reads. An indeterminate job is written with
	 * percent -1.
	 */
	public String toXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"; //$NON-NLS-1$
		xml += "<" + STATE + ">\n"; //$NON-NLS-1$ //$NON-NLS-2$
		xml += "\t<"+ID+">" + getId() + "</" + ID + ">\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		xml += "\t<"+JOB+">" + escape(getJob()) + "</" + JOB + ">\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		xml += "\t<"+MESSAGE+">" + escape(getMessage()) + "</" + MESSAGE + ">\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		xml += "\t<"+PERCENT+">" + getPercent() + "</" + PERCENT + ">\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		xml += "\t<"+ERROR+">" + escape(getError()) + "</" + ERROR + ">\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		xml += "\t<"+STACK+">" + escape(getStack()) + "</" + STACK + ">\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		xml += "</" + STATE + ">\n"; //$NON-NLS-1$ //$NON-NLS-2$
		return xml;
	}

	private static String escape(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	public String toString() {
		// Example: job "Install", message "Copy", percent 40 and id 2 give "Install#Copy#40#ID:
		// 2".
		String str = getJob() + '#' + getMessage() + '#' + getPercent() + "#" + "ID: " + getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// error must be non-null here, or equals throws.
		if (!getError().equals("")) { //$NON-NLS-1$
			str = str + "\n" + getError(); //$NON-NLS-1$
		}
		return str;
	}
	
	
	/**
	 * Utility to convert an exception stack trace into a printable string.
	 * @param e
	 * @return stack trace string
	 */
	public static String stack(Throwable e) {
		StringBuffer buffer = new StringBuffer();
		StackTraceElement[] stack = e.getStackTrace();
		for (int s=0; s < stack.length; s++) {
			buffer.append(stack[s].toString());
			buffer.append("\n"); //$NON-NLS-1$
		}
		return buffer.toString();
	}
	
	
	/**
	 * Utility to convert an exception into a printable string.
	 * @param e
	 * @return printable
	 */
	public static String exceptionToString(Throwable e) {
		// get stack
		StringBuffer buffer = new StringBuffer();
		try {
			// construct stack
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// printStackTrace includes the class, the message and the cause chain. Reading it back
			// line by line makes every line end in "\n".
			e.printStackTrace(new PrintStream(out));			
			// read stack as string
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());			
			// PrintStream and InputStreamReader both use the platform default charset, so the
			// bytes decode back to the same text.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
				buffer.append("\n"); //$NON-NLS-1$
			}
			// close streams
			reader.close();
			out.close();
		} catch(Exception ex) {
			
		}
		// On failure, whatever was collected so far is returned.
		return buffer.toString();
	}
	
	/**
	 * Handles sax parser events
	 *
	 */
	private class StateParser extends DefaultHandler {
		
		private Stack tags = new Stack();
		// text of the id or percent element so far, since SAX may deliver it in several pieces
		private String number = ""; //$NON-NLS-1$
		
		public StateParser() {
		}
		
		public void startElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			// The stack of open element names lets characters() tell which element the text
			// belongs to.
			tags.push(qName);
		}
		
		public void endElement(String uri, String localName, String qName) throws SAXException {
			tags.pop();
			// The text must be a plain integer such as "40" or "-1". Anything else throws
			// NumberFormatException, which ends the parse in the constructor's catch.
			if (PERCENT.equals(qName)) {
				percent = Integer.parseInt(number);
			}
			else if (ID.equals(qName)) {
				id = Integer.parseInt(number);
			}
			number = ""; //$NON-NLS-1$
		}
		
		public void characters(char[] ch, int start, int length) {
			String name = (String) tags.peek();
			String chars = new String(ch, start, length);
			if (MESSAGE.equals(name)) {
				message += chars;
			}
			else if (PERCENT.equals(name)) {
				number += chars;
			}
			else if (JOB.equals(name)) {
				job += chars;
			} 
			else if (ERROR.equals(name)) {
				error += chars;
			}
			else if (STACK.equals(name)) {
				stack += chars;
			}
			else if (ID.equals(name)) {
				number += chars;
			}			
		}
	}
}
