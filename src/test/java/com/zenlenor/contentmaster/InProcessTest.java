/*
 * Configures in-process invocation once for the class. It then checks several calls that run
 * without a server: a session with additional ports, the low-level exec on buffers, a streamer fed
 * in chunks, and the catalogue and version calls. The tests expect Copy to return the main input
 * on the default output and each additional input on the output port of the same name.
 */
package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Requests, sessions, streams, the catalogue and the versions in process, through the native
 * methods of the engine's library.
 */
class InProcessTest {

	@BeforeAll
	static void configure() throws Exception {
		TestEngine.configure("<Invocation>InProc</Invocation>", "");
	}

	@Test
	void sessionWithAdditionalPortsRunsInProcess() throws Exception {
		assertTrue(ParserEngine.isInProcess());
		// Input port a and output port a share a name, and the test expects the data given for a
		// to come back under that name.
		MultipleInput in = new MultipleInput(new InputBuffer("main"),
			new AdditionalInput[] { new AdditionalInput("a", new InputBuffer("extra")) });
		MultipleOutput out = new MultipleOutput(new OutputBuffer(),
			new AdditionalOutput[] { new AdditionalOutput("a", new OutputBuffer()) });
		ParserEngineSession session = new ParserEngineSession("Copy", in, out);
		session.exec();
		assertEquals("main", session.getDefaultPort().toString());
		assertEquals("extra", session.getAdditionalOutputPort("a").toString());
		// An unknown service makes exec throw, and the exception carries severity ERROR.
		CMException e = assertThrows(CMException.class, () -> new ParserEngineSession("Nope", new InputBuffer("x")).exec());
		assertEquals(Status.ERROR, e.getSeverity());
	}

	@Test
	void execRunsInProcess() {
		Buffer out = new Buffer();
		// BufferInput(6) gives the input's length, six bytes for inproc.
		Status st = ParserEngine.exec(new Request("Echo", Request.BufferInput(6), Request.BufferOutput()), new Buffer("inproc"), out);
		assertTrue(st.isGood(), st.asXML());
		assertEquals("inproc", out.asString());
	}

	@Test
	void streamerWithAnAdditionalPortRunsInProcess() throws Exception {
		StreamerSession s = new StreamerSession("Copy",
			new AdditionalInput[] { new AdditionalInput("p", new InputBuffer("port")) },
			new AdditionalOutput[] { new AdditionalOutput("p", new OutputBuffer()) });
		List<String> messages = new ArrayList<String>();
		// The null chunk ends the stream. The trailing b has no newline, so the test expects it
		// only after that null chunk, giving the two messages a\n and b.
		for (byte[] chunk : new byte[][] { "a\nb".getBytes(), null }) {
			s.exec(chunk);
			while (s.hasMoreOutputMessages()) {
				StreamMessage m = s.getNextOutputMessage();
				assertEquals("port", m.getAdditionalOutputPort("p").toString());
				messages.add(new String(m.getOutput()));
			}
		}
		assertEquals(List.of("a\n", "b"), messages);
		// Once the stream has ended and every message is drained, asking for one more throws.
		assertThrows(CMException.class, () -> s.getNextOutputMessage());
	}

	@Test
	void catalogueAndVersionsInProcess() throws Exception {
		assertEquals(List.of("Copy", "Echo"), ParserEngineSession.getServices());
		assertEquals(new File(TestEngine.HOME, "ServiceDB/Copy").getPath(), ParserEngineSession.getServiceLocation("Copy"));
		assertEquals("Copy", ParserEngineSession.getServiceInfo("Copy").extractSimpleProperty("Name"));
		// loadAllServices is called on an instance and is only checked for not throwing.
		new ParserEngineSession("Copy").loadAllServices();
		assertEquals("StandIn-Engine 1.0.0", ParserEngineSession.getEngineVersion());
		assertEquals("StandIn-Syntax 1.0", ParserEngineSession.getEngineSyntaxVersion());
	}
}
