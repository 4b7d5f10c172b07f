package com.zenlenor.contentmaster;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ParserEngine is the entry point to load the native CM Engine.<br>
 *   <p>
 *   Its methods are public and static and are used to perform
 *   operations on the CM engine, such as <b>running CM requests</b>.
 */
public class ParserEngine {
	/**
	 * return true if in process
	 * return false if out of process
	 */
	static boolean isInProcess() {
		return _bInProcessInvocation;
	}

	/**
	 * find out if the engine has been initialized
	 */
	public static boolean is_initialized() {
		return _isEngineInitialized;
	}

	static Client getClient() {
		return _client;
	}

	/**
	 * return the status that gets set after ParserEngine has initialized
	 */
	public static Status getInitializationStatus() {
		return _engineInitializationStatus;
	}

	/**
	 * run a request given by a Request's string representation
	 */
	public static Status exec(Request inRequest) {
		if (_isEngineInitialized) {
			return exec(inRequest.request, null, null);
		} else {
			return _engineInitializationStatus; // The engine
			// initialization error is
			// passed instead of running
			// the request on an
			// unitialized engine
		}
	}

	/**
	 * run a request given by a Request's string representation. you can use a
	 * utilities.Buffer as any of the results
	 */
	public static Status exec(Request inRequest, Object bufIn, Object bufOut) {
		if (_isEngineInitialized) {
			return exec(inRequest.request, bufIn, bufOut);
		} else {
			return _engineInitializationStatus; // The engine
			// initialization error is
			// passed instead of running
			// the request on an
			// unitialized engine
		}
	}

