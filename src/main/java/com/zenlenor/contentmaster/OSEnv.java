package com.zenlenor.contentmaster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

// retrieve the OS environment

public class OSEnv {
	
	// environment variables list
	private Properties _propEnv = null;

	// instance of singleton
	private static OSEnv _theInstance = null;  
	
	/**
	 * OSEnv is a singleton: 
	 *   This method is the way to get an instance of OSEnv
	 */
	public static synchronized OSEnv instance() {
		if (_theInstance == null)
			_theInstance = new OSEnv();
		return _theInstance;
	}

	/// Ctor 
	private OSEnv() {
		// Tried in order; the first path that exists is run through /bin/sh. If none exists, no
		// variable is read.
		String[] envPaths = new String[] { "/bin/env", "/usr/bin/env", "/usr/local/bin/env" };
		try {
			String encoding = null;
			String osName = System.getProperty("os.name");
			String[] shell = null;
			// Off Windows, the env output is decoded with file.encoding. On Windows, cmd.exe /U
			// set produces UTF-16LE.
			if (!osName.startsWith("Windows")) {
				encoding = System.getProperty("file.encoding");
				for (int i = 0; i < envPaths.length; i++) {
					File env = new File(envPaths[i]);
					if (env.exists()) {
						shell = new String[] { "/bin/sh", "-c", envPaths[i] };
						break;
					}
				}
			} else {
				encoding = "UTF-16LE";
				shell = new String[] { "cmd.exe", "/U", "/C", "set" };
			}
			// Created before the process starts, so after an IOException the getters look up an
			// empty table instead of a null one.
			_propEnv = new Properties();
			if (shell == null)
				return;
			Process p = Runtime.getRuntime().exec(shell);
			// cmd.exe /U writes its output as UTF-16LE
			readProperties(p.getInputStream(), encoding);
			// Standard output is read to its end before waiting, so the child cannot stall on a
			// full output pipe. Standard error is echoed only on a non-zero exit.
			if (p.waitFor() != 0) {
				BufferedReader endErr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
				String strErr;
				while ((strErr = endErr.readLine()) != null) {
					System.out.println(strErr);
				}
			}
			p.getInputStream().close();
			p.getErrorStream().close();
			p.getOutputStream().close();
    	} 
  		catch (IOException ioExcep) {
  			ioExcep.printStackTrace();
  		} 
  		catch (InterruptedException intExcep) {
  			intExcep.printStackTrace();
  		}
	}

	/**
	 * getProp: get environment's property by key.
	 *   @param  key environment's property key
	 *   @return  String value of environment's property
	 */
	public String getProp(String key) {
		return _propEnv.getProperty(key);
	}

	/**
	 * getProp: get environment's property by key, with default value.
	 *   @param  key environment's property key
	 *   @param  defval default value
	 *   @return  String value of environment's property
	 */
	public String getProp(String key, String defval) {
		return _propEnv.getProperty(key, defval);
	}
	
	/**
	 * Splits each line at its first '='. Lines with no '=' or a leading '=' are skipped, and a
	 * repeated key keeps its last value. Backslashes in values become '/', so "TEMP=C:\Temp" is
	 * stored as "C:/Temp".
	 */
	private void readProperties(InputStream input, String encoding) throws IOException {
		InputStreamReader inputStreamReader = new InputStreamReader(input, encoding);
		BufferedReader reader = new BufferedReader(inputStreamReader);
		String line;
		while ((line = reader.readLine()) != null) {
			int nsepPos = line.indexOf('=');
			if (nsepPos > 0 && nsepPos < line.length()) {
				String key = line.substring(0, nsepPos);
				String value = line.substring(nsepPos + 1, line.length()).replace('\\', '/');
				_propEnv.put(key, value);
			}
		}
	}
	
	/**
	 * @return the IFCONTENTMASTER_HOME system property, or the environment variable of that name
	 */
	public String getCmHome() {
		// A non-empty system property wins; otherwise the environment value is used. May return
		// null.
		String cmHome = System.getProperty("IFCONTENTMASTER_HOME");
		if (cmHome == null || cmHome.length() == 0) {
			cmHome = _propEnv.getProperty("IFCONTENTMASTER_HOME");
		}
		return cmHome;
	}

	/**
	 * A FilterStream class to filter out backward backslash.
	 */
	public class FilterStream extends FilterInputStream {

		public FilterStream(InputStream input) {
			super(input);
		}

		/**
		 * Turns every '\\' byte into '/'. End of stream (-1) passes through unchanged.
		 */
		public int read() throws IOException {
			int ch = in.read();
			if (ch == '\\') ch='/';
			return ch;
		}
		
		public int read(byte[] bs) throws IOException {
			return this.read(bs, 0, bs.length); 
		}
		
		public int read(byte[] bs, int off, int len) throws IOException {
			// When readlen is -1 the loop does not run, and -1 is returned as is.
			int readlen = in.read(bs, off, len);
			for (int i = 0; i < readlen; i++) {
				// Filter out the bacward backslash
				if ((bs[off + i]) == '\\') {
					bs[off + i] = '/';
				}
			}
			return readlen;
		}
	}

}
