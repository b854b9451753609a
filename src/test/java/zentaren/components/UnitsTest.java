package zentaren.components;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import zentaren.application.Shell;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;

/**
 * Functional units on their own: each gets its operations and operands as from the token machine,
 * and sends its results on its first outport.
 */
public class UnitsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a new core.
	 */
	private final Core c = Shell.start();

	/** an operation of a unit, or of the last pipeline stage of a pipelined unit; returns what it sent */
	private interface Op {
		List<Integer> run(int op, int p0, int p1);
	}

	/** what the unit sent, taken from its outport */
	private static List<Integer> sent(SimpleFU u) {
		List<Integer> data = new ArrayList<Integer>();
		// Drains the outport, so later calls see only what they sent.
		for (Port out = u.getOutPort(0); out.bufferEntries() > 0; out.deleteDataPacket())
			data.add(out.getBufferEntry(0).getData());
		return data;
	}

	/** runs the operation on the unit, a burst until it ends (at most 10 ticks) */
	private static List<Integer> run(SimpleFU u, int op, int p0, int p1) {
		// The token at tag 1 is the unit's only one; it is removed afterwards so the next call
		// starts with an empty list.
		u.tokenList.add(new Token(1, op));
		u.operands[0] = p0;
		u.operands[1] = p1;
		u.determineFinishTime();
		// The first tick always runs. Further ticks run only while the unit is in BURST, and never
		// more than 10.
		for (int tick = 0; tick < 10 && (tick == 0 || u.getState() == SimpleFU.State.BURST); tick++)
			u.determineResult(u.getOutPort(0));
		u.tokenList.removeFirst();
		return sent(u);
	}

	private static List<Integer> pipe(ObjectHeap_pipe u, int op, int p0, int p1) {
		// The operation goes straight to stage 2, the last one, which sends the result.
		u.pipeline_token[2] = new Token(1, op);
		u.pipeline_operands[2] = new int[] {p0, p1};
		u.determineResult(u.getOutPort(0));
		return sent(u);
	}

	@Test
	public void pipelinedFaluNegatesADouble() {
		FALU_pipe u = new FALU_pipe(c, 110, 10, "pipelined falu");
		long bits = Double.doubleToLongBits(2.5);
		u.tokenList.add(new Token(1, FALU.NEG_64BIT));
		// The double's high word goes in operand 0 and its low word in operand 1.
		u.operands[0] = (int) (bits >> 32);
		u.operands[1] = (int) bits;
		u.determineResult();
		// The low word is masked so its sign does not spread into the high word.
		assertEquals(-2.5, Double.longBitsToDouble((long) u.outputData[0].getData() << 32 | u.outputData[1].getData() & 0xffffffffL), 0);
	}

	/** creates an array [2][3] of the class, fills it by the operation with blocks of 2 words headed by value; returns its reference */
	private static int multiArray(Op heap, int classIndex, int fill, int value) {
		// Two dimensions, given as 3 and then 2, build the array [2][3].
		heap.run(ObjectHeap.MULTIARRAY_INIT, classIndex, 2);
		heap.run(ObjectHeap.SETDIM, 0, 3);
		heap.run(ObjectHeap.SETDIM, 0, 2);
		int ref = heap.run(ObjectHeap.MULTIARRAY, 0, 0).get(0);
		// A fill sends nothing.
		assertEquals(Collections.emptyList(), heap.run(fill, value, 2));
		return ref;
	}

	@Test
	public void filledMultiArraysKeepTheLengthsOfTheirSubArrays() {
		ObjectHeap h = new ObjectHeap(c, 200, 15, "objectheap");
		Op heap = (op, p0, p1) -> run(h, op, p0, p1);
		int ref = multiArray(heap, -10, ObjectHeap.MULTIARRAY_FILL, 9);
		// After the fill, the sub-array reached through the word after the reference still has
		// length 3.
		assertEquals(Arrays.asList(3), heap.run(ObjectHeap.ARRAYLENGTH, 0, h.memory[ref + 1]));

		ObjectHeap_pipe p = new ObjectHeap_pipe(c, 250, 15, "pipelined objectheap");
		Op pipe = (op, p0, p1) -> pipe(p, op, p0, p1);
		ref = multiArray(pipe, -10, ObjectHeap.MULTIARRAY_FILL, 9);
		assertEquals(Arrays.asList(3), pipe.run(ObjectHeap.ARRAYLENGTH, 0, p.memory[ref + 1]));
		ref = multiArray(pipe, 4, ObjectHeap.MULTIARRAY_FILL_OBJECTS, 0);
		assertEquals(4, p.memory[p.memory[p.memory[ref + 1]]]); // the class of the object [1][0]
	}

	@Test
	public void burstOfAnEmptyFrameSendsItsLengthOnly() {
		ThreadContextMemory u = new ThreadContextMemory(c, 200, 15, "threadcontextmemory");
		run(u, ThreadContextMemory.INITWRITE, 0, 5);
		// The frame written has no words.
		run(u, ThreadContextMemory.BURSTWRITE, 0, 0);
		run(u, ThreadContextMemory.INITREAD, 0, 5);
		// A burst read of an empty frame sends only its length, 0, and leaves the unit BUSY rather
		// than in BURST.
		assertEquals(Arrays.asList(0), run(u, ThreadContextMemory.BURSTREAD, 0, 0));
		assertEquals(SimpleFU.State.BUSY, u.getState());
	}

	@Test
	public void addressUnitBuffersTheOperandOnItsInport() {
		AddressUnit u = new AddressUnit(c, 100, 5, "addressunit");
		u.tokenList.add(new Token(1, AddressUnit.BUFFER));
		u.getInPort(0).acceptInput(new DataPacket(1, 42, u, 0));
		// The packet reaches the unit's operands only when the inports are scanned, so this must
		// come before determineResult.
		u.scanInputPorts();
		u.determineResult(u.getOutPort(0));
		assertEquals(Arrays.asList(42), sent(u));
	}

	@Test
	public void aluHasThePortsItsSubclassAsksFor() {
		// The constructor arguments ask for 2 inports and 3 outports.
		ALU u = new ALU(c, 100, 10, "alu", 2, 3) {
			public int determineOperandNumber() { return 2; }
			public int determineFinishTime() { return 1; }
			public List<Field> getStates() { return null; }
		};
		assertEquals(2, u.getInPorts().length);
		assertEquals(3, u.getOutPorts().length);
	}
}
