/*
 * Writes request arguments to a DataOutputStream in two phases. The header methods write a type
 * code, a length and the running data offset as three ints and return the length to add to that
 * offset. serializeString and serializeBuffer then write the raw bytes in the same argument order.
 */
package com.zenlenor.contentmaster;

import java.io.DataOutputStream;
import java.io.IOException;

class  SerializationServices
{
	/**
	 * Example: "abc" at offset 0 writes CM_ARG_BUF, 3, 0 and returns 3, so the next argument's
	 * header carries offset 3.
	 */
	static int serializeStringHeader(String s, int dataLength, DataOutputStream a_out) throws IOException
	{
		a_out.writeInt(CMServerProtocol.cm_arg_type_enum.CM_ARG_BUF);
		// Length counts the UTF-8 bytes that serializeString writes.
		int  length = s.getBytes("UTF8").length;
		a_out.writeInt(length);
		a_out.writeInt(dataLength);

		return length; 
	}

	static int serializeBufferHeader(byte[] buffer, int dataLength, DataOutputStream a_out) throws IOException
	{
		a_out.writeInt(CMServerProtocol.cm_arg_type_enum.CM_ARG_BUF);
		int  length = buffer.length;
		a_out.writeInt(length);
		a_out.writeInt(dataLength);

		return length; 
	}
	
	/**
	 * The value sits where a buffer's length would go and the offset slot is 0; returning 0 leaves
	 * the running offset unchanged.
	 */
	static int serializeInt(int val, int dataLength, DataOutputStream a_out) throws IOException
	{
		a_out.writeInt(CMServerProtocol.cm_arg_type_enum.CM_ARG_INT32);
		a_out.writeInt(val);
		a_out.writeInt(0);

		return 0;	// no length to add to length
	}


	static void serializeString(String s, DataOutputStream a_out) throws IOException
	{
		byte[] buf = s.getBytes("UTF8");
		a_out.write(buf);
	}

	static void serializeBuffer(byte[] buf, DataOutputStream a_out) throws IOException
	{
		a_out.write(buf);
	}

	/**
	 * Writes a 4-byte length prefix and then the bytes; null is written as length 0 with no bytes,
	 * the same as an empty array.
	 */
	static void serializeLenBuff(byte[] buf, DataOutputStream a_out) throws IOException
	{
		if(buf == null) 
		{
			a_out.writeInt(0);
		}
		else
		{
			a_out.writeInt(buf.length);
			a_out.write(buf);
		}
	}

}
