package com.zenlenor.contentmaster;

/**
* class OutputBuffer
*   Used to receive a buffer output from the engine.
*/
public class OutputBuffer extends Output {
	public OutputBuffer() {
		req = "StreamBufferedOutput()";
	}
	
	/**
	 * convert current OutputBuffer to String
	 */
	public String toString() {
		// Decodes with the platform default charset. buff is null until the engine fills it.
		return new String(buff);
	}
	
	/**
	 * convert the current OutputBuffer to byte array
	 */
	public byte[] toByteArray() {
		// Returns the internal array itself, not a copy.
		return buff;
	}

	boolean hasBufferOutput() {
		return true;
	}
	
	void setOutputBuffer(byte[] out) throws CMException {
		buff = out;
	}
	
	byte[] buff;
}
