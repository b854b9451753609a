package zentaren.application;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;

import zentaren.communication.Core;

/**
 * Test helper: the simulator's shell as Main starts it, with its standard output captured.
 */
public class Shell {
	/**
	 * Shared by every test in the JVM; each run empties it first.
	 */
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	static {
		// Set once for the whole JVM, with autoflush, so everything printed from then on lands in
		// the buffer.
		System.setOut(new PrintStream(out, true));
	}

	/** a new core and shell, as the program starts them */
	public static Core start() {
		return Main.init();
	}

	/** runs the commands, one a line, and returns what they printed */
	public static String run(String... lines) {
		// Drops what earlier calls printed, so only this call's output is returned.
		out.reset();
		try {
			Main.shell(new BufferedReader(new StringReader(String.join("\n", lines))));
		} catch (IOException e) {
			// A StringReader gives no real I/O error, so any IOException fails the test.
			throw new AssertionError(e);
		}
		return out.toString();
	}
}
