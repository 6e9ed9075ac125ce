/*
 * Splits a character stream into markup chunks for a tag parser. Each call to readNextChunk
 * returns one of two things: a complete tag, comment or CDATA section starting with '<', or the
 * run of text before the next '<'. Input comes through a wrapped InputStreamReader, is read in
 * 1024-char blocks and is appended to a pending string that later calls keep consuming from its
 * front.
 */
package com.ibm.ut.help.parser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public class TagInputStreamReader extends Reader{

	
	private InputStreamReader inReader;
	
	public TagInputStreamReader(InputStream in){
		inReader = new InputStreamReader(in);
	}
	
	public TagInputStreamReader(InputStream in, String charset){
		inReader = new InputStreamReader(in, Charset.forName(charset));
	}
	
	@Override
	public void close() throws IOException {
		inReader.close();
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return inReader.read(cbuf, off, len);
	}
	
	/**
	 * Holds decoded input that has not been returned yet; each chunk is cut from its front.
	 */
	private String current = "";
	
	private void extendBuffer() throws IOException{
		char[] buf = new char[1024];
		int c = read(buf, 0, 1024);
		if(c != -1){
			current += new String(buf, 0, c);
		}else{
			throw new EOFException();
		}
	}
	
	public String readNextChunk() throws IOException{
		String line = "";
		int l;
		int g;
		while(true){
			l = current.indexOf("<");
			g = current.indexOf(">");
			// More input is read while there is no '>' and no '<' past the start, so a tag opening
			// at position 0 waits for its '>'. Reaching end of input here yields null.
			if((l == -1 || l == 0 ) && g == -1){
				try{
					extendBuffer();
				}catch(EOFException eofe){
					return null;
				}
			}else{
				break;
			}
		}
		
		
		if(l != -1 && g != -1){
			if(current.substring(l).startsWith("<![CDATA[")){
				while((g = current.indexOf("]]>", l)) == -1){
					try{
						extendBuffer();
					}catch(EOFException eofe){
						return null;
					}
				}
				// Moves g from the first ']' of the terminator to its final '>', so the substring
				// taken below includes "]]>".
				g+=2;
			}
			if(current.substring(l).startsWith("<!--")){
				while((g = current.indexOf("-->", l)) == -1){
					try{
						extendBuffer();
					}catch(EOFException eofe){
						return null;
					}
				}
				g+=2;
			}
			if(l == 0){
				line += current.substring(l, g+1);
				current = current.substring(g+1);
			}else{
				// For text before a tag, if '<' comes first the text up to it is returned; if a
				// stray '>' comes first, the text through that '>' is returned. For example,
				// "ab<c>" yields "ab" and then "<c>".
				if(l < g){
					line += current.substring(0, l);
					current = current.substring(l);
				}else{
					line += current.substring(0, g+1);
					current = current.substring(g+1);
				}
			}
		}else{
			if(l != -1){
				line += current.substring(0, l);
				current = current.substring(l);
			}else{
				if(g != -1){
					line += current.substring(0, g+1);
					current = current.substring(g+1);
				}else{
					line = null;
				}
			}
		}
		return line;
	}
	
}
