/*
 * STAND-IN for the data-transformation engine that the library drives; it is not the engine.
 * Every service of its repository (ServiceDB under the engine home) copies its input to its
 * output, and CmInternal_ExtractServiceInfo returns a service's XML file.
 *
 * Run as a program it is the engine server that Client starts (stubs/home/bin/cm_server, or
 * java StandInEngine.java -stack N -threads N [-stopAfter N] [-debugLevel N] -text): it writes
 * its loopback port to standard output and answers the library's requests on each connection.
 * In process, the stand-in native library (stubs/native) calls its static methods instead.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInEngine {
	static final String INFO_SERVICE = "CmInternal_ExtractServiceInfo";
	static final Pattern SERVICE = Pattern.compile("service=Published\\(\"([^\"]*)\"\\)");
	static final Pattern INPUT = Pattern.compile(
		"(?:AdditionalInput\\(\"([^\"]*)\",)?(InputFromBuffer|LocalFile\\(FilePath\\(\"([^\"]*)\"\\)\\)|URL\\(\"([^\"]*)\"\\))"
		+ "(?:;authorization=AuthorizationInfo\\(\"((?:[^\"\\\\]|\\\\.)*)\",\"((?:[^\"\\\\]|\\\\.)*)\"\\))?");
	static final Pattern OUTPUT = Pattern.compile(
		"(?:AdditionalOutput\\(\"([^\"]*)\",)?(StreamBufferedOutput\\(\\)|StreamOutput\\(\"([^\"]*)\"\\)|nullStream)");
	static final Pattern LOCATION = Pattern.compile("output_files_location=SpecifyPath\\(\"([^\"]*)\"\\)");
	static final byte[] EMPTY = new byte[0];

	static final Map<Long, Streamer> streamers = new ConcurrentHashMap<Long, Streamer>();
	static final AtomicLong nextStreamerId = new AtomicLong(1);
	static final Map<String, String> params = new ConcurrentHashMap<String, String>();

	/** One input or output port of a request: its name (null for the main port) and its kind. */
	static class Port {
		String name, kind, path, user, password;
		byte[] data = EMPTY;
	}

	static class Streamer {
		List<Port> inputs, outputs;
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		ConcurrentLinkedQueue<byte[]> messages = new ConcurrentLinkedQueue<byte[]>();
	}

	// ---- the engine ----

	static File home() {
		String home = System.getProperty("cmHome");
		if (home == null || home.length() == 0)
			home = System.getProperty("IFCONTENTMASTER_HOME");
		if (home == null || home.length() == 0)
			home = System.getenv("IFCONTENTMASTER_HOME");
		return new File(home == null ? "." : home);
	}

	static File repository;

	/**
	 * The service repository: BasePath of the engine home's CMConfig.xml, relative to the home. It
	 * is looked up once, on first use.
	 */
	static synchronized File repository() {
		if (repository != null)
			return repository;
		String base = "ServiceDB";
		try {
			String config = new String(Files.readAllBytes(new File(home(), "CMConfig.xml").toPath()), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("<BasePath>\\s*(.*?)\\s*</BasePath>").matcher(config);
			if (m.find())
				base = m.group(1);
		} catch (IOException e) {}
		File f = new File(base);
		repository = f.isAbsolute() ? f : new File(home(), base);
		return repository;
	}

	static byte[] status(int severity, String description) {
		return ("<Status><severity>" + severity + "</severity><description>" + description
			+ "</description></Status>").getBytes(StandardCharsets.UTF_8);
	}

	static File serviceFolder(String name) {
		File f = new File(repository(), name);
		return name.length() > 0 && f.isDirectory() ? f : null;
	}

	public static byte[] init() {
		return repository().isDirectory() ? status(1, "Engine ready, repository " + repository())
			: status(4, "No service repository at " + repository());
	}

	public static byte[] services() {
		String[] names = repository().list();
		StringBuilder sb = new StringBuilder();
		if (names != null) {
			Arrays.sort(names);
			for (String name : names)
				if (serviceFolder(name) != null)
					sb.append(name).append(';');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] loadAllServices() {
		return status(1, "Loaded services: " + new String(services(), StandardCharsets.UTF_8));
	}

	/** The service's folder, or null when there is no such service. */
	public static byte[] locate(String name) {
		File f = serviceFolder(name);
		return f == null ? null : f.getPath().getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] version() {
		return "StandIn-Engine 1.0.0".getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] syntaxVersion() {
		return "StandIn-Syntax 1.0".getBytes(StandardCharsets.UTF_8);
	}

	/** Undoes Request.to_tgp_path: each backslash and decimal number is one byte of the UTF-8 path. */
	static String fromTgpPath(String path) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < path.length(); i++) {
			int j = i + 1;
			while (path.charAt(i) == '\\' && j < path.length() && Character.isDigit(path.charAt(j)))
				j++;
			if (j > i + 1) {
				b.write(Integer.parseInt(path.substring(i + 1, j)));
				i = j - 1;
			} else
				b.write(path.charAt(i));
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The ports of a request field: the main one first, then the additional ones in order. */
	static List<Port> ports(Pattern pattern, String text) {
		List<Port> ports = new ArrayList<Port>();
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			Port p = new Port();
			p.name = m.group(1);
			p.kind = m.group(2);
			p.path = m.group(3) != null ? fromTgpPath(m.group(3)) : m.groupCount() > 3 ? m.group(4) : null;
			if (m.groupCount() > 4 && m.group(5) != null) {
				p.user = m.group(5).replaceAll("\\\\(.)", "$1");
				p.password = m.group(6).replaceAll("\\\\(.)", "$1");
			}
			ports.add(p);
		}
		return ports;
	}

	static String field(String request, String name, String next) {
		int start = request.indexOf(name);
		if (start < 0)
			return "";
		int end = request.indexOf(next, start);
		return request.substring(start, end < 0 ? request.length() : end);
	}

	/**
	 * Fills each input port with its buffer, or with the file or URL it names; returns null, or the
	 * error when it cannot. A plain path, or file:// followed by one, is a file; any other scheme is
	 * read through java.net.URL, with the port's user and password as basic authorization over
	 * http(s).
	 */
	static String readInputs(List<Port> inputs, byte[][] buffers) {
		for (int i = 0; i < inputs.size(); i++) {
			Port p = inputs.get(i);
			if (p.path == null) {
				if (buffers != null && i < buffers.length && buffers[i] != null)
					p.data = buffers[i];
				continue;
			}
			String path = p.path.startsWith("file://") ? p.path.substring("file://".length()) : p.path;
			try {
				p.data = path.matches("[A-Za-z][A-Za-z0-9+.-]+:.*") ? readUrl(new URL(path), p)
					: Files.readAllBytes(new File(path).toPath());
			} catch (IOException | RuntimeException e) {
				return "Cannot read input " + p.path;
			}
		}
		return null;
	}

	static byte[] readUrl(URL url, Port p) throws IOException {
		URLConnection c = url.openConnection();
		if (p.user != null && c instanceof HttpURLConnection)
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(p.user + ":" + p.password).getBytes(StandardCharsets.UTF_8)));
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	static byte[] inputNamed(List<Port> inputs, String name) {
		for (Port p : inputs)
			if (p.name != null && p.name.equals(name))
				return p.data;
		return EMPTY;
	}

	/** What the service makes of its main input: a copy, or for the internal service the XML file. */
	static byte[] transform(String service, byte[] input) throws IOException {
		if (!service.equals(INFO_SERVICE))
			return input;
		String name = new String(input, StandardCharsets.UTF_8).trim();
		File folder = serviceFolder(new File(name).getName());
		File[] xml = folder == null ? null : folder.listFiles((d, n) -> n.endsWith(".xml"));
		if (xml == null || xml.length == 0)
			throw new IOException("Unknown service " + name);
		return Files.readAllBytes(xml[0].toPath());
	}

	/**
	 * Runs a request on its input buffers. The result is the status, then one entry for each
	 * output port of the request: the bytes of a buffered output, or nothing.
	 */
	static byte[][] run(String request, byte[][] buffers) {
		Matcher sm = SERVICE.matcher(request);
		String service = sm.find() ? sm.group(1) : "";
		List<Port> inputs = ports(INPUT, field(request, "input=", ";output="));
		List<Port> outputs = ports(OUTPUT, field(request, ";output=", ";parameters="));
		byte[][] result = new byte[outputs.size() + 1][];
		if (!service.equals(INFO_SERVICE) && serviceFolder(service) == null) {
			result[0] = status(3, "Unknown service " + service);
			return result;
		}
		String error = readInputs(inputs, buffers);
		if (error != null) {
			result[0] = status(3, error);
			return result;
		}
		Matcher lm = LOCATION.matcher(request);
		File location = lm.find() ? new File(fromTgpPath(lm.group(1))) : null;
		try {
			for (int i = 0; i < outputs.size(); i++) {
				Port out = outputs.get(i);
				byte[] data = out.name == null ? transform(service, inputs.isEmpty() ? EMPTY : inputs.get(0).data)
					: inputNamed(inputs, out.name);
				if (out.kind.startsWith("StreamBufferedOutput"))
					result[i + 1] = data;
				else if (out.path != null) {
					File f = new File(out.path);
					Files.write((f.isAbsolute() || location == null ? f : new File(location, out.path)).toPath(), data);
				}
			}
		} catch (IOException e) {
			result[0] = status(3, "Service " + service + " failed: " + e.getMessage());
			return result;
		}
		result[0] = status(1, "Service " + service + " ran");
		return result;
	}

	/** IF_EXEC: the status, then the main output. */
	public static byte[][] exec(String request, byte[] input) {
		byte[][] result = run(request, new byte[][] { input });
		return new byte[][] { result[0], result.length > 1 ? result[1] : null };
	}

	/** IF_EXEC in process: the status and the main output in one buffer. */
	public static byte[] execJoined(String request, byte[] input) {
		byte[][] result = exec(request, input);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.writeBytes(result[0]);
		if (result[1] != null)
			b.writeBytes(result[1]);
		return b.toByteArray();
	}

	/** IF_EXEC2: the status, then one output for each of the outputs asked for. */
	public static byte[][] exec2(String request, byte[][] inputs, int outputs) {
		return Arrays.copyOf(run(request, inputs), outputs + 1);
	}

	static byte[] idBytes(long id) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (id >> (8 * i));
		return b;
	}

	static long id(byte[] b) {
		long id = 0;
		for (int i = 0; i < 8 && i < b.length; i++)
			id |= (long) (b[i] & 0xff) << (8 * i);
		return id;
	}

	/** IF_INIT_STREAMER: the status, then the new streamer's id (0 on failure) as 8 bytes. */
	public static byte[][] createStreamer(String service, String location, String user, String password,
			String parameters, String inputs, String outputs, byte[][] buffers) {
		if (serviceFolder(service) == null)
			return new byte[][] { status(3, "Unknown service " + service), idBytes(0) };
		Streamer s = new Streamer();
		s.inputs = ports(INPUT, inputs);
		s.outputs = ports(OUTPUT, outputs);
		if (!s.inputs.isEmpty())
			s.inputs.remove(0);
		if (!s.outputs.isEmpty())
			s.outputs.remove(0);
		String error = readInputs(s.inputs, buffers);
		if (error != null)
			return new byte[][] { status(3, error), idBytes(0) };
		long id = nextStreamerId.getAndIncrement();
		streamers.put(id, s);
		return new byte[][] { status(1, "Streamer " + id + " of " + service + " created"), idBytes(id) };
	}

	/** IF_EXEC_STREAMER: each complete line fed becomes a message; an empty feed ends the stream. */
	public static byte[] feed(long id, byte[] input) {
		Streamer s = streamers.get(id);
		if (s == null)
			return status(3, "Unknown streamer " + id);
		synchronized (s) {
			if (input == null || input.length == 0) {
				if (s.pending.size() > 0)
					s.messages.add(s.pending.toByteArray());
				s.pending.reset();
				return status(1, "Stream ended");
			}
			for (byte b : input) {
				s.pending.write(b);
				if (b == '\n') {
					s.messages.add(s.pending.toByteArray());
					s.pending.reset();
				}
			}
		}
		return status(1, "Fed " + input.length + " bytes");
	}

	public static boolean hasMore(long id) {
		Streamer s = streamers.get(id);
		return s != null && !s.messages.isEmpty();
	}

	/** IF_GET_NEXT_OUTPUT_MESSAGE: the status, the main output, then one output per additional port. */
	public static byte[][] next(long id) {
		Streamer s = streamers.get(id);
		int ports = s == null ? 0 : s.outputs.size();
		byte[][] result = new byte[ports + 2][];
		byte[] message = s == null ? null : s.messages.poll();
		if (message == null) {
			result[0] = status(3, "No output message for streamer " + id);
			return result;
		}
		result[0] = status(1, "Message of " + message.length + " bytes");
		result[1] = message;
		for (int i = 0; i < ports; i++)
			result[i + 2] = inputNamed(s.inputs, s.outputs.get(i).name);
		return result;
	}

	public static byte[] release(long id) {
		return streamers.remove(id) == null ? status(3, "Unknown streamer " + id) : status(1, "Streamer " + id + " released");
	}

	// ---- the native client's parameters (CTestProxy) ----

	public static String serviceDbPath() {
		return repository().getPath();
	}

	/** Starts the engine afresh: its streamers are gone. */
	public static void restart() {
		streamers.clear();
	}

	public static void setParam(String name, String value) {
		params.put(name, value);
	}

	public static String getParam(String name) {
		return params.get(name);
	}

	// ---- the engine server ----

	static final AtomicInteger answered = new AtomicInteger();
	static int stopAfter = 0, debugLevel = 0;

	public static void main(String[] args) throws IOException {
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("-stopAfter"))
				stopAfter = Integer.parseInt(args[++i]);
			else if (args[i].equals("-debugLevel"))
				debugLevel = Integer.parseInt(args[++i]);
		}
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.out.print("<CME><PORT>" + String.format("%5d", server.getLocalPort()) + "</PORT></CME>");
		System.out.flush();
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] magic = new byte[4];
				try {
					in.readFully(magic);
				} catch (EOFException e) {
					return;
				}
				in.readShort();
				int nargs = in.readShort();
				int op = in.readInt();
				if (debugLevel > 0)
					System.err.println("stand-in engine: request op " + op + " with " + nargs + " arguments");
				int[] types = new int[nargs], lengths = new int[nargs];
				for (int i = 0; i < nargs; i++) {
					types[i] = in.readInt();
					lengths[i] = in.readInt();
					in.readInt();
				}
				Object[] a = new Object[nargs];
				int count = -1;
				for (int i = 0; i < nargs; i++) {
					if (types[i] == 0) {
						byte[] b = new byte[lengths[i]];
						in.readFully(b);
						a[i] = b;
					} else if (count < 0)
						count = lengths[i];
				}
				byte[][] buffers = null;
				if (op == 13 || op == 7) {
					buffers = new byte[Math.max(count, 0)][];
					for (int i = 0; i < buffers.length; i++) {
						buffers[i] = new byte[in.readInt()];
						in.readFully(buffers[i]);
					}
				}
				byte[] response = respond(op, a, buffers, lengths);
				out.write(response);
				out.flush();
				if (stopAfter > 0 && answered.incrementAndGet() >= stopAfter)
					System.exit(0);
			}
		} catch (IOException e) {}
	}

	static String str(Object o) {
		return new String((byte[]) o, StandardCharsets.UTF_8);
	}

	static byte[] respond(int op, Object[] a, byte[][] buffers, int[] lengths) throws IOException {
		switch (op) {
			case 0: return answer(init());
			case 1: return answer(services());
			case 2: return answer(loadAllServices());
			case 3: return answer(locate(str(a[0])));
			case 4: return answer(exec(str(a[0]), (byte[]) a[1]));
			case 5: return answer(version());
			case 6: return answer(syntaxVersion());
			case 7: return answer(createStreamer(str(a[0]), str(a[1]), str(a[2]), str(a[3]), str(a[4]), str(a[5]), str(a[6]), buffers));
			case 8: return answer(feed(id((byte[]) a[0]), (byte[]) a[1]));
			case 9: return answer((hasMore(id((byte[]) a[0])) ? "1" : "0").getBytes(StandardCharsets.UTF_8));
			case 10: return answerWithOutputs(next(id((byte[]) a[0])));
			case 11: return answer(release(id((byte[]) a[0])));
			case 13: return answerWithOutputs(exec2(str(a[0]), buffers, lengths[2]));
			default: return answer(status(4, "Unknown operation " + op));
		}
	}

	static DataOutputStream header(ByteArrayOutputStream b, int nargs) throws IOException {
		DataOutputStream out = new DataOutputStream(b);
		out.write(new byte[] { 'C', 'M', 'E', 0 });
		out.writeShort(0);
		out.writeShort(nargs);
		return out;
	}

	/** A response of byte arguments: their headers, then the bytes of each non-empty one. */
	static byte[] answer(byte[]... args) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = header(b, args.length);
		int offset = 0;
		for (byte[] arg : args) {
			int length = arg == null ? 0 : arg.length;
			out.writeInt(0);
			out.writeInt(length);
			out.writeInt(offset);
			offset += length;
		}
		for (byte[] arg : args)
			if (arg != null)
				out.write(arg);
		return b.toByteArray();
	}

	/** The status as argument 0 and the output count as argument 1; then the status, then each output with its length. */
	static byte[] answerWithOutputs(byte[][] result) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = header(b, 2);
		out.writeInt(0);
		out.writeInt(result[0].length);
		out.writeInt(0);
		out.writeInt(2);
		out.writeInt(result.length - 1);
		out.writeInt(0);
		out.write(result[0]);
		for (int i = 1; i < result.length; i++) {
			out.writeInt(result[i] == null ? 0 : result[i].length);
			if (result[i] != null)
				out.write(result[i]);
		}
		return b.toByteArray();
	}
}
