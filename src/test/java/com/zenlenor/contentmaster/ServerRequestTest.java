/*
 * Builds the expected bytes of a server request by hand with DataOutputStream, which writes
 * big-endian. It compares them with what ServerRequest and MultiPortsServerRequest produce. The
 * layout is a twelve-byte header, then one twelve-byte header per argument, then the argument data
 * in order. The header is a four-byte tag, a zero short, the argument count as a short and the
 * operation as an int.
 */
package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The byte layout of the requests sent to the engine server.
 */
class ServerRequestTest {

	private static DataOutputStream header(ByteArrayOutputStream b, int nargs, int op) throws IOException {
		DataOutputStream out = new DataOutputStream(b);
		out.write(new byte[] { 'C', 'M', 'E', 0 });
		out.writeShort(0);
		out.writeShort(nargs);
		out.writeInt(op);
		return out;
	}

	/** One argument's header: its type, its length (an int's value) and its data offset. */
	private static void arg(DataOutputStream out, int type, int length, int offset) throws IOException {
		out.writeInt(type);
		out.writeInt(length);
		out.writeInt(offset);
	}

	@Test
	void argumentHeadersComeBeforeTheirData() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// A string has type 0 and its byte length. An Integer has type 2, its value in the length
		// field and no data. Offsets count data bytes only, so the byte array starts at 3, after
		// svc.
		DataOutputStream out = header(b, 3, 4);
		arg(out, 0, 3, 0);
		arg(out, 2, 7, 0);
		arg(out, 0, 2, 3);
		out.write("svc".getBytes());
		out.write(new byte[] { 9, 8 });
		ServerRequest request = new ServerRequest(4, new Object[] { "svc", Integer.valueOf(7), new byte[] { 9, 8 } });
		assertArrayEquals(b.toByteArray(), request.getRequest());

		b.reset();
		header(b, 0, 5);
		// A request with no arguments is just the twelve-byte header.
		assertArrayEquals(b.toByteArray(), new ServerRequest(5).getRequest());
	}

	@Test
	void multiPortRequestsAppendEachBufferWithItsLength() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// After the argument data, each port buffer is written as an int length followed by its
		// bytes, and a null buffer becomes length 0 with no bytes.
		DataOutputStream out = header(b, 2, 13);
		arg(out, 0, 1, 0);
		arg(out, 2, 2, 0);
		out.write('r');
		out.writeInt(2); out.write(new byte[] { 1, 2 });
		out.writeInt(0);
		ServerRequest request = new MultiPortsServerRequest(13, new Object[] { "r", Integer.valueOf(2) }, new byte[][] { { 1, 2 }, null });
		assertArrayEquals(b.toByteArray(), request.getRequest());
	}

	@Test
	void textIsCountedInUtf8BytesAndOtherTypesAreRefused() throws Exception {
		// é is two bytes in UTF-8: the header counts both.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = header(b, 1, 4);
		arg(out, 0, 2, 0);
		out.write("\u00e9".getBytes(StandardCharsets.UTF_8));
		assertArrayEquals(b.toByteArray(), new ServerRequest(4, "\u00e9").getRequest());
		// A Double is refused, and the refusal comes from getRequest, not from the constructor.
		CMException bad = assertThrows(CMException.class, () -> new ServerRequest(4, new Object[] { 1.5 }).getRequest());
		assertEquals("A request argument has an invalid type: class java.lang.Double", bad.getDescription());
	}
}