	/**
	 * run a request given by a string representation. you can use a
	 * utilities.Buffer as any of the results
	 */
	public static Status exec(String requestString, Object bufIn, Object bufOut) {
		Status st = null;

		if (!_isEngineInitialized) {
			return _engineInitializationStatus; // The engine initialization
			// error is passed instead of
			// running the request on an
			// unitialized engine
		}

		// A one-byte array stands in when bufIn is neither a Buffer nor an InputBuffer, so the
		// engine call never gets a null input.
		byte[] in = new byte[1];

		if (bufIn instanceof Buffer)
			in = ((Buffer) bufIn).buff;
		
		if (bufIn instanceof InputBuffer)
			in = ((InputBuffer) bufIn).buff;
		
		byte[] tmp;
		try {
			tmp = execEx(requestString, in);
		} catch (CMException e) {
			return e.getStatus();
		}
		// The reply is status XML followed by payload bytes. The scan stops at "</St", then skips
		// "</Status>". For example, a marker at byte 32 gives pos = 32 + 9 = 41, and bytes 41
		// onward are the payload.
		int pos = 0;
		while (pos + 3 < tmp.length
				&& (tmp[pos] != '<' || tmp[pos + 1] != '/' || tmp[pos + 2] != 'S' || tmp[pos + 3] != 't'))
			pos++;

		pos += "</Status>".length();

		// If no whole marker was found, pos ends past tmp.length, and the reply is reported as
		// incomplete XML.
		if (pos > tmp.length) {
			return new Status(Status.FATAL_ERROR, Localize.getString("INCOMPLETE_XML"));
		}

		if (bufOut != null) {
			byte[] out = new byte[tmp.length - pos];

			for (int i = pos; i < tmp.length; i++) {
				out[i - pos] = tmp[i];
			}

			// Only Buffer and OutputBuffer receive the payload; other bufOut types get nothing.
			if (bufOut instanceof Buffer) {
				((Buffer) bufOut).buff = out;
			}

			if (bufOut instanceof OutputBuffer) {
				((OutputBuffer) bufOut).buff = out;
			}
		}

		try {
			// The status part is decoded as UTF-8, with the default charset as a fallback.
			st = new Status(new String(tmp, 0, pos, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			st = new Status(new String(tmp, 0, pos));
		}

		return st;
	}

	/**
	 * get the service vector currently in the engine.
	 */
	public static Vector getServices() {
		String tmp;
		if (!_isEngineInitialized) {
			return null;
		}

		try {
			tmp = new String(getServicesEx());
		} catch (CMException e) {
			return null;
		}
		Vector ret = new Vector();

		int pos = 0;
		int posS;

		// Service names are ';'-terminated, and text after the last ';' is dropped, so "a;b;c"
		// gives [a, b]. The method returns null when the engine is uninitialized or the call
		// fails.
		while ((posS = tmp.indexOf(";", pos)) != -1) {
			ret.addElement(tmp.substring(pos, posS));
			pos = posS + 1;
		}

		return ret;
	}

	/**
	 * does nothing.
	 */
	static void main(String args[]) {
	}

	/**
	 * load all services in the currently loaded services path
	 */
	static Status loadAllServices() {
		// Until the engine is initialized, its initialization status is returned instead.
		if (!_isEngineInitialized) {
			return _engineInitializationStatus;
		}

		byte[] bytes = null;

		try {
			bytes = loadAllServicesEx();
			return new Status(new String(bytes));
		} catch(CMException e) {
			return e.getStatus();
		}
	}

	/**
	 * locate a service in the currently loaded services path. if so, return the
	 * path where the service is located at. returns null otherwise
	 */
	static String locateService(String serviceName) {
		try {
			byte[] bytes = locateServiceEx(serviceName);

			if (bytes == null) {
				return null;
			} else {
				return new String(bytes);
			}
		} catch (CMException e) {
			return null;
		}
	}

	/**
	 * A missing element gives "" rather than null; a found element is trimmed.
	 */
	static String getXMLElement(String xml, String tagName) {
		String res = null;
		try {
			res = getXMLElementWithException(xml, tagName);
		} catch (CMException e) {
			return "";
		}

		return res.trim();
	}

	/**
	 * Matches the first "<tagName" anywhere in xml, so a longer tag with the same prefix also
	 * matches. Attributes are allowed. The content runs from the next '>' to the following
	 * "</tagName", so "<A x='1'>v</A>" gives "v".
	 */
	static String getXMLElementWithException(String xml, String tagName) throws CMException {
		int indexStart = xml.indexOf("<" + tagName);

		if (indexStart < 0) {
			throw new CMException(Status.FATAL_ERROR, Localize.getString("PROPERTY_NOT_FOUND"));
		}

		indexStart = xml.indexOf('>', indexStart);

		if (indexStart < 0) {
			throw new CMException(Status.FATAL_ERROR, Localize.getString("PROPERTY_NOT_FOUND"));
		}

		int indexEnd = xml.indexOf("</" + tagName, indexStart + 1);

		if (indexEnd < 0) {
			throw new CMException(Status.FATAL_ERROR, Localize.getString("PROPERTY_NOT_FOUND"));
		}

		return xml.substring(indexStart + 1, indexEnd);
	}

	static String getEngineVersion() throws CMException {
		byte[] bytes = getEngineVersionEx();

		if (bytes == null) {
			return null;
		}

		return new String(bytes);
	}

	static String getEngineSyntaxVersion() throws CMException {
		byte[] bytes = getEngineSyntaxVersionEx();
	
		if (bytes == null) {
			return null;
		}

		return new String(bytes);
	}

	static String getServiceInfo(String servicePath) throws CMException {
		String ret = "";

		InputBuffer in = new InputBuffer(servicePath);
		OutputBuffer out = new OutputBuffer();

		// Prepare output helpers
		ParserEngineSession session = new ParserEngineSession("CmInternal_ExtractServiceInfo", in, out);

		session.exec();

		try {
			// The service info comes back as UTF-8 bytes in the output buffer.
			ret = new String(out.toByteArray(), "UTF8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		
		return ret;
	}
	
	static String getCMConfig(String configLocation) {
		try {
			debugLog(Client.DEBUG_BASIC, "Using config: " + configLocation);
						
			StringBuffer configFileBuf = new StringBuffer();
			
			// make sure the config is read with UTF-8, instead of system default encoding.
			FileInputStream fileInputStream = new FileInputStream(configLocation);
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"))) {
				String tmpstring;
				// Lines are joined with no separator, which is enough for the substring-based element
				// lookups. The method returns null on any IOException.
				while ((tmpstring = bufferedReader.readLine()) != null) {
					configFileBuf.append(tmpstring);
			    }
				return configFileBuf.toString();
			}
		} catch (IOException e) {
			return null;
		}
	}
	
	/** 
	 * look for the configuration file
	 * First we search in System property. command line argument will be set there already 
	 * then we search in the environment list.
	 * then we check the application config folder.
	 * Last we use the default in the CM home folder. 
	 */
	private static String locateConfigFile(String cmHome) throws CMException {
		String location = null;
		OSEnv env = OSEnv.instance();
		// check in system properties
		location = System.getProperty("IFConfigLocation4");
		if (location != null && location.length() > 0) {
			return location;
		}
		// then check in environment
		location = env.getProp("IFConfigLocation4", "");
		if (location.length() > 0) {
			debugLog(Client.DEBUG_BASIC, "OSEnv found: IFConfigLocation4=" + location);
			return location;
		}

		// then location is file CMConfig in application config folder
		String appdirectory = System.getProperty("user.home");
		String OSName = System.getProperty("os.name");
		if (OSName.startsWith("Windows")) {
			appdirectory = env.getProp("APPDATA", "");
			if (appdirectory != "")
				appdirectory += File.separator + CMInfo.instance().get_BrandName() + File.separator
						+ CMInfo.instance().get_BrandInstallPath();
		}
		// Without APPDATA on Windows, this becomes a path relative to the working directory.
		location = appdirectory + File.separator + "CMConfig.xml";
		try {
			File propFile = new File(location);
			if (propFile.exists()) {
				return location;
			}
		} catch (Exception e) {
		}
		
		// or check in cm config directory
		return cmHome + File.separator + "CMConfig.xml";
	}

	/**
	 * load configuration parameters from CMConfig file
	 */
	private static Hashtable loadParameters() {
		Hashtable parameters = new Hashtable();
		
		// first we check the CM_HOME
		String tmpName = System.getProperty("cmHome");
		OSEnv env = OSEnv.instance();
		// A literal "%IFCONTENTMASTER_HOME%" or "$IFCONTENTMASTER_HOME" means the launcher did not
		// expand the variable, so it counts as unset.
		if ((tmpName == null) || (tmpName.length() == 0)
			|| (tmpName.equalsIgnoreCase("%IFCONTENTMASTER_HOME%")) 
			|| (tmpName.equalsIgnoreCase("$IFCONTENTMASTER_HOME"))) {
			
			debugLog(Client.DEBUG_BASIC, "No Java environment variable cmHome detected. running OSEnv");

			tmpName = env.getCmHome();
			debugLog(Client.DEBUG_BASIC, "OSEnv found: IFCONTENTMASTER_HOME=" + tmpName);
		}
		
		debugLog(Client.DEBUG_BASIC, "Using IFCONTENTMASTER_HOME=" + tmpName);

		// we continue only if CMHome was sucessfully found.
		if (tmpName != null && tmpName.length() > 0) {
			debugLog(Client.DEBUG_BASIC, "IFCONFIG_HOME found: " + tmpName);
			
			// add the IFCONFIG_HOME to the parameters
			parameters.put("IFCONTENTMASTER_HOME", tmpName);
			String configFileName = null;
			// find the CMConfig.xml file location
			try {
				configFileName = locateConfigFile(tmpName);
			} catch (CMException e1) {
				return null;
			}
			
			debugLog(Client.DEBUG_BASIC, "Using configuration file: " + configFileName);	

			// acquire the whole configuration file; without one, every setting keeps its default
			String externalConfig = getCMConfig(configFileName);
			if (externalConfig == null)
				return parameters;

			// Filesystem
			String subparamsString = getXMLElement(externalConfig, "CMDS");
			// BasePath is taken from FileSystem only when CMDS has content; both are searched in
			// the whole configuration.
			if (subparamsString != null && subparamsString.length() > 0) {
				// base path
				String basePath = getXMLElement(externalConfig, "FileSystem");
				if (basePath != null && basePath.length() > 0) {
					addParamToDic(parameters, basePath, "BasePath");
					debugLog(Client.DEBUG_BASIC, "Basepath found: " + basePath);
				}
			}

			// Server specific settings
			subparamsString = getXMLElement(externalConfig, "CMEngine");
			if (subparamsString != null && subparamsString.length() > 0) {
				debugLog(Client.DEBUG_BASIC, "CMServer tag found: " + tmpName);

				// InProc or OutProc
				// if not set, assumed InProc
				addParamToDic(parameters,subparamsString, "Invocation", "InProc");

				// What client to use for out-of-process-server requests
				if (System.getProperty("cmCClient") == null) {
					parameters.put("ClientAPI", "PureJava");
				} else {
					parameters.put("ClientAPI", "C");
				}

				// And client debugging
				addParamToDic(parameters, subparamsString, "ClientDebug", "false");

				// server specific settings
				String subsubparamsString = getXMLElement(externalConfig, "CMServer");
				if (subsubparamsString == null) {
					subsubparamsString = "";
				}

				// path to launch server
				String serverLaunchCommand = "cm_server.exe";
				// Off Windows, ".exe" is dropped, giving <home>/bin/cm_server.
				if (!isRunningOnWindows()) {
					int idx = serverLaunchCommand.toLowerCase().indexOf(".exe");
					if (idx > 0)
						serverLaunchCommand = serverLaunchCommand.substring(0, idx);
				}
				tmpName = tmpName + File.separator + "bin" + File.separator + serverLaunchCommand;
				addParamToDic(parameters, subsubparamsString, "ServerPath", tmpName);

				// stack size
				addParamToDic(parameters, subsubparamsString, "ThreadStackSize", "1024");

				// restart time out, defaults to 900
				addParamToDic(parameters, subsubparamsString, "RestartTimeout", "900");

				// retry attempts to restart the server
				addParamToDic(parameters, subsubparamsString, "RestartRetries", "5");

				// number of threads to run on the server
				addParamToDic(parameters, subsubparamsString, "ThreadPoolSize", "4");

				// stop after a number of requests, defaults to 0
				addParamToDic(parameters, subsubparamsString, "StopAfter", "0");

				// debug level
				addParamToDic(parameters, subsubparamsString, "DebugLevel", "0");

				// Log export locaiton
				addParamToDic(parameters, subsubparamsString, "LogLocation", "");
			}
		}

		return parameters;
	}
	private static void addParamToDic(Hashtable parameters, String xml, String tagName)
	{
		addParamToDic(parameters, xml, tagName, null);
	}
	/**
	 * A configured non-empty value wins. Otherwise the default is stored, but a null or empty
	 * default stores nothing; for example, LogLocation stays absent.
	 */
	private static void addParamToDic(Hashtable parameters, String xml, String tagName, String defVal)
	{
		String res = getXMLElement(xml, tagName);

		if (res != null && res.length() > 0)
		{
			parameters.put(tagName, res);
		} else {
			if (defVal != null && defVal.length() > 0)
			{
				parameters.put(tagName, defVal);
			}
		}
	}

	/**
	 * The flag is set before loading, so a failed load is not retried on later calls.
	 */
	private static void initializeInProcEngine() {
		if (!_bInProcInitialized) {
			_bInProcInitialized = true;
			if (loadLibrary(_strInProcLibraryName)) {
				initCMEngine();
			}
		}
	}

	private static boolean isRunningOnWindows() {
		String OSName = System.getProperty("os.name");
		return OSName.startsWith("Windows");
	}

	/**
	 * No log file is opened while _iDebugLevel is 0. Otherwise the fixed file is truncated on each
	 * class load.
	 */
	private static void initLog() {
		_debugStream = null;
		if(_iDebugLevel == 0)
			return;
		
		try
		{
			String theDir;
			if(isRunningOnWindows())
				theDir="c:\\temp\\cmclientlog.txt";
			else
				theDir="/tmp/cmclientlog.txt";

			_debugStream = new DataOutputStream(new FileOutputStream(theDir));
		} catch (FileNotFoundException e)
		{
			_debugStream = null;
		}
	}
			
	/**
	 * Writes only messages with level <= _iDebugLevel; write failures are ignored. writeBytes
	 * keeps just the low byte of each char.
	 */
	private static void debugLog(int level, String str) {
		if(_debugStream == null || level > _iDebugLevel)
			return;
		
		try {
			_debugStream.writeBytes(">>>" + str + "\r\n");
			_debugStream.flush();
		} catch (IOException e1) {
		}
	}
	
	/**
	 * A private function for internal use. This function will try to load a
	 * given dll library with the given name. It will return true for success
	 * and false for failure.
	 */
	private static boolean loadLibrary(String library) {
		// Error is caught as well as Exception, because a failed native load throws an Error.
		// Either way the failure is recorded as a severity-4 status.
		try {
			System.loadLibrary(library);
			return true;
		} catch (java.lang.Exception e) {
			_engineInitializationStatus = new Status(Status.FATAL_ERROR, Localize.getString("The shared object / DLL %1 could not be loaded. This could be the result of a problematic installation, a wrong library search path, or an attempt to load a 32/64-bit library from a 64/32-bit process. Operating System error message: %2", library, e.getLocalizedMessage()));
		} catch (java.lang.Error e) {
			_engineInitializationStatus = new Status(Status.FATAL_ERROR, Localize.getString("The shared object / DLL %1 could not be loaded. This could be the result of a problematic installation, a wrong library search path, or an attempt to load a 32/64-bit library from a 64/32-bit process. Operating System error message: %2", library, e.getLocalizedMessage()));
		}
		return false;
	}

	/**
	 * A private function for internal use. When we are sure that the Engine
	 * native library are loaded, We will call the initialization function in it
	 * to complete the initialization.
	 */
	private static void initCMEngine() {
		// The engine counts as initialized only on a SUCCESS status; otherwise that status is what
		// exec returns.
		try {
			byte[] retStatus = _init();
			Status st = new Status(new String(retStatus));

			if (st.severity() == Status.SUCCESS) {
				_isEngineInitialized = true;
			} else {
				_engineInitializationStatus = st;
			}
		} catch (java.lang.Exception e) {
			e.printStackTrace();
			_engineInitializationStatus = new Status(Status.FATAL_ERROR, Localize.getString("ENGINE_LOADING_FAILURE"));
		}
	}
	
	private static void initializeServerEngine() {
		// The C client is a native library and is called through the in-process path, hence
		// _bInProcessInvocation becomes true. Any other ClientAPI goes through the Java client.
		if(((String) _htParams.get("ClientAPI")).equalsIgnoreCase("C") && !_bInServerInitialized) {
			if (loadLibrary(_strCclientLibraryName)) {
				initCMEngine();
			}
			_bInServerInitialized = true;
			_bInProcessInvocation = true;
		} else {
			debugLog(Client.DEBUG_BASIC, "About to initialize client");
			_client = Client.getClientInstance(_htParams);

			if (_client == null) {
				debugLog(Client.DEBUG_BASIC, "Failed to initialize Java client");
				// A null client leaves the engine uninitialized, with the client's error as the
				// initialization status.
				_engineInitializationStatus = Client.getInitializationError().getStatus();
			} else {
				debugLog(Client.DEBUG_BASIC, "Java client successfuly acquired");
				_isEngineInitialized = true;
			}
		}
	}
	
	/**
	 * The mode flag must be set before initializing, because the *Ex methods route on it.
	 */
	static void runServerMode() {
		_bInProcessInvocation = false;
		initializeServerEngine();
	}
	
	static void runInProcMode() {
		_bInProcessInvocation = true;
		initializeInProcEngine();
	}
	
	/**
	 * Returns null if the client's init fails.
	 */
	private static byte[] initEx() {
		byte[] res = null;

		if (!_bInProcessInvocation) {
			try {
				res = _client.init();
			} catch (CMException e) {
				return null;
			}
		} else {
			res = _init();
		}

		return res;
	}

	/**
	 * Out of process the call goes through _client; in process (including the C client) it goes to
	 * the native method.
	 */
	private static byte[] execEx(String request, byte[] input) throws CMException {
		byte[] res = null;

		if (!_bInProcessInvocation) {
			res = _client.exec(request, input);
		} else {
			res = _exec(request, input);
		}

		return res;
	}

	private static byte[] loadAllServicesEx() throws CMException {
		byte[] res = null;

		if (!_bInProcessInvocation) {
			res = _client.loadAllServices();
		} else {
			res = _loadAllServices();
		}

		return res;
	}

	private static byte[] locateServiceEx(String serviceName) throws CMException {
		byte[] res = null;

		if (!_bInProcessInvocation) {
			res = _client.locateService(serviceName);
		} else {
			res = _locateService(serviceName);
		}

		return res;
	}

	private static byte[] getServicesEx() throws CMException {
		byte[] res = null;

		if (!_bInProcessInvocation) {
			res = _client.getServices();
		} else {
			res = _getServices();
		}

		return res;
	}

	private static byte[] getEngineVersionEx() throws CMException {
		byte[] res = null;

		if (!_bInProcessInvocation) {
			res = _client.getEngineVersion();
		} else {
			res = _getEngineVersion();
		}

		return res;
	}

	private static byte[] getEngineSyntaxVersionEx() throws CMException {
		byte[] res = null;

		if (!_bInProcessInvocation) {
			res = _client.getEngineSyntaxVersion();
		} else {
			res = _getEngineSyntaxVersion();
		}

		return res;
	}
	
	static Hashtable getConfigurationParams() {
		return _htParams;
	}

	/*
	 * Java - Native C methods Each function has the same signature as the
	 * correspodent version in the Client class
	 */
	private native static byte[] _init();

	/**
	 * The native methods bind by JNI name to the loaded library, so renaming them or moving the
	 * class breaks the link.
	 */
	private native static byte[] _exec(String request, byte[] input);

	private native static byte[] _loadAllServices();

	private native static byte[] _locateService(String serviceName);

	private native static byte[] _getServices();

	private native static byte[] _getEngineVersion();

	private native static byte[] _getEngineSyntaxVersion();

	private static boolean _isEngineInitialized = false;

	private static Status _engineInitializationStatus = null;

	private static boolean _bInProcessInvocation = true;

	private static final String _strInProcLibraryName = "CM_JavaAPI";

	private static String _strCclientLibraryName = "ClientBasedJavaAPI";

	private static boolean _bInProcInitialized = false;

	private static boolean _bInServerInitialized = false;

	private static Client _client = null;
	
	private static DataOutputStream _debugStream = null;
	private static int _iDebugLevel = 0;

	private static Hashtable _htParams = null;
	
	// static initialization - at load of this class	
	static {
		// Order matters: the log is opened first so loadParameters can write to it, and the
		// parameters must exist before the invocation mode and library name are read.
		initLog();
		debugLog(Client.DEBUG_BASIC, "CMClient static initializer started");
		_htParams = loadParameters();
		debugLog(Client.DEBUG_BASIC, "Parameters loading finished");
		_isEngineInitialized = false;
		// A missing or empty Invocation means in-process; any other value than InProc,
		// case-insensitive, means server mode.
		String invocationMode = (String) _htParams.get("Invocation");
		if (invocationMode == null || invocationMode.length() == 0)
			_bInProcessInvocation = true;
		else
			_bInProcessInvocation = invocationMode.equalsIgnoreCase("InProc");
		// sets the client library
		// if client debugging is requested
		// use the debug client library
		String clientDebugStr = (String) _htParams.get("ClientDebug");
		if ((clientDebugStr != null) && (clientDebugStr.equalsIgnoreCase("True"))) {
			_strCclientLibraryName = "CMClient32_D";
		} else { // allow to load a x64 client lib if the C client is used on a x64 machine
			// The JVM bitness is appended, so "64" gives "ClientBasedJavaAPI64"; nothing is
			// appended when neither property is set.
			String datamodel = System.getProperty("sun.arch.data.model", "");
			if (datamodel == "")
				datamodel = System.getProperty("com.ibm.vm.bitmode", "");
			_strCclientLibraryName += datamodel;
		}
		if (_bInProcessInvocation) {
			initializeInProcEngine();
		} else {
			initializeServerEngine();
		}

		debugLog(Client.DEBUG_BASIC, "CMClient static initializer ended");
	}
}
