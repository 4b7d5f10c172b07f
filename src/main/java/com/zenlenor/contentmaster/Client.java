package com.zenlenor.contentmaster;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import com.zenlenor.contentmaster.CMServerProtocol.cm_op_enum;

/**
 * This object serves as an interface to the Content Master engine. It defines all methods for executing
 * various engine requests. All requests are synchronous, and each request is sent over one of a pool of client
 * sockets. All requests are executed remotely by the server process, and this object serves as an RPC mechanism.
 * This object is a singleton - there exists a single engine instance for each Java VM. 
 */
class Client {
	static final int DEBUG_NO = 0;
	static final int DEBUG_ERRORS = DEBUG_NO + 1;
	static final int DEBUG_BASIC = DEBUG_ERRORS + 1;
	static final int DEBUG_SERVICES = DEBUG_BASIC + 1;
	/**
	 * This level is 5, so level 4 is skipped. A message is written when its level is at or below
	 * the configured level.
	 */
	static final int DEBUG_FULL = DEBUG_SERVICES + 2;

	private static volatile Client _clientSingleton = null;
	private Hashtable _dicParams = null;
	private Process _serverProcess = null;
	private InputStream _serverInput  = null;
	
	// Server configuration parameters
	private int _serverStackSize = 0;
	private int _nThreads = 0;
    
	// this specifies the port number for the inter-process communication
	private int _port = -1;
	// this is where all server sockets are stored
	private RpcSocket[] _rpcSockets = null;
	// These parameters specify server restart policy. If the server has to be restarted more than _restartLimit times
	// within _restartTimeout seconds, the restart process is suspended, and an exception is thrown.
	private int _restartTimeout, _restartTimeoutInMs;
	private Date _restartPeriod = null;
	// A counter used to keep track of server restarts
	private int _restartCounter = -1;
	private int _restartLimit;
	// this variable is true if we never launched the server, and want to do it for the first time.
	private boolean _bFirstTimeStart = true;
	private boolean _bCanRestart = true;
    
    // Passed to the server as its -stopAfter option
    private int _serverStopAfter = 0;
	
	private int _iDebugLevel = DEBUG_NO;
	private DataOutputStream _debugStream = null;

	
	/* This semaphore is used to assure thread synchronization with a finite number of server sockets. If all
	 * sockets are occupied, then an attempt to get a new socket triggers this semaphore thread blocking.
	 */
	private Semaphore _socketsSemaphore = null;

	// Logging of server output
	private ServerLogging _slStdOut = null, _slStdErr = null;
	
	private static CMException _initException = null;
	private boolean _bIsServerInitialized = false;

	private static String TEXT_MODE_PREFIX = "<CME><PORT>";
	private static int TEXT_MODE_PORT_LENGTH = 5;
	private static String TEXT_MODE_SUFFIX = "</PORT></CME>";
	
	/**
	 * A missing or non-numeric setting throws NumberFormatException. That exception is not a
	 * CMException, so getClientInstance does not catch it.
	 */
	private Client(Hashtable htCMConfigInfo) throws CMException {
		_dicParams = htCMConfigInfo;
		_nThreads = Integer.parseInt((String)_dicParams.get("ThreadPoolSize"));
		_restartLimit = Integer.parseInt((String)_dicParams.get("RestartRetries"));
		_restartTimeout = Integer.parseInt((String)_dicParams.get("RestartTimeout"));
		// The millisecond timeout is kept in step with the seconds.
		_restartTimeoutInMs = _restartTimeout * 1000;
		_serverStackSize = 1024 * Integer.parseInt((String)_dicParams.get("ThreadStackSize"));
		_iDebugLevel = Integer.parseInt((String)_dicParams.get("DebugLevel"));
		try {
			if (_iDebugLevel > 0) {
				String temp = (String) _dicParams.get("LogLocation");
				if ((temp != null) && (temp.length() > 0)) {
					_debugStream = new DataOutputStream(new FileOutputStream(temp));
				}
			}
		} catch(FileNotFoundException ex) {}
		String optionStr = (String)_dicParams.get("StopAfter");
		if (optionStr != null && optionStr.length() > 0)
			_serverStopAfter = Integer.parseInt(optionStr);
		// The semaphore starts with 0 permits, and initSockets sets the real count.
		_socketsSemaphore = new Semaphore(0);

		addShutdownHook();
	}

