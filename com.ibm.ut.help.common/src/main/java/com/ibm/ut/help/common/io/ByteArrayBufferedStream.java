/*
 * Byte output stream that can also splice bytes into the middle of its contents and search them
 * for a single byte value.
 */
package com.ibm.ut.help.common.io;

import java.io.ByteArrayOutputStream;

public class ByteArrayBufferedStream extends ByteArrayOutputStream
{
	/**
	 * Index must be between 0 and size(). For contents abc, insert(1, "x") gives axbc with count
	 * 4. The buffer is then exactly full, so the next write grows it.
	 */
	public void insert(int index, byte[] bytes)
	{
		byte[] newBuffer = new byte[size() + bytes.length];
		for(int i = 0; i < index; i++)	
			newBuffer[i] = buf[i];
		for(int b = 0; b < bytes.length; b++)
			newBuffer[index + b] = bytes[b];
		for(int i = index; i < size(); i++)
			newBuffer[bytes.length + i] = buf[i];
		buf = newBuffer;
		count = buf.length;
	}
	
	public int lastIndexOf(byte b)
	{
		for(int i = size() - 1; i >= 0; i--)
			if(buf[i] == b)
				return i;
		return -1;
	}
	
	public int indexOf(byte b)
	{
		for(int i = 0; i < size(); i++)
			if(buf[i] == b)
				return i;
		return -1;
	}
}
