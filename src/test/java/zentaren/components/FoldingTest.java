/*
 * The first half runs the Sum example and the test programs on the pattern folding token machines
 * with each pattern detector, and checks that the program's output is unchanged and that folding
 * statistics report folded sequences. The second half builds a StackFoldingTokenSet by hand: each
 * helper appends the tokens of one bytecode as JavaTokenMachine buffers them, numbering tags from
 * base, and fold applies the folding for the stack unit and renders the remaining tokens as text.
 * Each test gets a new set and base, while the units are made once for the class.
 */
package zentaren.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import zentaren.application.Programs;
import zentaren.application.Shell;
import zentaren.communication.Core;
import zentaren.communication.StackFoldingTokenSet;
import zentaren.communication.Token;
import zentaren.communication.TokenSet;

/**
 * The folding token machines with each detector, through the shell as Main joins it, and the
 * rules of StackFoldingTokenSet.applyFolding on token sets as the decoder records them.
 */
public class FoldingTest {
	/**
	 * Sum's output, which each run of the example must begin with or contain.
	 */
	private static final String SUM = "55\n42\n8\n5.5\n1.5\n81\n";

	/** the README example on the token machine, with the detector if not null */
	private static String runExample(String tokenMachine, String detector) {
		Shell.start();
		List<String> cmds = new ArrayList<String>(Arrays.asList("config config examples/sum.cfg", "io deactivate",
				"io activate appio foldingstats", "config set TOKEN_MACHINE zentaren.components." + tokenMachine));
		// Without a detector setting the machine uses its default.
		if (detector != null)
			cmds.add("config set PATTERN_DETECTOR zentaren.components." + detector);
		cmds.add("run");
		return Shell.run(cmds.toArray(new String[0]));
	}

	private static void assertFolded(String out) {
		// The statistics report how many sequences were folded; the count must be above zero.
		Matcher m = Pattern.compile("--- (\\d+) individual sequences omitting single bytecodes").matcher(out);
		assertTrue(out, m.find() && Integer.parseInt(m.group(1)) > 0);
	}

	@Test
	public void patternFoldingMachineWithTheDefaultPOCDetector() {
		String out = runExample("PatternFoldingJavaTokenMachine", null);
		assertTrue(out, out.startsWith(SUM));
		assertFolded(out);
	}

	@Test
	public void cachedPatternFoldingMachine() {
		// Arguments after the class name go in the same config value.
		String out = runExample("CachedPatternFoldingJavaTokenMachine 4 2", null);
		assertTrue(out, out.startsWith(SUM));
		assertFolded(out);
	}

	@Test
	public void balanceDetector() {
		String out = runExample("PatternFoldingJavaTokenMachine", "BalanceDetector 4 1");
		assertTrue(out, out.startsWith(SUM));
		assertFolded(out);
	}

	@Test
	public void whitelistDetector() {
		String out = runExample("PatternFoldingJavaTokenMachine", "WhitelistDetector examples/whitelist.txt");
		// Checked with contains, because with this detector text is printed before the program's
		// output.
		assertTrue(out, out.contains("\n" + SUM));
		assertTrue(out, out.contains(":: ILOAD_2; ILOAD_2 ::"));
	}

	@Test
	public void genericWhitelistDetector() {
		String out = runExample("PatternFoldingJavaTokenMachine", "GenericWhitelistDetector examples/generic-whitelist.txt");
		assertTrue(out, out.contains("\n" + SUM));
		assertTrue(out, out.contains(":: [3, 3] :: <[gen]>"));
		assertFolded(out);
	}

	@Test
	public void emptyLinesOfAGenericWhitelistAreSkipped() throws Exception {
		File file = File.createTempFile("generic-whitelist", ".txt");
		// Blank and space-only lines between entries must not become patterns; each other line
		// becomes the list of its numbers.
		Files.write(file.toPath(), "3 3\n\n  \n1 4\n".getBytes());
		assertEquals(new HashSet<List<Integer>>(Arrays.asList(Arrays.asList(3, 3), Arrays.asList(1, 4))),
				GenericWhitelistDetector.makeWhitelist(file.getPath()));
	}

