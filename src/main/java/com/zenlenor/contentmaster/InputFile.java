package com.zenlenor.contentmaster;

/**
 * The InputFile class provides an input object which may reside in a file on a disk.
 *
 * @see Input
 */
public class InputFile extends Input {

    /**
	 * Instantate an InputFile with a file path input parameter.
	 *
	 * @param pathname file pathname
	 */
	public InputFile(String pathname) {
    	// The path is passed through Request.to_tgp_path before it is quoted into the request.
    	req = "LocalFile(FilePath(\"" + 
    		  Request.to_tgp_path(pathname) + "\"))";
	}
}
