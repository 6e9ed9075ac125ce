/*
 * Turns a Throwable into text for logs or pages. It can give the whole printed stack trace, only
 * its first line, or only the stack frames. The HTML variants turn spaces into non-breaking
 * spaces, tabs into four of them and newlines into br tags.
 */
package com.ibm.ut.help.common.io;

import com.ibm.ut.help.common.web.HTMLUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class ExceptionUtil
{
	/**
	 * Keeps only the first line of printStackTrace output, which usually holds the exception class
	 * and message. If reading fails, the exception is swallowed and the text gathered so far is
	 * returned.
	 */
	public static String shortMessage(Throwable e)
	{
		StringBuffer buffer = new StringBuffer();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream print = new PrintStream(out);
			e.printStackTrace(print);
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = reader.readLine();
			buffer.append(line);
			reader.close();
			out.close();
		}
		catch(Exception e2)
		{
		}
		return buffer.toString();
	}
	
	public static String toString(Throwable e)
	{
		StringBuffer buffer = new StringBuffer();
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream print = new PrintStream(out);
			e.printStackTrace(print);
			ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			// Each line ends with "\n" whatever the platform separator is, which lets toHTML turn
			// every line break into a br tag.
			while((line = reader.readLine()) != null)
			{
				buffer.append(line);
				buffer.append("\n");
			}
			reader.close();
			out.close();
		}
		catch(Exception e2)
		{
		}
		return buffer.toString();
	}

	public static String toHTML(Throwable e)
	{
		String error = toString(e);
		error = HTMLUtil.replaceAll(error, " ", "&nbsp;");
		// A tab becomes four non-breaking spaces, so "\tat X" renders as four spaces before "at
		// X".
		error = HTMLUtil.replaceAll(error, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		error = HTMLUtil.replaceAll(error, "\n", "<br/>");
		return error;
	}
	
	/**
	 * Lists only this throwable's own frames, one per line, with no message and no cause chain,
	 * unlike toString.
	 */
	public static String stack(Throwable e)
	{
		StringBuffer buffer = new StringBuffer();
		StackTraceElement[] stack = e.getStackTrace();
		for(int s = 0; s < stack.length; s++)
		{
			buffer.append(stack[s].toString());
			buffer.append("\n");
		}
		return buffer.toString();
	}

	public static String stackToHTML(Throwable e)
	{
		String error = stack(e);
		error = HTMLUtil.replaceAll(error, " ", "&nbsp;");
		error = HTMLUtil.replaceAll(error, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		error = HTMLUtil.replaceAll(error, "\n", "<br/>");
		return error;
	}
}
