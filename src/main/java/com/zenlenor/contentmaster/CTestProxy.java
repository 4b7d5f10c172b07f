/*
 * Test proxy backed by a native client library. Configuration calls go to the native set_param,
 * get_param and restart, and server mode is always reported. The static block loads the library
 * once, when the class initializes.
 */
package com.zenlenor.contentmaster;

import java.util.Enumeration;
import java.util.Hashtable;

class CTestProxy extends BaseTestProxy {
	
	static private boolean _isLoaded;
	
    static {
    	// Picks the library suffix from the JVM data model, so a 64-bit VM loads "CMClient64". It
    	// falls back to the IBM bit-mode property.
    	String mode = System.getProperty("sun.arch.data.model", "");
    	if (mode == "")
        	mode = System.getProperty("com.ibm.vm.bitmode", "");
    	
    	try {
    		System.loadLibrary("CMClient" + mode);        
    		_isLoaded = true;
    	}
    	catch(Exception | Error e){
    		_isLoaded = false;
    	}
    }
    
    
	@Override
	public String getCMHome() {
		return OSEnv.instance().getCmHome();
	}

	@Override
	public String getServiceDBPath() {
		return get_service_db_path();
	}

	@Override
	public boolean isServerMode() {
		return true;
	}

	@Override
	public boolean modifyConfigurationAndRestart(Hashtable props) {
		// Each key and value is cast to String, so non-string entries fail with
		// ClassCastException. All parameters are set before the single restart.
		Enumeration e = props.keys();
		while(e.hasMoreElements()) {
			Object key = e.nextElement();
			set_param((String)key, (String)props.get(key));
		}
		restart();
		return true;
	}

	@Override
	public void setServerThreads(int threads) throws CMException {
		set_param("ServerThreadPoolSize", Integer.toString(threads));
	}

	@Override
	public void setRestartParams(int threadpoolsize, int restarttimeout, int retries, int stopafter) throws CMException {
		set_param("ServerThreadPoolSize", Integer.toString(threadpoolsize));
		set_param("RestartTimeout", Integer.toString(restarttimeout));
		set_param("RestartRetries", Integer.toString(retries));
		set_param("StopAfter", Integer.toString(stopafter));
		restart();
	}

	@Override
	public String getLogPath() {
		return get_param("LogLocation");
	}

	@Override
	public void runInProc() {
	}

	@Override
	public void runServerMode() {
	}
	
	static private native String get_service_db_path();	
	static private native void restart();	
	static private native void set_param(String param_name, String param_val);
	static private native String get_param(String param_name);
}
