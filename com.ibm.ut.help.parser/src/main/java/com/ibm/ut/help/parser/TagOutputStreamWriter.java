/*
 * Re-indents markup. Written characters build up in a buffer, and each complete chunk (a tag, or
 * the text before one) goes to the wrapped writer on its own line, prefixed by two spaces per
 * nesting level. The same output is copied into a buffer that toString returns.
 */
package com.ibm.ut.help.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class TagOutputStreamWriter extends Writer{

	private final String TAB = "  ";
	
	private Writer writer;
	
	/**
	 * Holds written characters that do not yet form a complete chunk; a trailing piece without
	 * both '<' and '>' waits for later writes.
	 */
	private StringBuffer buffer = new StringBuffer();
	
	private int offset = 0;
	
	private StringBuffer text = new StringBuffer();
	
	public TagOutputStreamWriter(){
		this(new OutputStreamWriter(new ByteArrayOutputStream()));
	}
	
	public TagOutputStreamWriter(Writer writer){
		this.writer = writer;
	}
	
	@Override
	public void close() throws IOException {
		writer.close();
	}
	
	@Override
	public void flush() throws IOException {
		writer.flush();
	}
	
	public void setOffset(int offset){
		this.offset = offset;
	}
	
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		String chunk = "";
		buffer.append(cbuf, off, len);
		if(buffer.toString().startsWith("\n")){
			buffer = new StringBuffer(buffer.substring(1));
		}
		int l;
		int g;
		while((l=buffer.indexOf("<")) > -1 && (g=buffer.indexOf(">")) > -1 ){
			//Chunk is terminated
			if(l == 0){
				chunk = buffer.substring(l, g+1);
				buffer = new StringBuffer(buffer.substring(g+1));
			}else{
				if(l < g){
					chunk = buffer.substring(0, l);
					buffer = new StringBuffer(buffer.substring(l));
				}else{
					chunk = buffer.substring(0, g+1);
					buffer = new StringBuffer(buffer.substring(g+1));
				}
			}
			// End tags are outdented before they are written, and opening tags indent what
			// follows. For "<a><b/></a>" the lines are "<a>", "  <b/>" and "</a>".
			if(isEndChunk(chunk)){
				offset--;
			}
			writer.append(offset() + chunk + "\n");
			text.append(offset() + chunk + "\n");
			if(isStartChunk(chunk)){
				offset++;
			}
		}
		
	}
	
	private String offset(){
		StringBuffer tmp = new StringBuffer();
		for(int i=0; i<offset; i++){
			tmp.append(TAB);
		}
		return tmp.toString();
	}
	
	private boolean isEndChunk(String chunk){
		if(chunk.length() < 2){
			return false;
		}else if(chunk.startsWith("</")){
			return true;
		}
		return false;
	}
	
	private boolean isStartChunk(String chunk){
		if(!chunk.contains("<")){
			return false;
		}else if(chunk.contains("</") || chunk.contains("/>")){
			return false;
		}
		return true;
	}
	
	@Override
	public String toString(){
		return text.toString();
	}
	
}
