/*
 * Compares the exact text of the requests that the library builds. The sources are the static
 * Request helpers, the OutputLocation and input and output objects,
 * ParserEngineSession.getRequestString and ServiceParameters.tgpString. Each request is an
 * Extract{...} block whose fields keep a fixed order: service, input, authorization, output,
 * parameters and output_files_location. An empty input or output string drops its field, but a
 * session or FileOutput with no output yields output=nullStream.
 */
package com.zenlenor.contentmaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The request strings that the library sends to the engine; none of this needs an engine.
 */
class RequestStringTest {

	@Test
	void requestHelpersBuildExtractRequests() {
		// Empty input and output strings leave only the service field.
		assertEquals("Extract{service=Published(\"s\");}", Request.Parse("s", "", ""));
		// BufferInput(-1) gives no size block, while BufferInput(5) on the next call adds size=5.
		assertEquals("Extract{service=Published(\"s\");input=InputFromBuffer();output=StreamBufferedOutput();}",
			Request.Parse("s", Request.BufferInput(-1), Request.BufferOutput()));
		// FileOutput with an empty name gives nullStream. Location kind 2 is ResultsFolder, and
		// the null path is ignored.
		assertEquals("Extract{service=Published(\"s\");input=InputFromBuffer{size=5;};output=nullStream;output_files_location=ResultsFolder();}",
			Request.Parse("s", Request.BufferInput(5), Request.FileOutput(""), Request.OutputLocation(2, null)));
		// The backslash in the output path becomes a slash, and the parameters field follows the
		// output.
		assertEquals("Extract{service=Published(\"s\");input=URL(\"http://h/x\");output=StreamOutput(\"C:/o.txt\");parameters=ServiceParameters{params=[];};}",
			Request.Parse("s", Request.URLInput("http://h/x"), Request.FileOutput("C:\\o.txt"), new ServiceParameters()));
		// With an empty output string there is no output field at all. Kind 4 with a path quotes
		// the path inside GuidFolder.
		assertEquals("Extract{service=Published(\"s\");input=LocalFile(FilePath(\"/in\"));parameters=ServiceParameters{params=[];};output_files_location=GuidFolder(\"/g\");}",
			Request.Parse("s", Request.InputFile("/in"), "", new ServiceParameters(), Request.OutputLocation(4, "/g")));
		// The four-argument constructor with an empty fourth argument holds the same string that
		// Parse gives with three.
		assertEquals(Request.Parse("s", "i", "o"), new Request("s", "i", "o", "").request);
	}

	@Test
	void outputLocationsOfEachKind() {
		// Kind 1 gives an empty string whatever the path, and an unknown kind such as 9 gives
		// null.
		assertEquals("", Request.OutputLocation(1, "x"));
		// Kind 4 with an empty path gives empty parentheses, not an empty quoted string.
		assertEquals("GuidFolder()", Request.OutputLocation(4, ""));
		assertEquals("SpecifyPath(\"d/e\")", Request.OutputLocation(3, "d\\e"));
		assertNull(Request.OutputLocation(9, "x"));
		// The OutputLocation constants produce the same text as the numeric kinds of the Request
		// helper, and RESULT_FOLDER drops its path just as kind 2 does.
		assertEquals("CurrentFolder()", new OutputLocation(OutputLocation.CURRENT_FOLDER).getRequestString());
		assertEquals("ResultsFolder()", new OutputLocation(OutputLocation.RESULT_FOLDER, "x").getRequestString());
		assertEquals("GuidFolder(\"/g\")", new OutputLocation(OutputLocation.GUID_FOLDER, "/g").getRequestString());
		assertEquals("SpecifyPath(\"/p\")", new OutputLocation(OutputLocation.SPECIFY_PATH, "/p").getRequestString());
		assertNull(new OutputLocation(7).getRequestString());
	}

