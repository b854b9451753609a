package zentaren.synth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import zentaren.application.Programs;
import zentaren.application.Shell;
import zentaren.communication.Core;

/**
 * Loop synthesis onto the CGRA of examples/sum.cgra, through the shell as Main joins it.
 */
public class SynthTest {
	/**
	 * Sum's expected output. OptionsTest uses it too.
	 */
	static final String SUM = "55\n42\n8\n5.5\n1.5\n81\n";

	/** the README example with synthesis and the settings, with its output, simio, runtimestats and the facilities on */
	static String sum(String facilities, String... settings) {
		Shell.start();
		// The configuration runs before the settings, so the settings override its values.
		Shell.run("config config examples/sum-synth.cfg");
		Shell.run(settings);
		// An empty facilities string leaves only a trailing space in the activate command.
		return Shell.run("io deactivate", "io activate appio simio runtimestats " + facilities, "run");
	}

	/** the test program on the CGRA of examples/sum.cgra with the settings; its output, simio and synthtime */
	static String program(String name, String... settings) throws Exception {
		Shell.start();
		String[] cmds = Programs.commands(name, "JavaSimulatorCircuit", "simio synthtime");
		// The settings go after cmds[0] and cmds[2] and before cmds[3] onward; cmds[1] is left
		// out.
		List<String> lines = new ArrayList<String>(Arrays.asList("config config examples/sum-synth.cfg", cmds[0], cmds[2]));
		lines.addAll(Arrays.asList(settings));
		lines.addAll(Arrays.asList(cmds).subList(3, cmds.length));
		return Shell.run(lines.toArray(new String[0]));
	}

	static int ticks(String out) {
		// Only the first "ticks :: N" line is read.
		Matcher m = Pattern.compile("ticks +:: (\\d+)").matcher(out);
		assertTrue(out, m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void theExampleLoopRunsOnANewUnitInFewerTicks() {
		Shell.start();
		String plain = Shell.run("config config examples/sum.cfg", "io deactivate", "io activate appio runtimestats", "run");
		String out = sum("sfucount sfuschedules loops PEutilisation synthtime");
		// The first candidate sequence is refused at the ARRAYLENGTH, yet loop 34-52 is still
		// synthesized.
		assertTrue(out, out.contains("Unable to synthesize given sequence: Found ByteCode: 0xbe = ARRAYLENGTH at address: 9"));
		assertTrue(out, out.contains(" for BC-Sequence: 34 to 52 in main:Sum"));
		assertTrue(out, out.contains("\n" + SUM));
		assertTrue(out, ticks(out) < ticks(plain));
		assertTrue(out, out.contains("sfucount: 0 :: 1"));
		assertTrue(out, out.contains("schedules: [LADD]"));
		assertTrue(out, out.contains("Sum-main-34-52\t\tHEAD_CONTROLLED"));
		assertTrue(out, out.contains("PEutilisation: Sum-main-34-52:"));
		assertTrue(out, out.contains("synthtime: 0 :: Sum-main-34-52 (6 instructions)"));
	}

	@Test
	public void eachSchedulerGivesTheSameOutput() {
		// Scheduler modes 0 and 1 must both build an SFU and print Sum's output.
		for (int mode = 0; mode < 2; mode++) {
			String out = sum("", "config set SCHEDULEMODE " + mode);
			assertTrue(out, out.contains("build SFU") && out.contains("\n" + SUM));
		}
	}

	@Test
	public void aScheduleWithTwoOperationsOnOnePeAtOnceIsNotSynthesized() throws Exception {
		String out = program("Nested", "config set SCHEDULEMODE 1");
		// Mode 1 puts two operations on pe2 in one step, so the loop is refused. The program still
		// runs unsynthesized and matches the JVM.
		assertTrue(out, out.contains("Unable to synthesize loop 76-117: two operations on pe2 in step"));
		assertTrue(out, out.contains("\n" + Programs.jvm("Nested")));
	}

	@Test
	public void nestedLoopsGiveTheJvmsOutput() throws Exception {
		String out = program("Nested");
		assertTrue(out, out.contains(" for BC-Sequence: 67 to 123 in main:Nested"));
		assertTrue(out, out.contains("\n" + Programs.jvm("Nested")));
	}

	@Test
	public void conditionalCodeInALoopTakesEffectOnlyOnItsOutcome() throws Exception {
		String out = program("Conditional");
		assertTrue(out, out.contains(" for BC-Sequence: 45 to 92 in main:Conditional"));
		assertTrue(out, out.contains("\n" + Programs.jvm("Conditional")));
	}

	@Test
	public void aLoopTheCgraCannotRunStaysInTheTokenMachine() {
		Shell.start();
		// With sum.cfg the CGRA lacks an instruction type the loop needs. No SFU is built, and the
		// output must be unchanged.
		String out = Shell.run("config config examples/sum.cfg", "config set SYNTHESIS true", "io deactivate", "io activate appio simio", "run");
		assertTrue(out, out.contains("Unable to synthesize loop 34-52: CGRA does not support instruction type"));
		assertFalse(out, out.contains("build SFU"));
		assertTrue(out, out.contains("\n" + SUM));
	}

	@Test
	public void theFumanBreakpointStopsAfterTheSynthesis() {
		Core c = Shell.start();
		Shell.run("config config examples/sum-synth.cfg", "break fuman activate", "io deactivate", "io activate appio");
		// The first run stops right after synthesis with no output. The second resumes and prints
		// everything.
		assertEquals("", Shell.run("run"));
		assertEquals(1, c.fuman().getSynthUnits().size());
		assertEquals(SUM, Shell.run("run"));
	}

	@Test
	public void synthlogWritesTheCodeTheDataGraphAndTheSchedule() {
		// The files are deleted first, so the length check proves this run wrote them. log/ is
		// relative to the working directory.
		for (String f : new String[] {"code", "dgraph.dot", "schedule.mp"})
			new File("log/Sum-main-34-52-" + f).delete();
		sum("", "config set SYNTHLOG true");
		for (String f : new String[] {"code", "dgraph.dot", "schedule.mp"})
			assertTrue(f, new File("log/Sum-main-34-52-" + f).length() > 0);
	}
}
