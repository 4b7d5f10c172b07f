/*
 * Wraps a connected socket together with its input and output streams, which are fetched once at
 * construction. It also keeps a locked flag that starts true; lock and unlock only flip that flag.
 * close clears the flag and then closes both streams and the socket, swallowing any IOException.
 */
package com.zenlenor.contentmaster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class RpcSocket {

    private Socket _socket;
    private boolean _locked;
    private InputStream _inputStream = null;
    private OutputStream _outputStream = null;

    RpcSocket(Socket socket) throws IOException {
        _socket = socket;
        _locked = true;
        _inputStream = _socket.getInputStream();
        _outputStream = _socket.getOutputStream();
    }

    boolean isLocked() {
        return _locked;
    }

    void lock() {
        _locked = true;
    }

    void unlock() {
        _locked = false;
    }

	InputStream getInputStream() {
		return _inputStream;
	}
	
	OutputStream getOutputStream() {
		return _outputStream;
	}
	
	void close() {
	
		if (isLocked()) unlock();
	
		try {
			_inputStream.close();
			_outputStream.close();
			_socket.close();
		} catch (IOException ioe) {
		}
	}

}
