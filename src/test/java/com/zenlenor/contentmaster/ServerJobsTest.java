/*
 * Configures server invocation with a pool of two sockets and a debug log in a temporary file. It
 * then drives the client through the server: the low-level exec on buffers and files, sessions
 * with ports, parameters, URLs and output locations, streamers, the catalogue, versions,
 * configuration, threads contending for the pool, and the log's contents. write puts fixture files
 * in the directory that configure returns. All tests share that directory, so they use distinct
 * file names.
 */
package com.zenlenor.contentmaster;

import static com.zenlenor.contentmaster.TestEngine.HOME;
import static com.zenlenor.contentmaster.TestEngine.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The library's services through server invocation: a pool of two sockets, and the client's debug
 * log.
 */
class ServerJobsTest {
	/**
	 * dir is the directory returned by TestEngine.configure, and log is the file that LogLocation
	 * names.
	 */
	static File dir, log;

	@BeforeAll
	static void configure() throws Exception {
		log = File.createTempFile("client", ".log");
		// Only two sockets are configured so that the concurrency test has more callers than
		// sockets. DebugLevel 3 is what makes the client write the lines that the log test looks
		// for.
		dir = TestEngine.configure("<Invocation>Server</Invocation>",
			"<ThreadPoolSize>2</ThreadPoolSize><DebugLevel>3</DebugLevel><LogLocation>" + log + "</LogLocation>");
	}