	private void addShutdownHook() {
		Runnable shutdownRunnable = new Runnable() {
			public void run() {
				stopServer();
			}
		};
		Thread shutdownThread = new Thread(shutdownRunnable);
		// This ensures the server process is destroyed when the JVM exits.
		Runtime.getRuntime().addShutdownHook(shutdownThread);
	}
	
	void debugLog(int n, String msg) {
		if (_debugStream != null && n <= _iDebugLevel)
			// One line at a time: the log threads' writes lock the same stream.
			synchronized (_debugStream) {
				try {
					Date date = new Date();
					_debugStream.writeBytes(">>>" + date.toString() + ": " + msg + "\r\n");
					_debugStream.flush();
				} catch (IOException e) {}
			}
	}
	
	/**
	 * Double-checked creation. If construction fails, the exception is kept for
	 * getInitializationError and null is returned. Later calls try to construct again.
	 */
	static Client getClientInstance(Hashtable htCMConfigInfo) {
		if (_clientSingleton == null)
			synchronized(Client.class) {
				if (_clientSingleton == null)
					try {
						_clientSingleton = new Client(htCMConfigInfo);
					} catch (CMException e) {
						_initException = e;
						_clientSingleton = null;
					}
				else
					return _clientSingleton;
			}
		return _clientSingleton;
	}
	
	static Client getClientInstance() {
		return _clientSingleton;
	}
	
	Hashtable getSetupParams() {return _dicParams;}
	
	void setServerThreads(int nServerThreads) throws CMException {
		if (nServerThreads == _nThreads)
			return;
		stopServer();
		_nThreads = nServerThreads;
		// Resetting the counter to -1 and passing that same value makes the counter check in
		// stopAndRestartServer pass, so the restart always goes ahead.
		_restartCounter = -1;
		stopAndRestartServer(_restartCounter);
	}
	
	void changeConfigurationAndRestart(Hashtable config) throws CMException {
		boolean bCfgChanged = false;

		Enumeration keys = config.keys();
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			String value = (String) config.get(name);

			if (name.equals("ThreadPoolSize")) {
				int nServerThreads = Integer.parseInt(value);
				if (nServerThreads != _nThreads) {
					_nThreads = nServerThreads;
					bCfgChanged = true;
				}

			} else if (name.equals("RestartTimeout")) {
				int i = Integer.parseInt(value);
				if (i != _restartTimeout) {
					_restartTimeout = i;
					_restartTimeoutInMs = i * 1000;
					bCfgChanged = true;
				}

			} else if (name.equals("RestartRetries")) {
				int i = Integer.parseInt(value);
				if (i != _restartLimit) {
					_restartLimit = i;
					bCfgChanged = true;
				}

			} else if (name.equals("ThreadStackSize")) {
				int i = 1024 * Integer.parseInt(value);
				if (i != _serverStackSize) {
					_serverStackSize = i;
					bCfgChanged = true;
				}

			} else if (name.equals("StopAfter")) {
				int i = Integer.parseInt(value);
				if (i != _serverStopAfter) {
					_serverStopAfter = i;
					bCfgChanged = true;
				}
			}
		}

