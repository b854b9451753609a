/*
 * Stops a FarLongConstants run after one tick, points its token machine at that class's main, and
 * then feeds it single tokens through its fields and determineResult to check one backward jump
 * and one two-word constant load.
 */
package zentaren.components;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import zentaren.application.Programs;
import zentaren.application.Shell;
import zentaren.communication.Core;
import zentaren.communication.Port;
import zentaren.communication.Token;
import zentaren.java.ClassFile;
import zentaren.java.ConstantPoolEntry;
import zentaren.statistics.JumpStat;

/**
 * Tokens the token machine executes itself, in main of FarLongConstants after the first tick.
 */
public class TokenMachineTest {
	private static JavaTokenMachine machine() throws Exception {
		Core c = Shell.start();
		String[] cmds = Programs.commands("FarLongConstants", "JavaSimulatorCircuit");
		Shell.run(cmds[0], cmds[1], cmds[2], cmds[3], "break step activate", "run");
		JavaTokenMachine m = c.fuman().getTokenMachine();
		// Set by hand so getClassFile and getMethod resolve to main, whatever the machine was
		// executing after the first tick.
		m.currentClassIndex = m.getClassFileIndex("FarLongConstants");
		m.currentMethodIndex = m.getClassFile().getMethodIndex("main", "([Ljava/lang/String;)V");
		return m;
	}

	@Test
	public void aBackwardRelativeJumpIsRecordedFromItsTarget() throws Exception {
		JavaTokenMachine m = machine();
		// INCADDRESS from address 52 with operand -18 lands at 34; the jump is looked up by that
		// target and must span 34 to 52.
		m.address = 52;
		m.operands[1] = -18;
		m.tokenList.addFirst(new Token(0, TokenMachine.INCADDRESS));
		m.determineResult(null);
		JumpStat j = m.getMethod().matchAddress(34);
		assertEquals("34 to 52", j == null ? null : j.getStart() + " to " + j.getEnd());
	}

	@Test
	public void aTwoWordConstantPastIndex255IsReadFromItsEntry() throws Exception {
		JavaTokenMachine m = machine();
		ClassFile cf = m.getClassFile();
		// The search starts past 255, so the index needs more than one byte; it stops at the Long
		// entry whose second word is 140.
		int i = 256;
		while (cf.getCPEntry(i) == null || cf.getCPEntryType(i) != ConstantPoolEntry.CONSTANT_Long || cf.getCPEIntegerValue2(i) != 140)
			i++;
		m.operands[1] = i;
		m.tokenList.addFirst(new Token(0, TokenMachine.LDC2, 1, m, 1));
		// A port made here collects the two words LDC2 sends: 0 first, then 140.
		Port out = new Port(null, m, 2, 0);
		m.determineResult(out);
		assertEquals("0 140", out.getBufferEntry(0).getData() + " " + out.getBufferEntry(1).getData());
	}
}
