package com.zenlenor.contentmaster;

/***
 * Represents a server request to create a streaming session.
 * Stated attributes:
 * <ul>
 *  <li> The number of output ports is specified at creation-time. The semantics of additional ports may vary from operation to operation.
 * </ul>
 * 
 */
public class CreateStreamerServerRequest extends MultiPortsServerRequest {	
	
	/**
	 * Adds nothing to MultiPortsServerRequest; the request is serialized the same way.
	 */
	CreateStreamerServerRequest(int nargs, Object[] params, byte[][] buffers) throws CMException {
		super(nargs, params, buffers);		
	}

}
