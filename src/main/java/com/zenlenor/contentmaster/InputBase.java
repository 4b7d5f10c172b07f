/*
 * Common base for inputs: each one gives its request text and a buffer, which may be null.
 */
package com.zenlenor.contentmaster;

abstract class InputBase {
    abstract String getRequestString();
    abstract byte[] getBuffer();
}
