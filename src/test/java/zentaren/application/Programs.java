package zentaren.application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.tools.ToolProvider;

/**
 * Test helper: compiles a program from src/test/programs against the runtime library and runs
 * it on the simulator through the shell, or on this JVM to compare.
 */
public class Programs {
	/** compiles the program into a new folder, against the runtime library or, if null, the JDK */
	public static File compile(String name, String bootclasspath) throws IOException {
		File dir = Files.createTempDirectory(name).toFile();
		// javac takes -bootclasspath only when compiling for 8 or lower, hence -source and -target
		// 8.
		String[] args = {"-nowarn", "-source", "8", "-target", "8", "-d", dir.getPath(), "src/test/programs/" + name + ".java"};
		if (bootclasspath != null) {
			// The two options are appended after the source file, and javac accepts them in any
			// position.
			args = Arrays.copyOf(args, args.length + 2);
			args[args.length - 2] = "-bootclasspath";
			args[args.length - 1] = bootclasspath;
		}
		// A null stream makes javac use System.in, System.out and System.err, so errors are
		// printed. A result other than 0 means failure.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0)
			throw new AssertionError("cannot compile " + name);
		return dir;
	}

	/** the commands that run the program on the simulator, with only its output and the listed facilities on */
	public static String[] commands(String name, String circuit, String... facilities) throws IOException {
		// The compiled folder comes first on the classpath, then the runtime, joined by ':'.
		return new String[] {"config application " + name, "config circuit zentaren.application." + circuit,
				"config classpath " + compile(name, "target/runtime") + ":target/runtime",
				"io deactivate", "io activate appio " + String.join(" ", facilities), "run"};
	}

	/** runs the program on a new simulator core through the shell and returns what it printed */
	public static String simulate(String name, String... facilities) throws IOException {
		Shell.start();
		return Shell.run(commands(name, "JavaSimulatorCircuit", facilities));
	}

	/** runs the program on this JVM and returns what it printed */
	public static String jvm(String name) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// A new loader per call loads the freshly compiled folder, and try-with-resources closes
		// it.
		try (URLClassLoader cl = new URLClassLoader(new URL[] {compile(name, null).toURI().toURL()})) {
			// Autoflush makes everything printed reach buf before it is read.
			System.setOut(new PrintStream(buf, true));
			// The cast makes the empty array the single argument instead of the varargs array.
			cl.loadClass(name).getMethod("main", String[].class).invoke(null, (Object)new String[0]);
		} finally {
			// System.out is restored even when main throws. invoke wraps that exception in an
			// InvocationTargetException.
			System.setOut(out);
		}
		return buf.toString();
	}
}
