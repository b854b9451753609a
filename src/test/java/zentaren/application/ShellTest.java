/*
 * Drives each shell command, such as help, io, config, run, break, busman, fuman and quit, through
 * Main's dispatch and checks the exact text it prints. One core is built for the whole class, so
 * io switches, config variables and loaded files persist from test to test. That is why tests that
 * change TIMESLICE set it back to 500, and why the test that overloads the chip starts fresh cores
 * before and after. quit is checked in a child JVM because it ends the process.
 */
package zentaren.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shell's jobs, through its own dispatch as Main joins it.
 */
public class ShellTest {
	@BeforeClass
	public static void start() {
		Shell.start();
	}

	@Test
	public void helpListsTheCommandsAndExplainsOne() {
		String all = Shell.run("help");
		// The leading newline lets the first line of the help text match as well; each command
		// must start a line after two spaces.
		for (String cmd : new String[] {"io", "config", "run", "break", "busman", "fuman", "quit"})
			assertTrue(cmd, ("\n" + all).contains("\n  " + cmd));
		String config = Shell.run("help config");
		assertTrue(config.contains("set PARAM [VALUE]"));
		assertTrue(config.contains("res [FILE ID]"));
	}

	@Test
	public void unknownCommandsAndCommentsDoNotEndTheShell() {
		// Comment and empty lines print nothing, an unknown command prints one line and the shell
		// goes on, and a successful set prints nothing.
		assertEquals("Command \"nosuch\" not found.\n", Shell.run("# a comment", "", "nosuch", "config set FREQUENCY 1"));
	}

