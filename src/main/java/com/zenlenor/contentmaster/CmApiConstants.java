/*
 * Names and defaults for finding and reading the engine configuration: environment variables for
 * the home directory and config location, the CMConfig.xml file and its element tags, the accepted
 * invocation and client API values, server defaults, native library names and result codes.
 */
package com.zenlenor.contentmaster;

interface CmApiConstants {

	// Environment variable name for the
	// location of the CMConfig.xml file
	// that contains CM Information
	String ENV_CM_HOME_NAME = "IFCONTENTMASTER_HOME";
	String ENV_CONFIG_LOCATION = "IFConfigLocation4";
	
	// Configuration file XML Schema.
	String CM_CONFIG_FILENAME   		= "CMConfig.xml";
	/**
	 * Element names looked up in CMConfig.xml.
	 */
	String TAG_GENERAL          		= "General";
	String TAG_INSTALL_PATH     		= "InstallPath";
	String TAG_ENGINE           		= "CMEngine";
	String TAG_INVOCATION       		= "Invocation";
	String TAG_CLIENT_DEBUG     		= "ClientDebug";
	String TAG_CLIENT_TYPE      		= "ClientAPI";
	String TAG_CM_SERVER        		= "CMServer";
	String TAG_CM_SERVER_PATH   		= "ServerPath";
	String TAG_CM_STACK_SIZE   			= "ThreadStackSize";
	String TAG_CM_RESTART_TIMEOUT    	= "RestartTimeout";
	String TAG_CM_RETRIES   			= "RestartRetries";
	String TAG_CM_THREAD_POOL   		= "ThreadPoolSize";
	String TAG_CM_STOP_AFTER			= "StopAfter";
	String TAG_CDMS             		= "CMDS";
	String TAG_FILESYSTEM       		= "FileSystem";
	String TAG_BASEPATH			        = "BasePath";
	String TAG_CM_SERVER_DEBUG_LEVEL	= "DebugLevel";
	String TAG_CM_SERVER_LOG_LOCATION	= "LogLocation";
	
	// Invocation types
	String CONFIG_INVOCATION_IN_PROC = "InProc";
	String CONFIG_INVOCATION_SERVER  = "Server";

	// Client API types
	String CONFIG_CLIENT_TYPE_JAVA   = "PureJava";
	String CONFIG_CLIENT_TYPE_C      = "C";
	String CONFIG_CLIENT_DEBUG       = "True";

	String CONFIG_SERVER_FILENAME         = "cm_server.exe";
	/**
	 * Server defaults are stored as text, so numeric use needs parsing, for example
	 * Integer.parseInt gives 900 for the restart timeout. The stop-after and debug defaults are
	 * zero.
	 */
	String CONFIG_SERVER_STACK_SIZE_DEFAULT    	   = "1024";
	String CONFIG_SERVER_RESTART_TIMEOUT_DEFAULT   = "900";
	String CONFIG_SERVER_RETRIES_DEFAULT    	   = "5";
	String CONFIG_SERVER_THREAD_POOL_DEFAULT    	   = "4";
	String CONFIG_SERVER_STOP_AFTER_DEFAULT   = "0";
	String CONFIG_SERVER_DEBUG_DEFAULT    	  = "0";
	String CONFIG_SERVER_LOG_LOCATION_DEFAULT     = "C:/temp/cmserverlog.txt";
	// DLL names for 'InProc' and 'Server' invocation
	String DLL_IN_PROC          = "CM_JavaAPI";
	String DLL_OUT_OF_PROC      = "ClientBasedJavaAPI";
	String DLL_OUT_OF_PROC_DEBUG      = "CMClient32_D";
	String SERVER_PROGRAM       = "cm_server.exe";
	/**
	 * Result codes: zero for success, minus one for an error.
	 */
	int E_OK                   = 0;
	int E_ERROR                = -1;

	
	

}
