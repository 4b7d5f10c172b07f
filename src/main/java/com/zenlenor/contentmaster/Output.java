package com.zenlenor.contentmaster;

/**
 * class Output
 *   Used to pass Stream outputs to the engine.
 *   It holds the request string describing the output.
*/
public class Output extends OutputBase {
	Output() {
	}

	String getRequestString() {
		return req;
	}
	
	/**
	 * A single output is its own one-element output list.
	 */
	OutputBase[] getOutputs() {
		OutputBase[] outputs = new OutputBase[1];
		outputs[0] = this;
		return outputs;
	}

	String req;
}
