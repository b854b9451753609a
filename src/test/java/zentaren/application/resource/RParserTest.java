/*
 * Reads resource files that describe a CGRA with RParser: the bundled simple.cgra, through
 * ParserTest and directly, and small temporary files that hit the parser's error paths. Files for
 * failing cases are built on HEAD, which defines one implementation and one operator. error
 * returns the message of the IllegalArgumentException the constructor throws and fails the test
 * when none comes.
 */
package zentaren.application.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import zentaren.application.Shell;
import zentaren.synth.res.CGRA;

/**
 * The resource file parser: simple.cgra as ParserTest reads it, and the parser's error paths.
 */
public class RParserTest {
	/**
	 * A valid start: the nop implementation and operator nop1 with 32-bit ports op and result;
	 * tests append forms that use it or break it.
	 */
	private static final String HEAD = "(defimpl nop zentaren.synth.hw.Nop32)\n(defop nop1 nop ((port op in 32) (port result out 32)))\n";

	@Test
	public void parserTestReadsSimpleCgra() {
		Shell.start();
		// Shell.run with no commands only clears the captured output; whatever ParserTest prints
		// is dropped again by the next run's reset.
		assertEquals("", Shell.run());
		ParserTest.main(new String[0]);
		assertEquals("", Shell.run("io deactivate dbgio"));
		CGRA cgra = new CGRA("one");
		// The constructor parses straight into the CGRA it is given; no other result is kept.
		new RParser("simple.cgra", cgra);
		assertEquals(2, cgra.get_pes().size());
		assertEquals("2", cgra.get_var("mem-read-ports"));
	}

	private static String file(String text) throws Exception {
		File f = File.createTempFile("res", ".cgra");
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	private static String error(String text) throws Exception {
		try {
			new RParser(file(text), new CGRA("x"));
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
		// fail throws, so the return after it only satisfies the compiler.
		fail("no error for " + text);
		return null;
	}

	@Test
	public void sharedSubgroupsAndAClosingCommentAreRead() throws Exception {
		CGRA cgra = new CGRA("x");
		// d is reached through both b and c, so a shared subgroup must not count as a cycle; a
		// comment form may close the file.
		new RParser(file(HEAD + "(defgrp d (nop1))\n(defgrp b (d))\n(defgrp c (d))\n(defgrp a (b c))\n(defpe pe1 (a))\n(comment end)\n"), cgra);
		assertEquals(1, cgra.get_pes().size());
	}

	@Test
	public void undefinedNamesAreReported() throws Exception {
		assertEquals("Parser error: Undefined group or operator: cmp1", error(HEAD + "(defpe pe1 (cmp1))\n"));
		assertEquals("Parser error: Undefined operator type: cmp1",
				error(HEAD + "(defop cmp1 cmp ((port op1 in 32)))\n(defpe pe1 (cmp1))\n"));
		// a and b name each other, which is reported as a cycle rather than as an undefined name.
		assertEquals("Parser error: Group definitions form a cycle", error(HEAD + "(defgrp a (b))\n(defgrp b (a))\n(defpe pe1 (a))\n"));
	}

	@Test
	public void malformedFormsAreReported() throws Exception {
		assertEquals("Parser error: LINE 3: Duplicate operator definition", error(HEAD + "(defop nop1 nop ())\n"));
		assertEquals("Parser error: LINE 3: Port direction expected", error(HEAD + "(defop x nop ((port op up 32)))\n"));
		// An unclosed string runs into the end of the file; this message has no Parser error
		// prefix.
		assertEquals("Premature end of file. Ended parsing string value", error("(defimpl nop \"doc\n"));
		assertEquals("Parser error: Could not load hardware instruction: no.Such", error("(defimpl nop no.Such)\n"));
	}
}
