/*
 * Runs the synthesizing sum example under the remote debugger and checks what the client saw.
 * debug starts DebugClient from target/stubs with the breakpoints as arguments and waits for the
 * port it prints. It then starts Main in a second JVM with that port and feeds the shell commands
 * on its standard input. Both outputs go to files in a temporary directory and are returned once
 * both processes end. states pulls the step pair out of each state line of the client's output,
 * and the tests compare the breaks seen and check that the simulator's output equals a run without
 * the debugger.
 */
package zentaren.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import zentaren.application.Main;
import zentaren.application.Programs;
import zentaren.application.Shell;

/**
 * The remote CGRA debugger: the stand-in client of stubs/ on a port of localhost, and the simulator started
 * with -Dzentaren.debugger.port in a process of its own, running the example with synthesis.
 */
public class DebuggerTest {
	private static final String[] SUM = {"config config examples/sum-synth.cfg", "io deactivate", "io activate appio", "run"};

	/** runs the commands on a simulator debugged by the stand-in client with the breakpoints; returns {simulator's output, client's} */
	private static String[] debug(String[] cmds, String... breakpoints) throws Exception {
		// Three files in one fresh directory keep the client's output, the simulator's standard
		// output and its standard error apart, so the simulator's output can be compared exactly
		// with a run that has no debugger.
		File dir = Files.createTempDirectory("debugger").toFile(), clientOut = new File(dir, "client"), simOut = new File(dir, "sim");
		List<String> args = new ArrayList<String>(Arrays.asList("java", "-cp", "target/classes:target/stubs", "DebugClient", "0"));
		args.addAll(Arrays.asList(breakpoints));
		// The client's standard error is merged into its file, so any error text it prints shows
		// up in the assertion messages.
		Process client = new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(clientOut).start(), sim = null;
		try {
			// The trailing newline in the pattern makes sure the whole port number has been
			// written before it is read.
			Matcher port = Pattern.compile("port (\\d+)\n").matcher("");
			// The client's file is polled every 50 ms, up to 200 times (about 10 s); if no port
			// line appears, port.group(1) below throws IllegalStateException and the test fails.
			for (int i = 0; i < 200 && !port.reset(Files.readString(clientOut.toPath())).find(); i++)
				Thread.sleep(50);
			sim = new ProcessBuilder("java", "-Dzentaren.debugger.port=" + port.group(1), "-Djava.rmi.server.hostname=127.0.0.1",
					"-cp", System.getProperty("java.class.path"), Main.class.getName())
					.redirectOutput(simOut).redirectError(new File(dir, "err")).start();
			sim.getOutputStream().write(String.join("\n", cmds).getBytes());
			// Closing standard input gives the shell the end of its input after the last command.
			sim.getOutputStream().close();
			// Because of the && the client is only awaited after the simulator has ended within
			// 120 s.
			assertTrue(sim.waitFor(120, TimeUnit.SECONDS) && client.waitFor(20, TimeUnit.SECONDS));
			return new String[] {Files.readString(simOut.toPath()), Files.readString(clientOut.toPath())};
		} finally {
			// Both processes are killed on every path, including when a wait times out.
			client.destroyForcibly();
			if (sim != null)
				sim.destroyForcibly();
		}
	}

	/** the configuration step and the chronological step of each state the client printed */
	private static List<int[]> states(String client) {
		List<int[]> r = new ArrayList<int[]>();
		// The chronological step can be -1, as in the state printed at the synthesis break.
		Matcher m = Pattern.compile("state \\(config: (\\d+) chrono: (-?\\d+)\\)").matcher(client);
		while (m.find())
			r.add(new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
		return r;
	}

	@Test
	public void synthesisAndHaltShowTheNewCgraAndTheOutputIsAsWithoutTheDebugger() throws Exception {
		String[] out = debug(SUM, "BREAK_SYNTHESIS", "BREAK_ON_HALT");
		Shell.start();
		// An in-process run with no debugger must print exactly what the debugged simulator
		// printed.
		assertEquals(Shell.run(SUM), out[0]);
		String client = out[1];
		assertTrue(client, client.contains("break SYNTHESIS\ncgra 10: configuration step 0, chronological step -1, SFU IDLE\n"
				+ "  PEs [pe1, pe2, pe3, pe4, pe5, pe6], 5 steps\n  step 0: pe1 IF_ICMPLT(1) @38\n"));
		assertTrue(client, client.contains("  loop 0 to 4, control port 3\n"));
		// (?s) lets .* run across lines, so the halt break may come anywhere before the final
		// line.
		assertTrue(client, client.matches("(?s).*break HALT\n.* d4=55 .*simulator ended\n"));
	}

	@Test
	public void eachStepIsSeenAndTheRunEnds() throws Exception {
		String client = debug(SUM, "BREAK_EACH_STEP")[1];
		List<int[]> states = states(client);
		assertTrue(client, states.size() > 5);
		for (int i = 0; i < states.size(); i++)
			assertEquals(client, i, states.get(i)[1]);
		assertFalse(client, client.contains("break SYNTHESIS") || client.contains("break HALT"));
		assertTrue(client, client.endsWith("simulator ended\n"));
	}

	@Test
	public void aCgraBreakpointBreaksAtItsStepOnly() throws Exception {
		String client = debug(SUM, "10:3")[1];
		assertFalse(client, client.contains("break SYNTHESIS"));
		// The test expects each state printed for the breakpoint 10:3 to be at configuration step
		// 3.
		assertTrue(client, states(client).size() > 1);
		for (int[] state : states(client))
			assertEquals(client, 3, state[0]);
	}

	@Test
	public void aBreakpointOfACgraNotSynthesizedYetIsSkipped() {
		CGRABreakpoint b = new CGRABreakpoint();
		b.setCgraId(10);
		b.setEnabled(true);
		// No CGRA has been synthesized yet; the test passes as long as setting the breakpoint does
		// not throw.
		new DebugController(Thread.currentThread()).setCGRABreakpoints(Arrays.asList(b));
	}

	/** the test program on the example CGRA, debugged with the each-step breakpoint: its output is the JVM's; returns the client's */
	private static String eachStep(String program) throws Exception {
		String[] cmds = Programs.commands(program, "JavaSimulatorCircuit");
		// The synthesizing configuration comes first, followed by the program's commands except
		// the second one.
		String[] out = debug(new String[] {SUM[0], cmds[0], cmds[2], cmds[3], cmds[4], cmds[5]}, "BREAK_EACH_STEP");
		assertEquals(Programs.jvm(program), out[0]);
		return out[1];
	}

	@Test
	public void arrayLoadsOfReferencesAndLongsShowTheirStateAndValues() throws Exception {
		String client = eachStep("LongRows");
		assertTrue(client, client.contains(" AALOAD in [") && !client.contains("error"));
	}

	@Test
	public void theClassCheckOfAnInlinedCallShowsItsState() throws Exception {
		String client = eachStep("Inline");
		assertTrue(client, client.contains(" CI_CMP in [") && !client.contains("error"));
	}
}