	@Test
	public void quitEndsTheProgram() throws Exception {
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Main.class.getName()).start();
		// The config line after quit must not run: the process exits with 0 and prints nothing.
		p.getOutputStream().write("quit\nconfig set TIMESLICE\n".getBytes());
		p.getOutputStream().close();
		assertEquals(0, p.waitFor());
		assertEquals("", new String(p.getInputStream().readAllBytes()));
	}

	/* the line that "io list" prints for a facility */
	private static String line(String list, String facility) {
		// Facility lines are two spaces, the name, a colon and a carriage return; with no match
		// the result is null, so a missing facility fails the caller with a NullPointerException.
		for (String l : list.split("\n"))
			if (l.startsWith("  " + facility + ":\r")) return l;
		return null;
	}

	@Test
	public void ioListsSwitchesAndPrefixesFacilities() {
		String list = Shell.run("io deactivate simio", "io list");
		assertTrue(line(list, "simio").endsWith("\t(deactivated)"));
		// dbgio shows both flags, the deactivated one after a carriage return and a run of tabs.
		assertTrue(line(list, "dbgio").endsWith("\t(prefixed)\r\t\t\t\t\t\t\t\t\t(deactivated)"));
		assertTrue(line(list, "appio").endsWith("\t"));
		// After io activate, simio shows no flag while dbgio still lists as deactivated; prefix
		// false removes its prefixed flag, and io alone lists like io list.
		list = Shell.run("io activate", "io prefix dbgio false", "io");
		assertTrue(line(list, "simio").endsWith("\t"));
		assertTrue(line(list, "dbgio").endsWith("\t\r\t\t\t\t\t\t\t\t\t(deactivated)"));
		assertEquals("Facility not found: nosuch\n", Shell.run("io prefix nosuch true"));
		// Restores dbgio's prefix for the later tests that share this core.
		Shell.run("io prefix dbgio true");
	}

	@Test
	public void configSetsTheApplicationCircuitAndClasspath() {
		String out = Shell.run("config application Sum", "config circuit zentaren.application.JavaSimulatorCircuit",
				"config classpath a b", "config");
		assertTrue(out.contains("  Application:\tSum\n"));
		assertTrue(out.contains("  Circuit:\tzentaren.application.JavaSimulatorCircuit\n"));
		// Several classpath entries are listed joined by colons.
		assertTrue(out.contains("  Classpath:\ta:b\n"));
		assertTrue(out.contains("  TIMESLICE = "));
	}

	@Test
	public void configSetGetsAndSetsVariables() {
		// The name is matched regardless of case, and set without a value prints the current one.
		assertEquals("  TIMESLICE = 250\n", Shell.run("config set TIMESLICE 250", "config set timeslice"));
		assertEquals("No such configuration variable: NOSUCH\n", Shell.run("config set NOSUCH 1"));
		// A value that does not parse is reported and the old value stays.
		assertEquals("For variable: TIMESLICE. Value \"x\" not applicable\n  TIMESLICE = 250\n",
				Shell.run("config set TIMESLICE x", "config set TIMESLICE"));
		// Back to 500 so later tests sharing the core do not run with this slice.
		Shell.run("config set TIMESLICE 500");
	}

	@Test
	public void configFileIsLoaded() {
		String out = Shell.run("config config examples/sum.cfg", "config set TIMESLICE", "config application", "config classpath");
		// Loading sum.cfg sets TIMESLICE, the application and the classpath in one go.
		assertEquals("  TIMESLICE = 250\n  Application:\tSum\n  Classpath:\ttarget/examples:target/runtime\n", out);
		// The file also loads a resource description, listed as the CGRA named one.
		assertTrue(Shell.run("config res").startsWith("CGRA one\n"));
		Shell.run("config set TIMESLICE 500");
	}

	@Test
	public void missingOrBadConfigFileIsReported() throws Exception {
		// An unreadable file gives three lines: the parse failure, the read failure and the
		// underlying I/O message.
		assertEquals("Could not parse file \"nosuch.cfg\"\nCannot read nosuch.cfg\nnosuch.cfg (No such file or directory)\n",
				Shell.run("config config nosuch.cfg"));
		File bad = File.createTempFile("bad", ".cfg");
		bad.deleteOnExit();
		Files.write(bad.toPath(), "TIMESLICE 1\n\n# comment\nNOSUCH 1\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(Shell.run("config config " + bad).endsWith("Line 4 of " + bad + "\nNo such configuration variable: NOSUCH\n"));
		Files.write(bad.toPath(), "application\n".getBytes(StandardCharsets.UTF_8));
		// A key with no value, a res with only a file and a res naming a missing file each give
		// their own last line.
		assertTrue(Shell.run("config config " + bad).endsWith("\nNo value for application\n"));
		Files.write(bad.toPath(), "res simple.cgra\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(Shell.run("config config " + bad).endsWith("\nres FILE ID expected\n"));
		Files.write(bad.toPath(), "res nosuch.cgra two\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(Shell.run("config config " + bad).endsWith("\nFile not found\nnosuch.cgra (No such file or directory)\n"));
		Shell.run("config set TIMESLICE 500");
	}

	@Test
	public void configResReadsAndPrintsTheCgra() {
		// config res FILE ID reads a resource file; config res alone prints it, including which
		// implementation each operation uses.
		String out = Shell.run("config res simple.cgra one", "config res");
		assertTrue(out.contains("CGRA one\n"));
		assertTrue(out.contains("PE pe1\n"));
		assertTrue(out.contains("PE pe2\n"));
		assertTrue(out.contains("Implementation of cmp used:\n32 bit compare\n"));
	}

	@Test
	public void busmanAndFumanListNothingBeforeARun() {
		// With no run yet there are no buses or units, so both listings print nothing.
		assertEquals("", Shell.run("busman", "fuman"));
	}

	@Test
	public void aCircuitTooBigForTheChipIsNotRun() {
		// A fresh core before, and again in finally, keeps the failed allocation away from the
		// core the other tests share.
		Shell.start();
		try {
			// With CONNECTION_SIZE at 100 the allocator cannot place the circuit, so run reports
			// that Sum could not be loaded instead of running it.
			String out = Shell.run("config config examples/sum.cfg", "config set CONNECTION_SIZE 100", "run");
			assertTrue(out, out.endsWith("Could not load \"Sum\": Allocator could not allocate new Component\n\n"));
		} finally {
			Shell.start();
		}
	}

	@Test
	public void breakListsAndSetsBreakpoints() {
		String out = Shell.run("break");
		// Each breakpoint lists its state and, after the slash, its count; step and fuman start
		// inactive with count 1.
		assertTrue(out.contains("  step\tinactive\t0/1\n"));
		assertTrue(out.contains("  fuman\tinactive\t0/1\n"));
		assertEquals("  active\t0/3\n", Shell.run("break step activate", "break step count 3", "break step"));
		assertEquals("  inactive\t0/3\n", Shell.run("break step deactivate", "break step"));
		assertEquals("Command \"nosuch\" not found.\n", Shell.run("break nosuch"));
	}
}