	@Test
	void tgpPathsTurnBackslashesAndEncodeNonAscii() {
		// Each non-ASCII character becomes its UTF-8 bytes, each written as a backslash and a
		// decimal value, so C3 becomes 195 and A9 becomes 169.
		assertEquals("C:/dir/a.txt", Request.to_tgp_path("C:\\dir\\a.txt"));
		// é is C3 A9 in UTF-8
		assertEquals("/x/\\195\\169.txt", Request.to_tgp_path("/x/\u00e9.txt"));
		assertEquals("LocalFile(FilePath(\"/x/\\195\\169\"))", new InputFile("/x/\u00e9").getRequestString());
		assertEquals("/x/\\195\\169", new OutputFile("/x/\u00e9").getFileName());
	}

	@Test
	void sessionRequestForEachInputAndOutputKind() {
		// A session with no input has no input field, and with no output object it still gets
		// output=nullStream.
		assertEquals("Extract{service=Published(\"s\");output=nullStream;}", new ParserEngineSession("s").getRequestString());
		// The size is the byte count of the InputBuffer, 3 for abc.
		assertEquals("Extract{service=Published(\"s\");input=InputFromBuffer{size=3;};output=nullStream;}",
			new ParserEngineSession("s", new InputBuffer("abc")).getRequestString());
		assertEquals("Extract{service=Published(\"s\");output=StreamBufferedOutput();}",
			new ParserEngineSession("s", new OutputBuffer()).getRequestString());
		// The backslash in the user name is doubled inside the quoted authorization, which sits
		// between input and output.
		assertEquals("Extract{service=Published(\"s\");input=URL(\"u\");authorization=AuthorizationInfo(\"dom\\\\user\",\"pw\");output=StreamOutput(\"/o\");}",
			new ParserEngineSession("s", new InputURL("u", "dom\\user", "pw"), new OutputFile("/o")).getRequestString());
		MultipleInput in = new MultipleInput(new InputBuffer(new byte[2]),
			new AdditionalInput[] { new AdditionalInput("a", new InputFile("/f")), new AdditionalInput("b", new InputURL("u")) });
		MultipleOutput out = new MultipleOutput(new OutputFile(""),
			new AdditionalOutput[] { new AdditionalOutput("c", new OutputBuffer()) });
		// Additional ports follow the default port in brackets, each with its name and its own
		// request string.
		assertEquals("Extract{service=Published(\"s\");"
			+ "input=IFMultipleInput(InputFromBuffer{size=2;}, [AdditionalInput(\"a\",LocalFile(FilePath(\"/f\"))), AdditionalInput(\"b\",URL(\"u\"))]);"
			+ "output=IFMultipleOutput(nullStream, [AdditionalOutput(\"c\",StreamBufferedOutput())]);"
			+ "parameters=ServiceParameters{params=[];};output_files_location=SpecifyPath(\"/d\");}",
			new ParserEngineSession("s", in, out, new ServiceParameters(), new OutputLocation(OutputLocation.SPECIFY_PATH, "/d")).getRequestString());
		// A null array of additional inputs gives empty brackets.
		assertEquals("IFMultipleInput(InputFromBuffer{size=0;}, [])", new MultipleInput(new InputBuffer(""), null).getRequestString());
	}

	@Test
	void serviceParametersAreEncodedByteByByte() {
		ServiceParameters op = new ServiceParameters();
		op.setParameter("n", "A\u00e9");
		// A string value is sent as UTF-16LE bytes, each as a signed decimal. A is 65 then 0. é is
		// 233 then 0, and 233 as a signed byte is -23.
		assertEquals("ServiceParameters{params=[ServiceParameter(\"n\",\"\\65\\0\\-23\\0\",\"UTF-16LE\"),];}", op.tgpString());
		op.setParameter("n", new byte[] { -1, 7 });
		// Setting the same name again replaces the value. Raw bytes carry no charset field.
		assertEquals("ServiceParameters{params=[ServiceParameter(\"n\",\"\\-1\\7\"),];}", op.tgpString());
		op.setParameter("n", new byte[0], "");
		// An empty charset name also drops the charset field, and no bytes give an empty value.
		assertEquals("ServiceParameters{params=[ServiceParameter(\"n\",\"\"),];}", op.tgpString());
	}
}
