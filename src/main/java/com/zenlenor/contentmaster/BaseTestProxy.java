/*
 * Abstract handle for configuring and running the engine under test. Subclasses report paths and
 * server mode, set thread and restart parameters, and apply configuration changes followed by a
 * restart.
 */
package com.zenlenor.contentmaster;

import java.util.Hashtable;

public abstract class BaseTestProxy {
	
	public static BaseTestProxy getNew() {
		// Only the presence of cmCClient matters, not its value, so even an empty value selects
		// CTestProxy.
		if (System.getProperty("cmCClient") != null) {
			return new CTestProxy();
		}
		return new TestProxy();
	}

	public abstract boolean isServerMode();

	public abstract void setServerThreads(int threads) throws CMException;

	public abstract void setRestartParams(int threadpoolsize, int restarttimeout, int retries, int stopafter) throws CMException;

	public abstract boolean modifyConfigurationAndRestart(Hashtable props);

	public abstract String getServiceDBPath();

	public abstract String getCMHome();

	public abstract String getLogPath();

	public abstract void runInProc();

	public abstract void runServerMode();
}
