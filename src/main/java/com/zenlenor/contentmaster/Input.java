package com.zenlenor.contentmaster;

/***
 * A base class of the input argument, this class represents the input data for the standard API calls.
 *
 * @see InputBuffer, InputURL, InputFile
 */

public class Input extends InputBase {
    
	/**
	 * Default input constructo
	 */
	Input() {}
    
    /**
     * Set by each subclass constructor. It stays null for a plain Input.
     */
    String getRequestString() { return req; }
    
    /**
     * A single input counts as one port: the array always holds just this object.
     */
    InputBase[] getInputs() { 
        InputBase [] result = new InputBase[1];
        result[0] = this;
        return result;
    }
    
    /**
     * Null means this input has no in-memory data.
     */
    byte[] getBuffer() { return null;  }
    
    String req;
}
