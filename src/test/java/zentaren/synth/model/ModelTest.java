/*
 * Checks the synthesis model on hand-made bytecode. code and bytes build the instruction list and
 * the raw bytes that LoopGraph and DataGraph read, with branch offsets taken from the bytes. The
 * tests check how loops nest and which loop holds an address. They check the data-flow edges of a
 * small counting loop, the controller branch that guards its body, and the error for a branch
 * leaving the loop elsewhere. calc wraps inputs in ConstPort so each operation's calculate can be
 * checked on its own.
 */
package zentaren.synth.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import zentaren.synth.DEdge;
import zentaren.synth.SequenceNotSynthesizeableException;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.ConstPort;
import zentaren.synth.hw.OMemPort;
import zentaren.synth.model.LoopGraph.Loop;
import zentaren.synth.model.datum.ConstDatum;
import zentaren.synth.model.datum.Datum;
import zentaren.synth.model.datum.LReadDatum;
import zentaren.synth.model.datum.LWriteDatum;
import zentaren.synth.model.instruction.Instruction;

/**
 * The loops, the data-flow graph and the operations of a synthesized bytecode window.
 */
public class ModelTest {
	/** the instructions of code, i at address addr for each pair (i, addr) */
	private static List<Instruction> code(Object... ia) {
		List<Instruction> r = new ArrayList<Instruction>();
		// The arguments come in pairs of an operation and its bytecode address, so an odd count
		// fails on the missing address.
		for (int k = 0; k < ia.length; k += 2)
			r.add(new Instruction((I) ia[k], (Integer) ia[k + 1]));
		return r;
	}

	private static byte[] bytes(int... b) {
		// Values above 127, such as 0xa2, wrap to negative bytes, as in a class file.
		byte[] r = new byte[b.length];
		for (int k = 0; k < b.length; k++)
			r[k] = (byte) b[k];
		return r;
	}

	@Test
	public void loopsNestByTheirBackwardBranches() {
		byte[] b = new byte[24];
		// The two offset bytes -1 and -5 (0xff 0xfb) form the signed 16-bit offset -5, so the goto
		// at 10 jumps to 5; likewise -20 takes 20 to 0.
		b[11] = -1; b[12] = -5; // 10: goto 5
		b[21] = -1; b[22] = -20; // 20: goto 0
		LoopGraph lg = new LoopGraph(code(I.NOP, 0, I.GOTO, 10, I.GOTO, 20), b);
		// The test expects the inner loop first in the list.
		Loop inner = lg.loops().get(0), outer = lg.loops().get(1);
		assertEquals("5-10 0-20", inner + " " + outer);
		assertSame(outer, lg.outer(inner));
		assertNull(lg.outer(outer));
		// Address 7 lies in both loops and must map to the inner one; 15 lies only in the outer
		// one.
		assertSame(inner, lg.loop(7));
		assertSame(outer, lg.loop(15));
	}

	/** x += i; i++ while i < n: iload_1, iload_2, if_icmpge 15, iload_3, iload_1, iadd, istore_3, iinc 1 1, goto 0 */
	private static final byte[] BODY = bytes(0x1b, 0x1c, 0xa2, 0, 13, 0x1d, 0x1b, 0x60, 0x3e, 0x84, 1, 1, 0xa7, 0xff, 0xf4);

	private static List<Instruction> body() {
		return code(I.ILOAD_1, 0, I.ILOAD_2, 1, I.IF_ICMPGE, 2, I.ILOAD_3, 5, I.ILOAD_1, 6, I.IADD, 7, I.ISTORE_3, 8,
				I.IINC, 9, I.GOTO, 12);
	}

	/** the data d reads, by operand position */
	private static List<Datum> preds(DataGraph dg, Datum d) {
		Datum[] r = new Datum[dg.preds(d).size()];
		for (DEdge e : dg.preds(d))
			r[e.attr - 1] = e.sink;
		return Arrays.asList(r);
	}

	private static Datum created(DataGraph dg, I i, Class<?> kind) {
		// The first datum created by instruction i that is also of the given class is returned.
		for (Datum d : dg.nodes())
			if (d.creator().i() == i && kind.isInstance(d)) return d;
		throw new AssertionError("no " + kind.getSimpleName() + " of " + i);
	}

