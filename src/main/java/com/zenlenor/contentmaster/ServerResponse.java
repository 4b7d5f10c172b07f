/*
 * Reads one reply from the server's input stream into per-argument arrays. loadData reads the
 * header, made of the magic bytes, version and argument count, and allocates arrays sized by that
 * count. It rejects the reply unless the base sanity check passes and the count equals the number
 * expected at construction. It then reads every argument's type, length and offset triple,
 * followed by the data of each non-empty buffer argument in order. Any IOException is logged with
 * the state read so far and turned into CMServerRestartException. Callers construct the object,
 * call getDataFromServer, then read results through getData or getAllData.
 */
package com.zenlenor.contentmaster;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

class ServerResponse extends CMServerProtocol
{

	private InputStream _in;
	/**
	 * Compared with the header's argument count in sanityCheck.
	 */
	private short _expectedNargs; //used for sanity checks. 
	private int[] _argTypes; 
	private int[] _argLengths;
	private int[] _argOffsets;
	private byte[][] _data;

	/**
	 * Only stores the stream; nothing is read until getDataFromServer.
	 */
	ServerResponse(InputStream inputStream, short expectedNargs) throws CMException, CMServerRestartException
	{
		_expectedNargs = expectedNargs;
		_in = inputStream;
	}

	public void getDataFromServer() throws CMException, CMServerRestartException
	{
		loadData();
	}

	/**
	* The Load Data function uses IO stream to retrieve data from the server. In case you receive
	* nargs equal to 0, no data is retrieved. Other parameters can be retrieved regardless of
	* the nargs value. The servers must always send right values.
	*/
	protected void loadData() throws CMException, CMServerRestartException
	{
		DataInputStream dataIn = new DataInputStream(getResponseInStream());

		try
		{
			readResponseHeader(dataIn);

			// Arrays are sized by the count just read from the header and must exist before the
			// argument loops fill them.
			preparePropertiesArrays(getNargs());
			prepareDataArrays(getNargs());

			checkSanity();

			// All property triples come before any data, matching ServerRequest, which writes
			// every header before any data.
			for (int i = 0; i < getNargs(); i++)
			{
				readArgProperties(i, dataIn);
			}
			// Data is read sequentially in argument order, using each argument's length.
			for (int i = 0; i < getNargs(); i++)
			{
				// only non-empty chars arguments carry data
				if (getArgType(i) == cm_arg_type_enum.CM_ARG_BUF &&
						getArgLength(i) > 0)
				{
					setDataArray(i, readStreamToBuff(getArgLength(i), dataIn));
				}
				else
				{
					// Int arguments and zero-length buffers get a null data slot.
					setDataArray(i, null);
				}
			}
		}
		catch(IOException e)
		{
			reportExceptionData(e);
			throw new CMServerRestartException();
		}
	}


	protected void setDataArray(int argIndex, byte[] data)
	{
		_data[argIndex] = data;
	}

	protected void prepareDataArrays(int nargs)
	{
		_data = new byte[nargs][];
	}

	public InputStream getResponseInStream()
	{
		return _in;
	}

	public short getNargs()
	{
		return _nargs; 
	}

	/**
	 * Reads a 4-byte length and then that many bytes, the layout serializeLenBuff writes; a length
	 * of 0 returns null.
	 */
	protected byte[] readOutBuffData(DataInputStream in) throws IOException
	{
		int outBufLen = in.readInt();
		byte[] byteBuffer = null;

		if (outBufLen != 0)
		{
			byteBuffer = new byte[outBufLen];
			in.readFully(byteBuffer);
		}

		return byteBuffer;
	}

	/**
	 * A single read may return fewer bytes than asked, so it loops. For example, asking for 10
	 * bytes may take a read of 6 and then a read of 4. End of stream throws CMException with
	 * UNEXPECTED_END_OF_DATA.
	 */
	protected byte [] readStreamToBuff(int lengthToRead, DataInputStream in) throws CMException, IOException
	{
		byte[] buff = new byte[lengthToRead];
			
		int bytesToRead = lengthToRead; 
		int offset = 0;

		while (bytesToRead > 0)
		{
			int bytesRead = in.read(buff, offset, bytesToRead);
			offset += bytesRead;
			bytesToRead -= bytesRead;
			if (bytesRead == -1)
			{
				throw new CMException(Status.FATAL_ERROR,
						Localize.getString("UNEXPECTED_END_OF_DATA"));
			}
		}
		return buff;
	}
	
