/*
 * Constants and a header check for the binary client-server protocol: a four-byte magic value, a
 * version, argument type codes and operation codes. sanityCheck compares the magic bytes and
 * version held in the fields with the expected ones.
 */
package com.zenlenor.contentmaster;

public class CMServerProtocol {
	static short CM_VERSION = 0;
	static byte CM_MAGIC[] = {'C', 'M', 'E', 0};
	/**
	 * Static, so this one magic buffer is shared by every instance and thread.
	 */
	static protected byte _magicNumber[] = new byte[CM_MAGIC.length];
	static interface cm_arg_type_enum {
	    int CM_ARG_BUF 	 = 0;
	    int CM_ARG_SHM_BUF = 1;
	    int CM_ARG_INT32	 = 2;
	}
	static interface cm_op_enum {
	    int IF_INIT_ENGINE = 0;
	    int IF_GET_SERVICES = 1;
	    int IF_LOAD_ALL_SERVICES = 2;
	    int  IF_LOCATESERVICE = 3;
	    int  IF_EXEC = 4;
	    int  IF_GET_ENGINE_VERSION = 5;
	    int  IF_GET_ENGINE_SYNTAX_VERSION = 6;
	    int  IF_INIT_STREAMER = 7;
	    int  IF_EXEC_STREAMER = 8;
	    int  IF_HAS_MORE_OUTPUT_MESSAGES = 9;
	    int  IF_GET_NEXT_OUTPUT_MESSAGE = 10;
	    int  IF_RELEASE_STREAMER = 11;
	    int  IF_EXEC2 = 13;
	    int    IF_INIT_SERVER = 1024;
	};
	protected short _version = 0;
	protected short _nargs = 0;

	protected boolean sanityCheck() {
		for(int i = 0; i < CM_MAGIC.length; i++) {
			if(_magicNumber[i] != CM_MAGIC[i])
				return false;
		}
		return _version == CM_VERSION;
	}

}