	/** the test program on the folding token machine with the settings */
	private static String runFolding(String program, String... settings) throws Exception {
		String[] cmds = Programs.commands(program, "JavaSimulatorCircuit", "foldingstats");
		// Drops the last prepared command and ends with its own run, so the token machine and
		// settings are in place before the program starts.
		List<String> lines = new ArrayList<String>(Arrays.asList(cmds).subList(0, cmds.length - 1));
		lines.add("config set TOKEN_MACHINE zentaren.components.PatternFoldingJavaTokenMachine");
		lines.addAll(Arrays.asList(settings));
		lines.add("run");
		Shell.start();
		return Shell.run(lines.toArray(new String[0]));
	}

	@Test
	public void aProgramKeepsItsOutput() throws Exception {
		String out = runFolding("Features", "config set PATTERN_DETECTOR zentaren.components.BalanceDetector 4 2");
		// The folded run must print exactly the JVM's output, with the statistics starting on the
		// next line.
		assertTrue(out, out.startsWith(Programs.jvm("Features") + "\nfoldstats: "));
		assertFolded(out);
	}

	@Test
	public void sequencesEndingInABranchOrGotoKeepTheOutput() throws Exception {
		String out = runFolding("Natives", "config set PATTERN_DETECTOR zentaren.components.BalanceDetector 4 2",
				"config set INSTREG_SIZE 11");
		// Compared with the unfolded simulation, and the statistics must show folded sequences
		// ending in IF_ACMPEQ and in GOTO.
		assertTrue(out, out.startsWith(Programs.simulate("Natives") + "\nfoldstats: "));
		assertTrue(out, out.contains("; IF_ACMPEQ "));
		assertTrue(out, out.contains("; GOTO "));
	}

	// ****************************************************************************
	// applyFolding
	// ****************************************************************************

	private static StackMemory stack;
	/**
	 * Real units, so the set can key tokens by unit and fold can print their names; they are only
	 * referred to, never run.
	 */
	private static LocalVarMemory locals;
	private static IALU alu;
	private static ObjectHeap heap;

	@BeforeClass
	public static void units() {
		Core c = Shell.start();
		stack = new StackMemory(c, 100, 10, "stack");
		locals = new LocalVarMemory(c, 100, 10, "locals");
		alu = new IALU(c, 100, 10, "alu");
		heap = new ObjectHeap(c, 100, 10, "heap");
	}

	/**
	 * JUnit makes a new instance for each test, so every test starts with an empty set and base at
	 * 0.
	 */
	private StackFoldingTokenSet set = new StackFoldingTokenSet();
	private int base; // the first tag of the next bytecode

	// tokens and bytecodes as JavaTokenMachine buffers them
	private void token(FunctionalUnit fu, int op, int tag, FunctionalUnit target, int port, int to) {
		// Both tags count from base; the target's tag is stored as a distance, to - tag, from the
		// token's own tag.
		set.add(fu, new Token(base + tag, op, to - tag, target, port));
	}

	private void token(FunctionalUnit fu, int op, int tag) {
		set.add(fu, new Token(base + tag, op));
	}

	private void iload(int read) {
		// The read sends its word to the stack's port 1 one tag later, where PUSH stores it; the
		// bytecode spans two tags.
		token(locals, read, 0, stack, 1, 1);
		token(stack, StackMemory.PUSH, 1);
		base += 2;
	}

	private void bipush(int value) {
		// The value is recorded as a constant for the stack's port 1 at tag base, then pushed at
		// that tag.
		set.add(stack, value, 1, base);
		token(stack, StackMemory.PUSH, 0);
		base += 1;
	}