	/**
	 * Creates the file or replaces its contents, then returns it for use as an input path.
	 */
	static File write(String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	void execRunsARequestOnBuffersAndFiles() throws Exception {
		Buffer out = new Buffer();
		// The request declares a five-byte buffer input to match hello, and the second Buffer
		// receives the output.
		Status st = ParserEngine.exec(new Request("Copy", Request.BufferInput(5), Request.BufferOutput()), new Buffer("hello"), out);
		assertTrue(st.isGood(), st.asXML());
		assertEquals("hello", out.asString());

		File in = write("in.txt", "from a file");
		// The output name contains é, so it goes through the non-ASCII path encoding. Both buffers
		// are null because both ends are files.
		File written = new File(dir, "out \u00e9.txt");
		st = ParserEngine.exec(Request.Parse("Echo", Request.InputFile(in.getPath()), Request.FileOutput(written.getPath())), null, null);
		assertTrue(st.isGood(), st.asXML());
		assertEquals("from a file", read(written));

		// Here an unknown service comes back as a Status of severity ERROR that names it, not as
		// an exception.
		st = ParserEngine.exec(new Request("Nope", Request.BufferInput(1), Request.BufferOutput()), new Buffer("x"), new Buffer());
		assertEquals(Status.ERROR, st.severity());
		assertTrue(st.description().contains("Nope"), st.asXML());
	}

	@Test
	void sessionRunsWithAdditionalPortsAndParameters() throws Exception {
		File attachment = write("att.txt", "attachment");
		MultipleInput in = new MultipleInput(new InputBuffer("main text"),
			new AdditionalInput[] { new AdditionalInput("att", new InputFile(attachment.getPath())) });
		MultipleOutput out = new MultipleOutput(new OutputBuffer(), new AdditionalOutput[] {
			new AdditionalOutput("other", new OutputBuffer()), new AdditionalOutput("att", new OutputBuffer()) });
		ServiceParameters op = new ServiceParameters();
		op.setParameter("mode", "plain");
		ParserEngineSession session = new ParserEngineSession("Copy", in, out, op);
		session.exec();
		assertEquals("main text", session.getDefaultPort().toString());
		assertEquals("attachment", session.getAdditionalOutputPort("att").toString());
		// getAdditionalPorts keeps the MultipleOutput's order, so att is at index 1, after other.
		assertEquals("att", session.getAdditionalPorts()[1].getName());
		// A name that is not among the outputs gives null rather than throwing.
		assertNull(session.getAdditionalOutputPort("missing"));

		// A multiple output with no additional outputs at all
		session = new ParserEngineSession("Copy", new InputBuffer("only main"), new MultipleOutput(new OutputBuffer(), null));
		session.exec();
		assertEquals("only main", session.getDefaultPort().toString());
	}

	@Test
	void sessionReadsUrlsAndWritesIntoTheOutputLocation() throws Exception {
		// The page is served only to a request that carries the user and password.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every request that passes the authenticator gets status 200 and the UTF-8 bytes of by
		// url.
		server.createContext("/page.txt", exchange -> {
			byte[] page = "by url".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("pages") {
			public boolean checkCredentials(String user, String password) {
				// The credentials hold a backslash and a double quote, so they check that both
				// survive the request's escaping unchanged.
				return user.equals("dom\\sub\\user") && password.equals("se\\c\"ret");
			}
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/page.txt";
		try {
			// With SPECIFY_PATH, the relative OutputFile name is written inside dir.
			new ParserEngineSession("Echo", new InputURL(url, "dom\\sub\\user", "se\\c\"ret"), new OutputFile("written.txt"),
				new OutputLocation(OutputLocation.SPECIFY_PATH, dir.getPath())).exec();
			assertEquals("by url", read(new File(dir, "written.txt")));
			// The same URL without credentials fails authentication, and exec is expected to
			// throw.
			assertThrows(CMException.class, () -> new ParserEngineSession("Echo", new InputURL(url), new OutputBuffer()).exec());
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			server.stop(0);
		}
		// The request names a path that is not ASCII.
		File in = write("url \u00e9.txt", "by path");
		// A local path is given as a URL. This run, with an empty OutputFile name and
		// RESULT_FOLDER, is only checked for not throwing.
		new ParserEngineSession("Echo", new InputURL(in.getPath()), new OutputFile(""), new ServiceParameters(),
			new OutputLocation(OutputLocation.RESULT_FOLDER)).exec();
		OutputBuffer out = new OutputBuffer();
		new ParserEngineSession("Echo", new InputURL(in.getPath()), out).exec();
		assertEquals("by path", out.toString());
	}

	@Test
	void failingRunsThrowTheEnginesStatus() throws Exception {
		// A failed session run throws a CMException that carries the engine's severity and
		// description.
		CMException e = assertThrows(CMException.class, () -> new ParserEngineSession("Nope", new InputBuffer("x"), new OutputBuffer()).exec());
		assertEquals(Status.ERROR, e.getSeverity());
		assertTrue(e.getDescription().contains("Nope"), e.getAsXML());
		// A missing input file is expected to fail with a message that names the path.
		e = assertThrows(CMException.class, () -> new ParserEngineSession("Copy", new InputFile("/no/such/input"), new OutputBuffer()).exec());
		assertTrue(e.getDescription().contains("/no/such/input"), e.getAsXML());
		// For an unknown service, StreamerSession already throws from its constructor.
		e = assertThrows(CMException.class, () -> new StreamerSession("Nope"));
		assertTrue(e.getDescription().contains("Nope"), e.getAsXML());
	}

	@Test
	void runsWithoutAnOutput() throws Exception {
		// A run with no output, and then one with neither input nor output, only have to finish
		// without throwing.
		new ParserEngineSession("Copy", new InputBuffer("dropped")).exec();
		new ParserEngineSession("Copy").exec();
	}

	@Test
	void streamerGivesAMessagePerLineUntilTheStreamEnds() throws Exception {
		StreamerSession s = new StreamerSession("Copy",
			new AdditionalInput[] { new AdditionalInput("hdr", new InputBuffer("header")) },
			new AdditionalOutput[] { new AdditionalOutput("hdr", new OutputBuffer()) },
			new OutputLocation(OutputLocation.GUID_FOLDER), new ServiceParameters(), "user", "pw");
		List<String> messages = new ArrayList<String>();
		// The chunks split lines across calls: tw plus o, thr plus ee. Messages are drained after
		// each exec. The null chunk ends the stream and releases three, which has no newline.
		for (String chunk : new String[] { "one\ntw", "o\nthr", "ee", null }) {
			assertTrue(s.exec(chunk == null ? null : chunk.getBytes()).isGood());
			while (s.hasMoreOutputMessages()) {
				StreamMessage m = s.getNextOutputMessage();
				assertTrue(m.getStatus().isGood(), m.getStatus().asXML());
				assertEquals("header", m.getAdditionalOutputPort("hdr").toString());
				messages.add(new String(m.getOutput()));
			}
		}
		assertEquals(List.of("one\n", "two\n", "three"), messages);
		// The session released itself after the end of the stream.
		assertThrows(CMException.class, () -> s.exec("more".getBytes()));

		// A streamer with null parameters and an empty user and password.
		StreamerSession plain = new StreamerSession("Echo", new OutputLocation(OutputLocation.CURRENT_FOLDER), null, "", "");
		plain.exec("x\n".getBytes());
		StreamMessage m = plain.getNextOutputMessage();
		assertEquals("x\n", new String(m.getOutput()));
		// With no additional outputs, a message's ports are null.
		assertNull(m.getAdditionalPorts());
		// After destroy, any further call on the streamer throws.
		plain.destroy();
		assertThrows(CMException.class, () -> plain.hasMoreOutputMessages());
	}

	@Test
	void catalogueListsAndDescribesTheServices() throws Exception {
		assertEquals(List.of("Copy", "Echo"), ParserEngineSession.getServices());
		assertEquals(new File(HOME, "ServiceDB/Echo").getPath(), ParserEngineSession.getServiceLocation("Echo"));
		// getServiceLocation gives null for an unknown service, while getServiceInfo throws for
		// one.
		assertNull(ParserEngineSession.getServiceLocation("Nope"));
		ServiceInfo info = ParserEngineSession.getServiceInfo("Echo");
		assertEquals("Echo", info.extractSimpleProperty("Name"));
		assertTrue(info.getAsXml().contains("<Description>Copies its input to its output</Description>"));
		// Asking the info for a property it lacks throws.
		assertThrows(CMException.class, () -> info.extractSimpleProperty("Missing"));
		assertThrows(CMException.class, () -> ParserEngineSession.getServiceInfo("Nope"));
	}

	@Test
	void versionsComeFromTheEngine() throws Exception {
		assertEquals("StandIn-Engine 1.0.0", ParserEngineSession.getEngineVersion());
		assertEquals("StandIn-Syntax 1.0", ParserEngineSession.getEngineSyntaxVersion());
	}

	@Test
	void configurationHasTheSettingsAndTheirDefaults() {
		// After a successful start, the initialization status is null.
		assertTrue(ParserEngineSession.isEngineInitialized());
		assertNull(ParserEngineSession.getInitializationStatus());
		Hashtable params = ParserEngine.getConfigurationParams();
		// Only ThreadPoolSize is set in this configuration, so every other value asserted here is
		// a default.
		assertEquals("2", params.get("ThreadPoolSize"));
		assertEquals("900", params.get("RestartTimeout"));
		assertEquals("5", params.get("RestartRetries"));
		assertEquals("1024", params.get("ThreadStackSize"));
		assertEquals("0", params.get("StopAfter"));
		// The server path is derived from the engine home.
		assertEquals(HOME + "/bin/cm_server", params.get("ServerPath"));
		// PureJava is the value when cmCClient is unset, against C in CClientTest.
		assertEquals("PureJava", params.get("ClientAPI"));
	}

	@Test
	void moreCallerThreadsThanSocketsShareThePool() throws Exception {
		// A call that arrives while the server is still starting gets null from Client.
		assertEquals("started", TestEngine.copy("started"));
		// Six threads make 24 calls over two sockets. Callers wait for a free socket, and each
		// result must match its own input, which shows that replies are not crossed between
		// threads.
		ExecutorService pool = Executors.newFixedThreadPool(6);
		List<Future<String>> results = new ArrayList<Future<String>>();
		for (int i = 0; i < 24; i++) {
			String text = "text " + i;
			results.add(pool.submit(() -> TestEngine.copy(text)));
		}
		for (int i = 0; i < 24; i++)
			assertEquals("text " + i, results.get(i).get(60, TimeUnit.SECONDS));
		pool.shutdown();
	}

	@Test
	void debugLogHoldsTheClientsAndTheServersLines() throws Exception {
		// loadAllServices sends the request whose line the server writes.
		new ParserEngineSession("Copy").loadAllServices();
		// The server's own line for IF_LOAD_ALL_SERVICES, copied from its standard error
		assertTrue(TestEngine.waitFor(log, "stand-in engine: request op 2"), read(log));
		// This line is written by the client, not the server.
		assertTrue(read(log).contains("Server port ="));
		// The log threads keep no JVM alive whose program has ended without System.exit.
		int logThreads = 0;
		// Every thread named stdInput or stdErr must be a daemon, and at least two of them are
		// expected.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("stdInput") || t.getName().equals("stdErr")) {
				assertTrue(t.isDaemon(), t.getName());
				logThreads++;
			}
		assertTrue(logThreads >= 2);
	}
}
