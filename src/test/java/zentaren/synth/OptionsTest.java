/*
 * Checks the synthesis settings through the shell by running example programs and comparing their
 * output with a plain JVM run. operations reads the operation count of the first synthesized unit
 * from the synthtime line, so a test can compare unit sizes under different settings. Each test
 * first checks that the result is still correct and then compares the counts or the log lines.
 */
package zentaren.synth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import zentaren.application.Programs;

/**
 * The synthesis settings UNROLL, MAX_UNROLL_LENGTH, INLINE, CSE and the CGRA intrinsics, through the shell.
 */
public class OptionsTest {
	/** the operations of the unit synthesized, from synthtime */
	private static int operations(String out) {
		// Only the unit numbered 0 is read; a missing line fails the test.
		Matcher m = Pattern.compile("synthtime: 0 :: \\S+ \\((\\d+) instructions\\)").matcher(out);
		assertTrue(out, m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	public void unrollingCopiesTheBodyUpToTheLongestBody() {
		String once = SynthTest.sum("synthtime"), twice = SynthTest.sum("synthtime", "config set UNROLL 2"),
				four = SynthTest.sum("synthtime", "config set UNROLL 4");
		assertTrue(four, four.contains("\n" + SynthTest.SUM) && twice.contains("\n" + SynthTest.SUM));
		// With UNROLL 2 the unit must have exactly twice as many operations as without unrolling,
		// and with UNROLL 4 four times as many.
		assertEquals(2 * operations(once), operations(twice));
		assertEquals(4 * operations(once), operations(four));
		String shorter = SynthTest.sum("synthtime", "config set UNROLL 4", "config set MAX_UNROLL_LENGTH 20");
		assertTrue(shorter, shorter.contains("\n" + SynthTest.SUM));
		// With MAX_UNROLL_LENGTH 20, UNROLL 4 must give the same count as no unrolling, while the
		// result is still right.
		assertEquals(operations(once), operations(shorter));
	}

	@Test
	public void inliningSynthesizesALoopWithCalls() throws Exception {
		String jvm = Programs.jvm("Inline");
		String out = SynthTest.program("Inline", "config set INLINE false");
		// Without inlining, the log must show the quick virtual call bytecode and no unit may be
		// built, while the program's output is still that of the JVM.
		assertTrue(out, out.contains("Found ByteCode: 0xd6 = INVOKEVIRTUAL_QUICK") && !out.contains("build SFU"));
		assertTrue(out, out.contains("\n" + jvm));
		out = SynthTest.program("Inline");
		assertTrue(out, out.contains("build SFU") && out.contains("\n" + jvm));
	}

	@Test
	public void commonSubexpressionsAreComputedOnce() throws Exception {
		String jvm = Programs.jvm("Cse");
		String with = SynthTest.program("Cse"), without = SynthTest.program("Cse", "config set CSE false");
		assertTrue(with, with.contains("\n" + jvm) && without.contains("\n" + jvm));
		// Both runs must print the JVM's output, and CSE must give the smaller unit.
		assertTrue(with + without, operations(with) < operations(without));
	}

	@Test
	public void aCallOfAnIntrinsicRunsOnItsProcessingElement() throws Exception {
		// without inlining, only an intrinsic call is synthesizeable
		String out = SynthTest.program("Intrinsic", "config set INLINE false");
		assertTrue(out, out.contains("build SFU") && out.contains("\n" + Programs.jvm("Intrinsic")));
	}
}