		// A real change resets the whole restart policy, so the next start counts as a first
		// start.
		if (bCfgChanged) {
			_restartCounter = -1;
			_bFirstTimeStart = true;
			_bCanRestart = true;
			_restartPeriod = null;
			stopAndRestartServer(_restartCounter);
		}
	}

	void setServerRestart(int stopAfter) throws CMException {
		if (_serverStopAfter == stopAfter)
			return;
		stopServer();
		_serverStopAfter = stopAfter;
		_restartCounter = -1;
		stopAndRestartServer(_restartCounter);
	}

	static CMException getInitializationError() {
		return _initException;
	}

	boolean isServerInitialized() {
		return _bIsServerInitialized;
	}
	
	/**
	 * The only purpose of this method is to force the Content Master engine initialization. All client requests
	 * treat the 'init' request as a regular request, but if the engine is not initialized yet, the other requests
	 * will not be executed.
	 */
	byte[] init() throws CMException {
		return simpleService(cm_op_enum.IF_INIT_ENGINE, 1)[0];
	}
	
    String exec2(String request, byte[][] inParams, OutputArrayCarrier carrier) throws CMException {
    	debugLog(DEBUG_SERVICES, "Exec2 Request: " + request);
    	Object[] args = new Object[3];
    	args[0] = request;
    	// The header lists the request, the number of input arrays (0 when null) and the
    	// number of outputs the carrier expects.
    	args[1] = inParams != null ? inParams.length : 0;
    	int nOutParams = carrier.getNumOfOutputs();
    	args[2] = nOutParams;
    	ServerRequest sr = new MultiPortsServerRequest(cm_op_enum.IF_EXEC2, args, inParams);
    	byte[][] result = simpleServiceEx(sr, 2, nOutParams);
		if (result == null)
			throw new CMException(CMException.UNKNOWN_ERROR, "Request IF_EXEC2 returned null");
    	debugLog(DEBUG_SERVICES, "Exec2 Finished");
    	String statusXml = null;
    	try {
    		// Element 0 is the status XML in UTF-8. Any further elements are the outputs, copied
    		// into the carrier in order.
    		statusXml = new String(result[0], "UTF-8");
    	} catch(UnsupportedEncodingException ex) {
    		throw new CMException(CMException.UNKNOWN_ERROR, "Reached unsupported encoding");
    	}
    	
		nOutParams = result.length;
		// The carrier is resized only when the server returned at least one output.
		if (nOutParams > 1) {
			carrier.setArrays(nOutParams - 1);
		}
		for (int i = 0; i < nOutParams - 1; i++)
			carrier.setArray(i, result[i + 1]);
    	return statusXml;
    }
	
	/**
	 * Executes a content master service and returns both outputs of the engine concatenated.
	 */
	byte[] exec(String request, byte[] input) throws CMException {
    	debugLog(DEBUG_SERVICES, "Exec Request: " + request);
    	Object[] args = new Object[2];
    	args[0] = request;
    	args[1] = input;
    	byte[][] result = simpleService(cm_op_enum.IF_EXEC, args, 2);
		if (result == null)
			throw new CMException(CMException.UNKNOWN_ERROR, "Request IF_EXEC returned null");
    	debugLog(DEBUG_SERVICES, "Exec Finished");
		byte[] out1 = result[0];
		byte[] out2 = result[1];
		int len1 = 0, len2 = 0;
		if (out1 != null)
			len1 = out1.length;
		if (out2 != null)
			len2 = out2.length;
		// Outputs that are null count as empty, so the result is both outputs joined. For example,
		// 3 bytes plus null gives 3 bytes.
		byte[] output = new byte[len1 + len2];
		if (len1 > 0)
			System.arraycopy(out1, 0, output, 0, len1);
		if (len2 > 0)
			System.arraycopy(out2, 0, output, len1, len2);
		return output;
    }
	
    /**
     * Asks the engine to load all service modules.
     */
    byte[] loadAllServices() throws CMException {
    	byte[][] result = simpleService(cm_op_enum.IF_LOAD_ALL_SERVICES, 1);
		if (result == null)
			throw new CMException(CMException.UNKNOWN_ERROR, "Request IF_LOAD_ALL_SERVICES returned null");
		return result[0];
    }
    
    /**
     * For a given service this requests where this service is located.
     */
    byte[] locateService(String serviceName) throws CMException {
    	byte[][] result = simpleService(cm_op_enum.IF_LOCATESERVICE, serviceName, 1);
		if (result == null)
			return null;
		return result[0];
    }
    
    /**
     * This request produces a list of all currently installed and initialized services.
     */
    byte[] getServices() throws CMException {
    	byte[][] result = simpleService(cm_op_enum.IF_GET_SERVICES, 1);
		if (result == null)
			throw new CMException(CMException.UNKNOWN_ERROR, "Request IF_GET_SERVICES returned null");
		return result[0];
    }
    
    /**
     * This obtains the engine version.
     */
    byte[] getEngineVersion() throws CMException {
    	byte[][] result = simpleService(cm_op_enum.IF_GET_ENGINE_VERSION, 1);
		if (result == null)
			return null;
		return result[0];
    }
    
    /**
     * This obtains the engine's syntax version.
     */
    byte[] getEngineSyntaxVersion() throws CMException {
    	byte[][] result = simpleService(cm_op_enum.IF_GET_ENGINE_SYNTAX_VERSION, 1);
		if (result == null)
			return null;
		return result[0];
    }
    
    /**
     * The id is written as 8 bytes, low byte first. For example, 0x0102 becomes 02 01 00 00 00 00
     * 00 00.
     */
    private byte[] convertLongToByte(long streamerId) {
		byte[] buf = new byte[8];
		int index = 0;
		for (int i = 0; i < 64; i += 8, index++) {
			buf[index] = (byte)(streamerId >> i);
		}
    	return buf;
    }
    
    private long convertByteToLong(byte[] buf) {
		long streamerId = 0;
		int index = 0;
		for (int i = 0; i < 64; i += 8, index++) {
			// Masking with 0xff stops negative bytes from sign-extending over the higher bits. The
			// buffer must hold at least 8 bytes.
			streamerId = streamerId | ((long)(buf[index]&0xff) << i);
		}
		return streamerId;
    }
    
    /**
     * This is the request to start a new streamer for the engine. This input comes from the streamer session, and it
     * invokes a client request to the engine. 
     */
    long initStreamer(String serviceName, String output, String params, String usrName, String pswd, StreamerSession.NativeInterface nif) throws CMException {
    	debugLog(DEBUG_SERVICES, "Init Streamer Request");
    	Object[] args = new Object[8];
    	args[0] = serviceName;
    	args[1] = output;
    	args[2] = usrName;
    	args[3] = pswd;
    	args[4] = params;
    	// These slots are left empty and the input count is 0, which keeps the same 8-argument
    	// layout as initStreamerMultiPorts.
    	args[5] = "";
    	args[6] = "";
    	args[7] = 0;
    	
    	byte[][] result = simpleService(cm_op_enum.IF_INIT_STREAMER, args, 2);
		if (result == null)
			return 0;
    	debugLog(DEBUG_SERVICES, "Init Streamer Finished");
    	
    	nif.status = result[0];
    	// Element 1 carries the streamer id as 8 little-endian bytes.
    	return convertByteToLong(result[1]);
    }

    /**
     * Starts a new streamer for the engine, passing additional input arrays along with the request.
     */
    long initStreamerMultiPorts(String serviceName, String output, String params, String inputs, byte[][] inputBuffers, String additionalOutputs, String usrName, String pswd, StreamerSession.NativeInterface nif) throws CMException {
    	debugLog(DEBUG_SERVICES, "Init Streamer Request");
    	Object[] args = new Object[8];
    	args[0] = serviceName;
    	args[1] = output;
    	args[2] = usrName;
    	args[3] = pswd;
    	args[4] = params;
    	args[5] = inputs;
    	args[6] = additionalOutputs;
    	int nInputBuffers = inputBuffers == null ? 0 : inputBuffers.length;
    	args[7] = nInputBuffers;
    	ServerRequest sr = new CreateStreamerServerRequest(cm_op_enum.IF_INIT_STREAMER, args, inputBuffers);
    	byte[][] result = simpleServiceEx(sr, 2, 1);
		if (result == null)
			throw new CMException(CMException.UNKNOWN_ERROR, "Request IF_INIT_STREAMER returned null");
    	debugLog(DEBUG_SERVICES, "Init Streamer Finished");
    	
    	nif.status = result[0];
    	return convertByteToLong(result[1]);
    }
    /**
     * After the streamer is initialized, this is the way to send it data. The streamer id is provided in addition to
     * the current data, and the data returned by the engine is passed back as is.
     */
    byte[] execStreamer(long streamerId, byte[] input) throws CMException {
    	debugLog(DEBUG_SERVICES, "Exec Streamer Request");
    	byte[] buf = convertLongToByte(streamerId);
    	Object[] args = new Object[2];
    	args[0] = buf;
    	// A null input is sent as an empty array.
    	if (input == null)
    		args[1] = new byte[0];
    	else
    		args[1] = input;
    	
    	byte[][] result = simpleService(cm_op_enum.IF_EXEC_STREAMER, args, 1);
		if (result == null)
			throw new CMException(CMException.UNKNOWN_ERROR, "Request IF_EXEC_STREAMER returned null");
		return result[0];
    }
    
    /**
     * Asks the engine whether the streamer has more output messages pending.
     */
    boolean hasMoreOutputMessages(long streamerId) throws CMException {
    	debugLog(DEBUG_SERVICES, "hasMoreOutputMessages");
    	byte[] buf = convertLongToByte(streamerId);
    	byte[][] result = simpleService(cm_op_enum.IF_HAS_MORE_OUTPUT_MESSAGES, buf, 1);
		if (result == null)
			throw new CMException(CMException.UNKNOWN_ERROR, "Request IF_HAS_MORE_OUTPUT_MESSAGES returned null");
    	debugLog(DEBUG_SERVICES, "hasMoreOutputMessages Finished");
		byte[] res = result[0];
		// The first byte of the reply is compared with the character '1'. Any other value means
		// false.
		return res[0] == '1';
    }
    
    /**
     * Fetches the next output message of the streamer and places its outputs into the carrier.
     */
    void getNextOutputMessageMultiPorts(long streamerId, StreamerSession.NativeInterface nif, OutputArrayCarrier carrier) throws CMException {
    	debugLog(DEBUG_SERVICES, "getNextOutputMessage");
    	byte[] buf = convertLongToByte(streamerId);
    	ServerRequest sr = new ServerRequest(cm_op_enum.IF_GET_NEXT_OUTPUT_MESSAGE, buf);
    	byte[][] result = simpleServiceEx(sr, 2, carrier.getNumOfOutputs());
		if (result == null)
			throw new CMException(CMException.UNKNOWN_ERROR, "Request IF_GET_NEXT_OUTPUT_MESSAGE returned null");
    	debugLog(DEBUG_SERVICES, "getNextOutputMessage Finished");
    	
    	nif.status = result[0];
		// The carrier always gets at least one array, and null outputs are replaced by empty
		// arrays.
		if (result.length <= 1) {
			carrier.setArrays(1);
			carrier.setArray(0, new byte[0]);
		} else {
			int n = result.length - 1;
			carrier.setArrays(n);
			for (int i = 0; i < n; i++) {
				if (result[i + 1] != null)
					carrier.setArray(i, result[i + 1]);
				else
					carrier.setArray(i, new byte[0]);
			}
		}
    }

    void getNextOutputMessage(long streamerId, StreamerSession.NativeInterface nif) throws CMException {
    	debugLog(DEBUG_SERVICES, "getNextOutputMessage");
    	byte[] buf = convertLongToByte(streamerId);
    	byte[][] result = simpleService(cm_op_enum.IF_GET_NEXT_OUTPUT_MESSAGE, buf, 2);
		if (result == null)
			return;
    	debugLog(DEBUG_SERVICES, "getNextOutputMessage Finished");
    	
    	nif.status = result[0];
		byte[] out1 = result[1];
		if (out1 == null)
			out1 = new byte[0];
		nif.output = out1;
    }

    /**
     * This method must always be called when the streamer session is no longer needed. 
     */
    void releaseStreamer(long streamerId) throws CMException {
    	debugLog(DEBUG_SERVICES, "releaseStreamer");
    	byte[] buf = convertLongToByte(streamerId);
    	byte[][] result = simpleService(cm_op_enum.IF_RELEASE_STREAMER, buf, 1);
		if (result == null)
			return;
    	debugLog(DEBUG_SERVICES, "releaseStreamer Finished");
    }
    
    /**
     * This is internal method we use for all Content Master engine requests. After the request is formed, it is executed
     * by this method. 
     */
	byte[][] simpleService(int nCode, byte[] arg1, int nOutputParams) throws CMException {
		return simpleServiceEx(new ServerRequest(nCode, arg1), nOutputParams, 0);
	}

	byte[][] simpleService(int nCode, Object[] args, int nOutputParams) throws CMException {
		return simpleServiceEx(new ServerRequest(nCode, args), nOutputParams, 0);
	}

	byte[][] simpleService(int nCode, String service, int nOutputParams) throws CMException {
		return simpleServiceEx(new ServerRequest(nCode, service), nOutputParams, 0);
	}
    
    byte[][] simpleService(int nCode, int nOutputParams) throws CMException {
		return simpleServiceEx(new ServerRequest(nCode), nOutputParams, 0);
	}
    
    byte[][] simpleServiceEx(ServerRequest request, int nOutputParams, int maxNumOfResultParams) throws CMException {
    	if (_serverProcess == null)
    		stopAndRestartServer(_restartCounter);
		
    	byte[][] result = null;
    	boolean tryAgain = true;
    	
    	// If communication with the server fails, we will try to recover by starting it again
    	while(tryAgain) {
			// The counter is captured before the attempt, so a restart by another thread is not
			// repeated by this one.
			int counter = _restartCounter;
    		try {
    			result = simpleServiceExBody(counter, request, nOutputParams, maxNumOfResultParams);
    			tryAgain = false;
    		} catch (CMServerRestartException ex) {
    			debugLog(DEBUG_BASIC, "Restart event by thread " + Thread.currentThread().getName() + ". Restart count =" + _restartCounter);
                stopAndRestartServer(counter);
                debugLog(DEBUG_BASIC, "thread " + Thread.currentThread().getName() + " continues. Restart count =" + _restartCounter);
    		} catch (CMException ex) {
    			stopServer();
    			throw new CMException(ex.getSeverity(), ex.getLocalizedMessage());
    		}
    	}
        return result;
    }
    
    private synchronized void stopAndRestartServer(int counter) throws CMException {
    	/* Restart only if no other thread has restarted the server since the counter was read */
		if (_bCanRestart && counter == _restartCounter) {
			stopServer();
			restartServer();
		}
	}
    
    byte[][] simpleServiceExBody(int counter, ServerRequest request, int nOutputParams, int maxNumOfResultParams) throws CMException, CMServerRestartException {
    	// Until the engine has initialized, only the init request reaches the server. Every
    	// other request returns null, which the public methods pass on as null, or as a
    	// CMException where their callers would use the result.
    	if (!_bIsServerInitialized && request.getRequestCode() != cm_op_enum.IF_INIT_ENGINE)
			return null;

		boolean request_sent = false;
		RpcSocket socket = null;

		// This part is for request execution. Once a socket is obtained we write its request and read server response
		socket = getSocket();
		debugLog(DEBUG_FULL, "simpleService: Looking for socket");

		// Keep trying until a free socket is obtained
		while (socket == null)
			socket = getSocket();
		// From here until the socket is released, the finally block owns the release.
		request_sent = true;
		debugLog(DEBUG_FULL, "simpleService: Socket acquired");

		try {
			// The request and response classes handle serialization of the data exchanged with the server.
			socket.getOutputStream().write(request.getRequest());
			debugLog(DEBUG_FULL, "simpleService: Request written");
			ServerResponse response = null;
			if (request.getRequestCode() == cm_op_enum.IF_EXEC2)
				response = new MultiPortsServerResponse(socket.getInputStream(), (short)nOutputParams, maxNumOfResultParams);
			else if (request.getRequestCode() == cm_op_enum.IF_GET_NEXT_OUTPUT_MESSAGE)
				response = new StreamerGetNextOutputResponse(socket.getInputStream(), (short)nOutputParams, maxNumOfResultParams);
			else
				response = new ServerResponse(socket.getInputStream(), (short)nOutputParams);
			
				
			response.getDataFromServer();
			debugLog(DEBUG_FULL, "simpleService: Response delivered");
			releaseSocket(socket);
			// Clearing the flag keeps the finally block from releasing the socket a second time,
			// which would add an extra permit to the semaphore.
			request_sent = false;
			debugLog(DEBUG_FULL, "simpleService: Socket released");
			return response.getAllData();
		} catch (IOException ex) {
			debugLog(DEBUG_ERRORS, "Error in simpleService: " + ex.getMessage());
			throw new CMServerRestartException();
		} finally {
			// Release the socket if the exchange did not complete.
			if (request_sent)
				releaseSocket(socket);
		}
    }

	private void startServer() throws CMException, CMServerRestartException {
		String sParam = initializeServerArgs();
		Runtime rt = Runtime.getRuntime();
		try {
			debugLog(DEBUG_BASIC, "Starting server. Command = " + sParam);
			_serverProcess = rt.exec(sParam);
            _serverInput = _serverProcess.getInputStream();
			debugLog(DEBUG_BASIC, "Server started. Input stream acquired");

			// The startup handshake is a fixed-length text frame: 11 prefix characters, a
			// 5-character port field and 13 suffix characters, so 29 bytes are expected in total.
			int nCharCount = TEXT_MODE_PREFIX.length() + TEXT_MODE_PORT_LENGTH + TEXT_MODE_SUFFIX.length();
			int nTotalCount = 0, nReadCount = 0;

			Date now = new Date(), finish;
			byte[] buf = null;
			String response = new String();

			// The loop reads until all 29 bytes arrive, the stream ends, or _restartTimeoutInMs
			// has passed. Elapsed time is checked only after a read returns, so a read that is
			// waiting for data is not cut short.
			do {
				finish = new Date();
				buf = new byte[nCharCount - nTotalCount];
				nReadCount = _serverInput.read(buf);
				if (nReadCount != -1) {
					nTotalCount += nReadCount;
					response += new String(buf).substring(0, nReadCount);
				}
			} while ((nTotalCount < nCharCount) && (nReadCount != -1) && ((finish.getTime() - now.getTime()) < _restartTimeoutInMs));

			debugLog(DEBUG_FULL, "The following number of bytes were read from the server output stream: " + nTotalCount);
			debugLog(DEBUG_FULL, "server responce: " + response);

			// A short read, from end of stream or timeout, is treated as a fatal start failure
			// rather than parsed.
			if (nTotalCount != nCharCount) {
				throw new CMException(Status.FATAL_ERROR, Localize.getString("MISMATCH_IN_SERVER_RESPONSE"));		
			}

			// The port field may be padded, so it is trimmed before parsing. For example, "  123"
			// between the tags gives port 123.
			String sPort = response.substring(TEXT_MODE_PREFIX.length(), TEXT_MODE_PREFIX.length() + TEXT_MODE_PORT_LENGTH);
			debugLog(DEBUG_FULL, "server responce: " + response);
			_port = Integer.parseInt(sPort.trim());
			debugLog(DEBUG_FULL, "port number: " + _port);
				debugLog(DEBUG_BASIC, "Server port = " + _port);
			
			initSockets();
			debugLog(DEBUG_FULL, "Sockets initialized. About to initialize CM engine");
			// These threads will take care of all logging messages reported by the server to stdout and stderr.
			_slStdErr = new ServerLogging(_serverProcess.getErrorStream(), "stdErr");
			// The logging thread takes over stdout only after the handshake has been read. Started
			// earlier, it could consume the port frame.
			_slStdOut = new ServerLogging(_serverInput, "stdInput");
			debugLog(DEBUG_BASIC, "Logging threads created");
            
            // Sets the engine into initialized state
			byte[] initStatus = init();
			Status status = new Status(new String(initStatus));
				debugLog(DEBUG_BASIC, "CM engine initialization status = " + status.asXML());
			if (status.severity() != Status.SUCCESS) {
				_bIsServerInitialized = false;
				throw new CMException(status);
			} else
				_bIsServerInitialized = true;

    	} catch (IOException ex) {
    		stopServer();
			debugLog(DEBUG_ERRORS, "I/O Error while initializing server: " + ex.getMessage());
			_bCanRestart = false;
    		 throw new CMException(Status.FATAL_ERROR, 
    					Localize.getString("SERVER_INVOCATION_ERROR", ex.getLocalizedMessage()));
    	} catch (Exception e) {
    		stopServer();
			_bCanRestart = false;
   			if (e instanceof CMException) {
				debugLog(DEBUG_ERRORS, "CMException while initializing server: " + ((CMException)e).getStatus().asXML());
    			throw new CMException(((CMException)e).getStatus());
			} else {
				debugLog(DEBUG_ERRORS, "Error while initializing server: " + e.getMessage());
    			throw new CMException(Status.FATAL_ERROR, 
    					Localize.getString("ERROR_WHILE_STARTING_SERVER", e.getLocalizedMessage()));
			}
    	}
	}
	
	private synchronized void restartServer() throws CMException {
		// Another thread may already have started a process, so this start is skipped.
		if (_serverProcess != null)
			return;
		if (!_bCanRestart) {
			throw new CMException(Status.FATAL_ERROR, Localize.getString("RESTART_COUNT_EXCEEDED")); 	
		}
		// This is the restart policy. The first start is not counted. The next start opens a
		// window and sets the counter to 1. When a later restart pushes the counter past
		// _restartLimit, restarts stop for good if the window is no older than
		// _restartTimeoutInMs. Otherwise a new window starts at 1. For example, with a limit of 3
		// and 60 s, restarts at 0, 10, 20 and 30 s count 1 to 4, and the fourth fails because 30 s
		// is within 60 s.
		if (_bFirstTimeStart)
			_bFirstTimeStart = false;
		else if (_restartPeriod == null) {
			_restartPeriod = new Date();
			_restartCounter = 1;
		} else 
			if (++_restartCounter > _restartLimit) {
				Date currentTime = new Date();
				long diff = currentTime.getTime() - _restartPeriod.getTime();
				if(diff <= _restartTimeoutInMs) {
					_bCanRestart = false;
				} else {
					_restartPeriod = currentTime;
					_restartCounter = 1;
			}
		}
		
		if (_bCanRestart)
			try {
				startServer();
			} catch (CMServerRestartException e) {
				_bCanRestart = false;
			}
		else
			throw new CMException(Status.FATAL_ERROR, Localize.getString("RESTART_COUNT_EXCEEDED")); 	
	}
	
	private void stopServer() {
		// The initialized flag is cleared first, so requests arriving during shutdown return null
		// instead of reaching a dead process.
		_bIsServerInitialized = false;
		if (_serverProcess != null) {
			_serverProcess.destroy();
			_serverProcess = null;
		}
		if (_slStdOut != null) {
			_slStdOut.stop();
			_slStdOut = null;
		}
		if (_slStdErr != null) {
			_slStdErr.stop();
			_slStdErr = null;
		}
		if (_rpcSockets != null)
			for (int i = 0; i < _rpcSockets.length; i++)
				if (_rpcSockets[i] != null)
					_rpcSockets[i].close();
	}
	
	private void initSockets() throws IOException, CMException {
		if (_nThreads <= 0)
			throw new CMException(Status.FATAL_ERROR, Localize.getString("ZERO_SERVER_THREADS"));
		_rpcSockets = new RpcSocket[_nThreads];

		for (int i = 0; i < _nThreads; i++) {
			// One loopback connection is opened per server thread. A count of 0 or less is
			// rejected above.
			Socket socket = new Socket("127.0.0.1", _port);
			socket.setKeepAlive(true);
			socket.setTcpNoDelay(true);
			
			RpcSocket rpcSocket = new RpcSocket(socket);
			rpcSocket.unlock();
			_rpcSockets[i] = rpcSocket;
		}

		// The semaphore is created with 0 permits, so getSocket blocks until the sockets exist.
		// The permit count is then set to one per socket.
		_socketsSemaphore.reset(_nThreads);
   	}

	/**
	 * A semaphore permit guarantees a socket was free when it was granted. The scan runs under the
	 * object lock so two threads cannot lock the same socket. A null result makes the caller try
	 * again.
	 */
	private RpcSocket getSocket() throws CMException {
		_socketsSemaphore.acquire();
		synchronized(this) {
			for (int i = 0; i < _rpcSockets.length; i++) {
				if (_rpcSockets[i].isLocked() == false) {
					_rpcSockets[i].lock();
					return _rpcSockets[i];
				}
			}
		}
		return null;
	}
	
	private void releaseSocket(RpcSocket socket) {
		socket.unlock();
		_socketsSemaphore.release();
	}
	
	protected void finalize() {
		stopServer();
	}
	
	private String initializeServerArgs() {
		StringBuffer sb = new StringBuffer();
		String serverPath = (String)_dicParams.get("ServerPath");
		if (serverPath == null || serverPath.length() == 0)
			serverPath = (String)_dicParams.get("InstallPath") + File.separator + "cm_server.exe";
		
		// Paths containing a space are quoted so the command line splits correctly. Unset values
		// fall back to a stack of 1000000 and 4 threads.
		if (serverPath.indexOf(" ") >= 0)
			sb.append("\"");
		sb.append(serverPath);
		if (serverPath.indexOf(" ") >= 0)
			sb.append("\"");
		sb.append(" ");
		if (_serverStackSize > 0) {
			sb.append("-stack ");
			sb.append(_serverStackSize);
		} else
			sb.append("-stack 1000000");
		if (_nThreads > 0) {
			sb.append(" -threads ");
			sb.append(_nThreads);
		} else
			sb.append(" -threads 4");
		if (_serverStopAfter > 0) {
			sb.append(" -stopAfter ");		
			sb.append(_serverStopAfter);
		}
		if (_iDebugLevel > 0) {
			sb.append(" -debugLevel ");		
			sb.append(_iDebugLevel);
		}
		// This option goes with the text frame that startServer parses.
		sb.append(" -text");
				
		return sb.toString();
	}
	
	private class ServerLogging implements Runnable {
		InputStream _in = null;
		Thread thLogging = null;
		volatile boolean bContinue = true;
		
		public ServerLogging(InputStream in, String name) {
			_in = in;
			thLogging = new Thread(this, name);
			// A daemon, so that a program that ends without System.exit still ends its JVM.
			thLogging.setDaemon(true);
			thLogging.start();
		}
		public void stop() {
			bContinue = false;
			thLogging.interrupt();
		}
		public void run() {
			try {
				int ch = 0;
				while (bContinue) {
					// The stream is polled with available() so the loop can look at bContinue
					// every 50 ms. End of stream ends the thread.
					while ((_in.available() > 0) && ((ch = _in.read()) != -1))
						if (_debugStream != null && _iDebugLevel > 0)
							_debugStream.write(ch);
					if (ch != -1)
						try {
							Thread.sleep(50);
						} catch (InterruptedException e1) {}
					else
						bContinue = false;
				}
			} catch (IOException e) { e.printStackTrace(); }
		}
	}
}
