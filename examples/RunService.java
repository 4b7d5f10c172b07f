/*
 * Example: runs a service of the engine on the text given on its command line and prints the
 * service's output. From the project's root, against the stand-in engine:
 *   mvn -q compile && java -DIFCONTENTMASTER_HOME=stubs/home -cp target/classes examples/RunService.java Copy "Hello, engine"
 */
import com.zenlenor.contentmaster.CMException;
import com.zenlenor.contentmaster.InputBuffer;
import com.zenlenor.contentmaster.OutputBuffer;
import com.zenlenor.contentmaster.ParserEngineSession;

public class RunService {
	public static void main(String[] args) {
		int exitCode = 1;
		try {
			OutputBuffer output = new OutputBuffer();
			new ParserEngineSession(args[0], new InputBuffer(args[1]), output).exec();
			// Through the server an empty output comes back as no buffer at all.
			System.out.println(output.toByteArray() == null ? "" : output.toString());
			exitCode = 0;
		} catch (CMException e) {
			System.err.println("The service failed: " + e.getDescription());
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// The exit code tells whether the service ran; exiting runs the shutdown hook that stops
			// the engine server.
			System.exit(exitCode);
		}
	}
}
