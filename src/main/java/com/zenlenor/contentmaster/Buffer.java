/*
 * Holds a byte array and converts it to and from a String using the platform default charset.
 */
package com.zenlenor.contentmaster;

public class Buffer {

	public Buffer(String buf)	{ buff = buf.getBytes(); }
	public String asString() 	{ return new String(buff); }

	public Buffer(byte[] buf)	{ buff = buf; }
	public Buffer()				{ buff = null; }
	public byte[] asByteArray()	{ return buff; }

    public byte[] buff;
}
