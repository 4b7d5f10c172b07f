package com.zenlenor.contentmaster;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Points the library at the stand-in engine home and at a configuration of the test's own. It
 * must run before ParserEngine is loaded, which reads its configuration once.
 */
final class TestEngine {
	static final File HOME = new File("stubs/home").getAbsoluteFile();

	/**
	 * Writes CMConfig.xml into a new folder with these CMEngine and CMServer settings, and returns
	 * the folder.
	 */
	static File configure(String engineSettings, String serverSettings) throws IOException {
		File dir = Files.createTempDirectory("cmtest").toFile();
		File config = new File(dir, "CMConfig.xml");
		Files.writeString(config.toPath(), "<Configuration><CMDS><FileSystem><BasePath>" + new File(HOME, "ServiceDB")
			+ "</BasePath></FileSystem></CMDS><CMEngine>" + engineSettings + "<CMServer>" + serverSettings
			+ "</CMServer></CMEngine></Configuration>");
		System.setProperty("cmHome", HOME.getPath());
		System.setProperty("IFConfigLocation4", config.getPath());
		return dir;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the Copy service on text through a session and returns its output. */
	static String copy(String text) throws CMException {
		OutputBuffer out = new OutputBuffer();
		new ParserEngineSession("Copy", new InputBuffer(text), out).exec();
		return out.toString();
	}

	/** Waits until the file holds the text, which the client's log threads copy in every 50 ms. */
	static boolean waitFor(File f, String text) throws Exception {
		for (int i = 0; i < 100 && !read(f).contains(text); i++)
			Thread.sleep(50);
		return read(f).contains(text);
	}
}