	protected void readArgProperties(int argumentNumber, DataInputStream in)
			throws IOException
	{
		_argTypes[argumentNumber] = in.readInt();
		Client.getClientInstance().debugLog(Client.DEBUG_FULL, "ServerResponse: Argument type[" + argumentNumber + "]=" + _argTypes[argumentNumber]);

		_argLengths[argumentNumber] = in.readInt();
		Client.getClientInstance().debugLog(Client.DEBUG_FULL, "ServerResponse: Argument length[" + argumentNumber + "]=" + _argLengths[argumentNumber]);

		_argOffsets[argumentNumber] = in.readInt();
		Client.getClientInstance().debugLog(Client.DEBUG_FULL, "ServerResponse: Argument offset[" + argumentNumber + "]=" + _argOffsets[argumentNumber]);

	}

	protected void checkSanity() throws CMException
	{
		if (!sanityCheck())
		{
			Client.getClientInstance().debugLog(Client.DEBUG_ERRORS, "ServerResponse: Sanity check failed");

			throw new CMException(Status.FATAL_ERROR, 
					Localize.getString(
						"RESPONSE_SANITY_CHECK_FAILED"));
		}
		Client.getClientInstance().debugLog(Client.DEBUG_FULL, "ServerResponse: Sanity check passed");
	}

	protected void readResponseHeader(DataInputStream in) throws IOException
	{
		Client.getClientInstance().debugLog(Client.DEBUG_FULL, "ServerResponse: Start Loading response data");
		// readFully reads exactly as many bytes as the inherited _magicNumber array holds.
		in.readFully(_magicNumber);
		Client.getClientInstance().debugLog(Client.DEBUG_FULL, "ServerResponse: Magic number read: >" + new String(_magicNumber) + "<");

		_version = in.readShort();
		Client.getClientInstance().debugLog(Client.DEBUG_FULL, "ServerResponse: Magic number version: " + _version);

		_nargs = in.readShort();
		Client.getClientInstance().debugLog(Client.DEBUG_FULL, "ServerResponse: Magic number nArgs: " + _nargs);
	}	

	protected void preparePropertiesArrays(int nargs)
	{
		_argTypes = new int[nargs];
		_argLengths = new int[nargs];
		_argOffsets = new int[nargs];
	}
	
	/**
	 * Called from the IOException path in loadData; it logs the counts and each argument's type,
	 * length, offset and data length at error level.
	 */
	protected void reportExceptionData(Exception e)
	{
		Client.getClientInstance().debugLog(Client.DEBUG_ERRORS
				, "I/O Error while reading response: " + e.getMessage()
				+ ". nArgs = " + _nargs
				+ ". Expected args=" + _expectedNargs);

		for (int i=0; i < _nargs; i++)
		{
			Client.getClientInstance().debugLog(Client.DEBUG_ERRORS, "ServerResponse: Argument type[" + i + "]=" + _argTypes[i]);

			Client.getClientInstance().debugLog(Client.DEBUG_ERRORS, "ServerResponse: Argument length[" + i + "]=" + _argLengths[i]);

			Client.getClientInstance().debugLog(Client.DEBUG_ERRORS, "ServerResponse: Argument offset[" + i + "]=" + _argOffsets[i]);
			if (_data[i] == null)
			{
				Client.getClientInstance().debugLog(Client.DEBUG_ERRORS, "ServerResponse: Argument data[" + i + "]=null");
			}
			else
			{
				Client.getClientInstance().debugLog(Client.DEBUG_ERRORS, "ServerResponse: Argument data[" + i + "].length=" + _data[i].length);
			}
		}
	}
	
	/**
	 * Adds the expected-count check to the base class's check.
	 */
	@Override
	protected boolean sanityCheck()
	{
		// Check for the right number of arguments in the response.
		return super.sanityCheck() && _nargs == _expectedNargs; 
	}



	/**
	 * Throws CMException for a negative index or one above the header's count.
	 */
	int getArgType(int argIndex) throws CMException
	{
		if(argIndex < 0 || argIndex > _nargs)
		{
			throw new CMException(Status.FATAL_ERROR, 
					Localize.getString(
						"INVALID_NUMBER_OF_ARGUMENTS", "" + argIndex, "" + _nargs));
		}

		return _argTypes[argIndex];
	}

	int getArgLength(int argIndex) throws CMException
	{
		if(argIndex < 0 || argIndex > _nargs)
		{
			throw new CMException(Status.FATAL_ERROR, 
					Localize.getString(
						"INVALID_NUMBER_OF_ARGUMENTS", "" + argIndex, "" + _nargs));
		}

		return _argLengths[argIndex];
	}

	byte[] getData(int argIndex) throws CMException
	{
		if(argIndex < 0|| argIndex > _nargs)
		{
			throw new CMException(Status.FATAL_ERROR, 
					Localize.getString(
						"INVALID_NUMBER_OF_ARGUMENTS", "" + argIndex, "" + _nargs));
		}

		return _data[argIndex];
	}

	/**
	 * Returns the internal array itself, with one slot per argument and null for non-buffer or
	 * empty arguments.
	 */
	byte [][] getAllData()
	{
		return _data;
	}
}
