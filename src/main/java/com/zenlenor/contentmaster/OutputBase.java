package com.zenlenor.contentmaster;

/**
 * class OutputBase
 *   Common base of the engine outputs.
*/
abstract class OutputBase {
	boolean hasBufferOutput() {
		return false;
	}
	
	/**
	 * Only outputs whose hasBufferOutput is true may receive a buffer; any other output fails with
	 * FATAL_ERROR.
	 */
	void setOutputBuffer(byte[] out) throws CMException {
		throw new CMException(Status.FATAL_ERROR, "Invalid call to 'SetOutputBuffer'");
	}
	
	abstract String getRequestString();
}
