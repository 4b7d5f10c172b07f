package com.zenlenor.contentmaster;

/**
 * The InputBuffer class provides an input object in the form of a buffer residing
 * fully in memory.
 *
 * @see Input
 */
public class InputBuffer extends Input {
	
    /**
	 * Instantate an InputBuffer with a string parameter
	 *
	 * @param s string input parameter
	 */
    public InputBuffer(String  s)	{ 
    	// The size is the byte count after encoding with the default charset, not the character
    	// count.
    	buff = s.getBytes(); 
    	req = "InputFromBuffer{size=" + Integer.toString(buff.length) + ";}";     	
	}

	/**
	 * Instantate an InputBuffer with a byte array input parameter
	 *
	 * @param b byte[] array input parameter
	 */
	public InputBuffer(byte[] b) { 
		// Keeps the caller's array by reference, so later changes to it are seen here.
		buff = b; 
    	req = "InputFromBuffer{size=" + Integer.toString(buff.length) + ";}";
	}

    byte[] getBuffer() { return buff; }

	byte[] buff;	
}