	@Test
	public void theDataGraphFollowsTheOperandStackAndTheLoopBranchGuardsTheBody() {
		List<Instruction> code = body();
		LoopGraph lg = new LoopGraph(code, BODY);
		DataGraph dg = new DataGraph(code, BODY, null, lg, 1, 1000, false, null);

		Datum sum = created(dg, I.IADD, Datum.class), store = created(dg, I.ISTORE_3, LWriteDatum.class);
		List<Datum> ops = preds(dg, sum);
		assertEquals(I.ILOAD_3, ops.get(0).creator().i());
		assertEquals(I.ILOAD_1, ops.get(1).creator().i());
		assertEquals(Arrays.asList(sum), preds(dg, store));

		Datum inc = created(dg, I.IINC, LWriteDatum.class);
		assertTrue(preds(dg, inc).get(0) instanceof LReadDatum && preds(dg, inc).get(1) instanceof ConstDatum);
		assertEquals(1, preds(dg, inc).get(1).value());

		Instruction ctrl = dg.controller(lg.loops().get(0));
		// The exit branch IF_ICMPGE becomes its negation IF_ICMPLT, the condition under which the
		// loop goes on.
		assertEquals(I.IF_ICMPLT, ctrl.i());
		assertTrue(ctrl.loopcontroller());
		assertEquals(2, dg.preds(ctrl.ifdatum()).size());
		assertSame(ctrl, store.creator().branchpoint());
		// The store inside the body is guarded by the controller, while ILOAD_2 at address 1,
		// before the branch, has no branch point.
		assertNull(code.get(1).branchpoint());
	}

	@Test
	public void aBranchOutOfTheLoopElsewhereIsNotSynthesizeable() {
		byte[] b = BODY.clone();
		// Offset 18 takes the branch at 2 to 20, past the loop's end at 15, which must be
		// rejected.
		b[4] = 18; // if_icmpge 20
		List<Instruction> code = body();
		try {
			new DataGraph(code, b, null, new LoopGraph(code, b), 1, 1000, false, null);
			fail();
		} catch (SequenceNotSynthesizeableException e) {
			assertEquals("Unable to synthesize the branch at 2 to 20: only the branch that ends a loop and conditional code that does not branch"
					+ " are synthesizeable", e.getMessage());
		}
	}

	private static Number calc(I i, Number... in) {
		CPort[] ports = new CPort[in.length];
		for (int k = 0; k < in.length; k++)
			ports[k] = new ConstPort(in[k]);
		CPort out = new CPort();
		// The result is read back from the output port's buffer.
		i.calculate(ports, out);
		return out.outbuf();
	}

	@Test
	public void eachOperationComputesItsBytecode() {
		assertEquals(7, calc(I.IADD, 3, 4));
		assertEquals(6, calc(I.IINC, 5, 1));
		assertEquals(-8L, calc(I.LSHL, -1L, 3));
		// Float and double operands and results travel as their raw bit patterns in int or long.
		assertEquals(Float.floatToRawIntBits(7.5f), calc(I.FMUL, Float.floatToRawIntBits(2.5f), Float.floatToRawIntBits(3f)));
		assertEquals(Double.doubleToRawLongBits(0.5), calc(I.DDIV, Double.doubleToRawLongBits(1), Double.doubleToRawLongBits(2)));
		assertEquals(-3L, calc(I.I2L, -3));
		assertEquals(-2, calc(I.D2I, Double.doubleToRawLongBits(-2.7)));
		assertEquals(-1, calc(I.LCMP, 1L, 2L));
		// FCMPG gives 1 when either operand is NaN.
		assertEquals(1, calc(I.FCMPG, Float.floatToRawIntBits(Float.NaN), 0));
		assertEquals(1, calc(I.IF_ICMPLT, 1, 2));
		// A branch yields 1 when taken and 0 otherwise; IFNE on 0 is not taken.
		assertEquals(0, calc(I.IFNE, 0));
		assertEquals(9L, calc(I.LSTORE, 9L));
		assertEquals(I.IF_ICMPGE, I.IF_ICMPLT.negated());
		assertEquals(I.IFEQ, I.IFNE.negated());

		Number[] access = new Number[3];
		OMemPort heap = new OMemPort(null, false) {
			public void set(Integer ref, Integer index, Number value) {
				access[0] = ref; access[1] = index; access[2] = value;
			}
		};
		// The ports give array reference, index and value in that order, and the overridden set
		// records them as passed.
		I.IASTORE.calculate(new CPort[] {new ConstPort(100), new ConstPort(2), new ConstPort(42)}, heap);
		assertEquals("[100, 2, 42]", Arrays.toString(access));
	}
}
