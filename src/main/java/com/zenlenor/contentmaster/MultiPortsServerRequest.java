package com.zenlenor.contentmaster;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/***
 * Represents a server request to execute an register service method.
 * Stated attributes:
 * <ul>
 *  <li> The request has at least one input and at least one output port. 
 *  <li> The number of input ports is specified at creation-time. The semantics of additional ports may vary from operation to operation.
 *  <li> The number of output ports is specified at creation-time. The semantics of additional ports may vary from operation to operation.
 * </ul>
 * 
 */
public class MultiPortsServerRequest extends ServerRequest {
		
	MultiPortsServerRequest(int nargs, Object[] params, byte[][ ] buffers) throws CMException  {
		super(nargs, params);
		m_inputBuffers = buffers;
	}

	/**
	 * A null array writes nothing, matching the zero bytes getRequestSize adds for it.
	 */
	private void loadBuffers(byte [][] buffers, DataOutputStream out) throws CMException {
		if (buffers == null) return;

	        int size = buffers.length;
		try {
			for (int i=0; i < size; i++) {
				SerializationServices.serializeLenBuff(buffers[i], out);				
			}							
		}
		catch(IOException e) {
            throw new CMException(Status.FATAL_ERROR,
            	Localize.getString("ERROR_WHILE_BUILDING_REQUEST", e.getLocalizedMessage()));
		}
	}

	@Override
	protected int getRequestSize() {
		int add = 0;
		if (m_inputBuffers != null) {
			for (int i = 0; i < m_inputBuffers.length; i++) {
				// Every entry counts its 4-byte length prefix, even when null. Example: buffers of
				// 10 bytes and null add 10+4+4 = 18.
				if (m_inputBuffers[i] != null)
					add += m_inputBuffers[i].length;
				// length prefix of each buffer
				add += 4;
			}
		}
		return super.getRequestSize() + add;
	}
	
	
	@Override
	protected void serializeRequest(ByteArrayOutputStream out) throws CMException {
		
		DataOutputStream dout = new DataOutputStream(out);

		// The order is header, then parameters, then buffers; getRequestSize counts the buffers on
		// top of the base size.
		initHeader(dout);
		loadData(_params, dout);
		loadBuffers(m_inputBuffers, dout);
		try {
			dout.flush();
			dout.close();
		}
		catch(IOException e) {
            throw new CMException(Status.FATAL_ERROR,
            	Localize.getString("ERROR_WHILE_BUILDING_REQUEST", e.getLocalizedMessage()));
		}
	}

	private byte [][] m_inputBuffers = null; 
}
