package com.zenlenor.contentmaster;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/***
 * Represents a server response of the server.execute() call
 * Stated attributes:
 * <ul>
 *  <li> The response has at least one input and at least one output port. 
 *  <li> The number of input ports is specified at creation-time. The semantics of additional ports may vary from operation to operation.
 *  <li> The number of output ports is specified at creation-time. The semantics of additional ports may vary from operation to operation.
 * </ul>
 * 
 */
public class MultiPortsServerResponse extends ServerResponse {
		
	MultiPortsServerResponse(InputStream in, short expectedNargs, int numOfOutputs) throws CMException, CMServerRestartException {
		super(in, expectedNargs);
		m_numOutputs = numOfOutputs;
	}

	protected void loadData() throws CMException, CMServerRestartException {		

	    DataInputStream din = new DataInputStream(getResponseInStream());

	    try {
	        // The header comes first because it supplies getNargs(), which sizes the arrays.
	        readResponseHeader(din);
	        preparePropertiesArrays(getNargs());
	        // Slot 0 holds the primary output; slots 1..m_numOutputs hold the additional outputs
	        // in order.
	        prepareDataArrays(m_numOutputs+1);
	        checkSanity();

	
	        for(int i = 0; i < getNargs(); i++) {
	            readArgProperties(i, din);
	        }
	
	        // The primary output's length is taken from argument 0's properties. The additional
	        // outputs are read after it, in port order.
	        setDataArray(0, readStreamToBuff(getArgLength(0), din));

			for (int i=0; i < m_numOutputs; i++) {
				setDataArray(i+1, readOutBuffData(din));
			}
	    }
	    catch(IOException e) {
	        // Any read failure is reported as CMServerRestartException instead of CMException.
	        reportExceptionData(e);
	        throw new CMServerRestartException();
	    }
	}
		
	private int m_numOutputs;
}