	private void iadd() {
		// Both POPs are at the first tag, feeding the ALU's ports 1 and 0; ADD runs one tag later
		// and its result reaches the PUSH two tags after the pops.
		token(stack, StackMemory.POP, 0, alu, 1, 1);
		token(stack, StackMemory.POP, 0, alu, 0, 1);
		token(alu, IALU.ADD_32BIT, 1, stack, 1, 2);
		token(stack, StackMemory.PUSH, 2);
		base += 3;
	}

	private void istore(int fastwrite) {
		token(stack, StackMemory.POP, 0, locals, 1, 1);
		token(locals, fastwrite, 1);
		base += 2;
	}

	/** the tokens after folding: unit op@tag, and >receiver#port@tag */
	private List<String> fold() {
		// Folds against the stack unit, then prints each token as unit op@tag plus, when it sends
		// a result, >receiver#port@tag with the tag the receiver takes it at.
		set.applyFolding(stack);
		List<String> tokens = new ArrayList<String>();
		for (TokenSet.Token t : set.getTokens()) {
			Token k = t.getTokenWithTag(0);
			tokens.add(((SimpleFU) t.getFunctionalUnit()).getName() + " " + k.getOperation() + "@" + k.getTag()
					+ (k.getTargetFunctionalUnit() == null ? "" : ">" + ((SimpleFU) k.getTargetFunctionalUnit()).getName()
							+ "#" + k.getPort() + "@" + k.incTag()));
		}
		return tokens;
	}

	@Test
	public void roundTripsGoStraightFromProducerToConsumer() {
		// Tags: iloads at 0–1 and 2–3, iadd at 4–6, istore at 7–8. After folding, READ_1 and
		// READ_2 go straight to ALU ports 0 and 1 for the ADD at 5, and the ADD sends to locals
		// port 1 for FASTWRITE_3 at 8.
		iload(LocalVarMemory.READ_1);
		iload(LocalVarMemory.READ_2);
		iadd();
		istore(LocalVarMemory.FASTWRITE_3);
		assertEquals(Arrays.asList("locals " + LocalVarMemory.READ_1 + "@0>alu#0@5", "locals " + LocalVarMemory.READ_2 + "@2>alu#1@5",
				"alu " + IALU.ADD_32BIT + "@5>locals#1@8", "locals " + LocalVarMemory.FASTWRITE_3 + "@8"), fold());
		// No push, pop or other stack token is left.
		assertEquals(0, set.countStackOperations());
	}

	@Test
	public void aConstantGoesStraightToItsConsumer() {
		// bipush is at tag 0 with its istore at 1–2, iconst_2 at 3 with its istore at 4–5; both
		// values become constants for locals port 1 at the write tags 2 and 5.
		bipush(7);
		istore(LocalVarMemory.FASTWRITE_1);
		token(stack, StackMemory.IPUSH_2, 0); // iconst_2
		base++;
		istore(LocalVarMemory.FASTWRITE_2);
		assertEquals(Arrays.asList("locals " + LocalVarMemory.FASTWRITE_1 + "@2", "locals " + LocalVarMemory.FASTWRITE_2 + "@5"), fold());
		List<Object> constants = new ArrayList<Object>();
		for (TokenSet.Constant c : set.getConstants())
			constants.addAll(Arrays.asList(c.getFunctionalUnit(), c.getValue(), c.getPort(), c.getTag()));
		// Tags of constants are compared as long values.
		assertEquals(Arrays.asList(locals, 7, 1, 2L, locals, 2, 1, 5L), constants);
	}

