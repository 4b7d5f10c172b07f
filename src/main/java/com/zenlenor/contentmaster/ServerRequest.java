package com.zenlenor.contentmaster;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Request layout: CM_MAGIC, version short, nargs short, op int, then one header per argument, then
 * all argument data in the same order.
 */
class ServerRequest extends CMServerProtocol
{
	private int _op;
	Object[] _params = null;

	/**
	* Constructor used in case the OP code is the only parmaeter.
	*/
	ServerRequest(int op)
		throws CMException
	{
		_op = op;
		// With no parameters, loadData returns at once and only the header is written.
		_nargs = 0;
	}

	/**
	* Constructor used in case the OP code is followed by many parameters.
	*/
	ServerRequest(int op, Object[] params)
		throws CMException
	{
		_op = op;
		// nargs is written as a short, so more than 32767 parameters do not fit.
		_nargs = (short)params.length;
		_params = params;
	}

	/**
	* Constructor used in case there is the OP code and only one parameter
	* of a String type.
	*/
	ServerRequest(int op, String string)
		throws CMException
	{
		buildRequest(op, string);
	}

	/**
	* Constructor used in case there is the OP code and only one parameter
	* of a byte[] (an array of chars) type.
	*/
	ServerRequest(int op, byte[] buffer)
		throws CMException
	{
		buildRequest(op, buffer);
	}

	int getRequestCode()
	{
		return _op;
	}

	private void buildRequest(int op, Object param)
		throws CMException
	{
		_op = op;
		_nargs = 1;
		_params = new Object[] { param };
	}

	protected void initHeader(DataOutputStream a_out)
		throws CMException
	{	
		
		try {
			_version = CM_VERSION;
			_magicNumber = CM_MAGIC.clone();
			a_out.write(_magicNumber);
			a_out.writeShort(_version);
			a_out.writeShort(_nargs);
			a_out.writeInt(_op);
		} catch (IOException e) {
						throw new CMException(Status.FATAL_ERROR,
															Localize.getString("REQUEST_HEADER_INITIALIZATION_ERROR",e.getLocalizedMessage())
															);
		}
	}

	protected void loadData(Object[] a_params, DataOutputStream a_out)
			throws CMException
	{
		int offset = 0;

		if ( a_params == null ) return;

		try {
			// Need to serialize the headers first.
			for (int i = 0; i < a_params.length; i++)
			{
				if (a_params[i] instanceof String)
				{
					offset += SerializationServices.serializeStringHeader((String)a_params[i], offset, a_out); 
				} else if (a_params[i] instanceof byte[])
				{
					offset += SerializationServices.serializeBufferHeader((byte[])a_params[i], offset, a_out); 
				} else if (a_params[i] instanceof Integer)
				{
					offset += SerializationServices.serializeInt(((Integer)a_params[i]).intValue(),
							offset, a_out);
				} else
				{
					// unrecognized type
					throw new CMException(Status.FATAL_ERROR,
							Localize.getString("INVALID_TYPE_IN_REQUEST", "" + a_params[i].getClass()));
				}
			}
			// Then serialize the data streams.
			for (int i = 0; i < a_params.length; i++)
			{
				if (a_params[i] instanceof String)
				{
						SerializationServices.serializeString((String)a_params[i], a_out);
				} else if (a_params[i] instanceof byte[])
				{
					SerializationServices.serializeBuffer((byte[])a_params[i], a_out);
				}
			}

		} catch (IOException e) {
						throw new CMException(Status.FATAL_ERROR,
															Localize.getString("ERROR_WHILE_BUILDING_REQUEST",e.getLocalizedMessage())
															);
		}
	}

	protected int getRequestSize()
	{
		int dataSize = 0;

		// Calculating data size
		if( _params != null ) {
			for (int i = 0; i < _params.length; i++)
			{
				if (_params[i] instanceof String)
				{
					dataSize += ((String)_params[i]).getBytes(StandardCharsets.UTF_8).length;
				} else if (_params[i] instanceof byte[])
				{
					dataSize += ((byte[])_params[i]).length;
				} 
			}
		}

		// 12-byte header + 3 int32 per argument + data
		return 12 + _nargs * 3 * 4 + dataSize;
	}

	protected void serializeRequest(ByteArrayOutputStream a_out)
			throws CMException
	{	
		DataOutputStream out = new DataOutputStream(a_out);

		initHeader(out);
		loadData(_params, out);
		try {
			out.flush();
			// Closing also closes the ByteArrayOutputStream, which does not stop a later
			// toByteArray().
			out.close();
		} catch (IOException e) {
						throw new CMException(Status.FATAL_ERROR,
															Localize.getString("ERROR_WHILE_BUILDING_REQUEST",e.getLocalizedMessage())
															);
		}
	}

	byte[] getRequest ()
			throws CMException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);	

		serializeRequest(baos);
		try {
			baos.close();
			// Fails when the written bytes differ from the computed size.
			if (baos.size() != getRequestSize() ) {
								throw new CMException(Status.FATAL_ERROR,
									Localize.getString("WRONG_REQUEST_SIZE", "" + baos.size(),	"" + getRequestSize()) );
							}
			return baos.toByteArray();

		} catch (IOException e) {
						throw new CMException(Status.FATAL_ERROR,
															Localize.getString("ERROR_WHILE_BUILDING_REQUEST",e.getLocalizedMessage())
															);
		}
	}
}
