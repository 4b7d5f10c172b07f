/*
 * Checked exception with no fields, thrown by MultiPortsServerResponse when reading a response
 * fails with an IOException.
 */
package com.zenlenor.contentmaster;

public class CMServerRestartException extends Exception {

	static final long serialVersionUID = -12345L;

}
