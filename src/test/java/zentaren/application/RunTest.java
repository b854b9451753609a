/*
 * Runs Java test programs on the simulated processor through the shell that Main drives, and
 * checks what they print, how many ticks pass and how a run ends. Most tests go through Shell,
 * which clears and captures standard output for each batch of commands. Shell.start builds a new
 * core, so a test that reads the core's counters keeps the Core it returns. One test instead
 * launches Main in a child JVM with the commands on its standard input, so it can check the exit
 * code.
 */
package zentaren.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zentaren.communication.Core;

/**
 * Running Java programs on the simulated processor, through the shell as Main joins it.
 */
public class RunTest {
	@Test
	public void exampleSessionPrintsTheOutputThenTheStatistics() {
		// A new core, so settings left by other tests in the same JVM do not carry into this run.
		Shell.start();
		String out = Shell.run("config config examples/sum.cfg", "io deactivate", "io activate appio runtimestats", "run");
		// Only application output and runtime statistics are active, so the program's lines come
		// first and the statistics follow.
		assertTrue(out, out.startsWith("55\n42\n8\n5.5\n1.5\n81\n\nruntime: ---"));
		assertTrue(out, out.contains("interpreter stats"));
		assertTrue(out, out.contains("runtime: bcs         :: "));
	}

	@Test
	public void programGivesTheJvmsOutput() throws Exception {
		// The simulator's output must equal that of the same program on a real JVM.
		assertEquals(Programs.jvm("Features"), Programs.simulate("Features"));
	}

	@Test
	public void nativesAndTheOtherOpcodesRun() throws Exception {
		assertEquals("1099511627779\ntrue\ntrue\ntrue\n52\n-650\ntrue\ntrue\ntrue\ntrue\n12\n-14\n19\n1\n2\n3\n-56\n",
				Programs.simulate("Natives"));
	}

	@Test
	public void anUnsupportedOpcodeEndsTheRunWithAMessage() throws Exception {
		// The line printed before athrow still appears; the message then names the opcode, the
		// method with its descriptor and a position in it.
		assertEquals("1\nNot supported: athrow in Throws.main([Ljava/lang/String;)V at 14\n", Programs.simulate("Throws"));
	}

	@Test
	public void breakStepStopsAfterEachTick() throws Exception {
		Core c = Shell.start();
		String[] cmds = Programs.commands("Quiet", "JavaSimulatorCircuit");
		// Only the first four prepared commands are sent, then a step breakpoint is switched on
		// before run, so run returns after a single tick and each further run adds one.
		Shell.run(cmds[0], cmds[1], cmds[2], cmds[3], "break step activate", "run");
		assertEquals(1, c.cw().ticks());
		Shell.run("run");
		assertEquals(2, c.cw().ticks());
		// With the breakpoint off the run goes far past a hundred ticks; busman and fuman then
		// list the units and connections the run created.
		String units = Shell.run("io activate simio", "break step deactivate", "run", "busman", "fuman");
		assertTrue(c.cw().ticks() > 100);
		assertTrue(units, units.contains("tokenmachine"));
		assertTrue(units, units.contains("Connected to:"));
		assertTrue(units, units.contains("objectheap"));
	}

	@Test
	public void fftCircuitRunsAProgramToItsEnd() throws Exception {
		Shell.start();
		String out = Shell.run(Programs.commands("Quiet", "FFTCircuit", "runtimestats"));
		assertTrue(out, out.contains("interpreter stats"));
	}

	@Test
	public void indexPastTheEndEndsTheRun() throws Exception {
		// Main runs in its own JVM because this run ends the process, and its exit code of 1 is
		// part of what is checked.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), Main.class.getName()).start();
		p.getOutputStream().write(String.join("\n", Programs.commands("OutOfBounds", "JavaSimulatorCircuit")).getBytes());
		// Closing standard input ends the shell's input after the last command.
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertTrue(out, out.startsWith("ArrayIndexOutOfBoundsException\nClass: OutOfBounds\nMethod: main([Ljava/lang/String;)V\n"));
		assertTrue(out, out.endsWith("address 3 does not belong to array of size 3 (address 0 - 2)\n"));
	}
}