	@Test
	public void wordsOfOtherStackOperationsAndOfTheStackBeforeStay() {
		iload(LocalVarMemory.READ_1);
		token(stack, StackMemory.DUP, 0);
		base++;
		iadd(); // both words come from the DUP
		iadd(); // with the sum, and a word from before the set
		bipush(3); // left on the stack
		List<String> folded = fold();
		// READ_1 still goes to the stack at tag 1, because the DUP at tag 2 reads the word there.
		assertTrue(folded.toString(), folded.contains("locals " + LocalVarMemory.READ_1 + "@0>stack#1@1"));
		// The first sum, made at tag 4, goes straight to the second ADD at tag 7 on port 1; port
		// 0's word is older than the set and stays a pop.
		assertTrue(folded.toString(), folded.contains("alu " + IALU.ADD_32BIT + "@4>alu#1@7"));
		assertEquals(folded.toString(), 7, set.countStackOperations());
	}

	@Test
	public void wordsOnTheStackWhileThePointerIsUsedStay() {
		iload(LocalVarMemory.READ_1);
		// READADDRESS at tag 2 uses the stack pointer while the loaded word is on the stack, so
		// that push, the READADDRESS and the istore's pop are the three stack tokens left.
		token(stack, StackMemory.READADDRESS, 0, locals, 1, 1);
		base += 2;
		istore(LocalVarMemory.FASTWRITE_2);
		fold();
		assertEquals(3, set.countStackOperations());
	}

	@Test
	public void twoWordValuesStay() {
		// Two reads push a two-word value and two pops store it; none of the four stack tokens is
		// folded.
		token(locals, LocalVarMemory.READ_1, 0, stack, 1, 1); // lload_1
		token(locals, LocalVarMemory.READ_2, 0, stack, 1, 1);
		token(stack, StackMemory.PUSH, 1);
		token(stack, StackMemory.PUSH, 1);
		base += 2;
		token(stack, StackMemory.POP, 0, locals, 1, 1); // lstore_1
		token(stack, StackMemory.POP, 0, locals, 1, 2);
		token(locals, LocalVarMemory.FASTWRITE_2, 1);
		token(locals, LocalVarMemory.FASTWRITE_1, 2);
		fold();
		assertEquals(4, set.countStackOperations());
	}

	@Test
	public void aReadBelowRemovedWordsReadsLessDeep() {
		iload(LocalVarMemory.READ_2); // iaload with the array from before the set
		token(stack, StackMemory.READSTOS, 0, heap, 0, 1);
		token(stack, StackMemory.POP, 0, heap, 0, 2);
		token(heap, ObjectHeap.WRITEBASE, 1);
		token(heap, ObjectHeap.ARRAYLOAD, 2, stack, 1, 3);
		token(stack, StackMemory.PUSH, 3);
		List<String> folded = fold();
		// The index from READ_2 now goes straight to the heap at tag 4, and the array reference
		// below it is taken by a POP at tag 2 arriving at tag 3; that POP and the final PUSH are
		// the two stack tokens left.
		assertTrue(folded.toString(), folded.contains("stack " + StackMemory.POP + "@2>heap#0@3"));
		assertTrue(folded.toString(), folded.contains("locals " + LocalVarMemory.READ_2 + "@0>heap#0@4"));
		assertEquals(2, set.countStackOperations());
	}

	@Test
	public void aProducerKeepsItsResultsInTheOrderOfTheirTags() {
		iload(LocalVarMemory.READ_1); // a + (b + c)
		iload(LocalVarMemory.READ_2);
		iload(LocalVarMemory.READ_3);
		iadd();
		iadd();
		List<String> folded = fold();
		// Tags: iloads at 0–1, 2–3 and 4–5, ADDs at 7 and 10. Sending READ_1's word to the ADD at
		// 10 would deliver it after the later reads' words, so it stays on the stack while READ_2
		// and READ_3 feed the ADD at 7.
		assertTrue(folded.toString(), folded.contains("locals " + LocalVarMemory.READ_1 + "@0>stack#1@1"));
		assertTrue(folded.toString(), folded.contains("locals " + LocalVarMemory.READ_2 + "@2>alu#0@7"));
		assertTrue(folded.toString(), folded.contains("locals " + LocalVarMemory.READ_3 + "@4>alu#1@7"));
	}
}
