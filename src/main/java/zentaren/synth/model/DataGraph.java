package zentaren.synth.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import zentaren.application.DotSubGraph;
import zentaren.synth.DEdge;
import zentaren.java.ByteCode;
import zentaren.java.ClassFile;
import zentaren.java.Method;
import zentaren.synth.DataEdges;
import zentaren.synth.HardGen;
import zentaren.synth.SequenceNotSynthesizeableException;
import zentaren.synth.model.LoopGraph.Loop;
import zentaren.synth.model.datum.AAReadDatum;
import zentaren.synth.model.datum.AReadDatum;
import zentaren.synth.model.datum.AWriteDatum;
import zentaren.synth.model.datum.CheckerDatum;
import zentaren.synth.model.datum.ConstDatum;
import zentaren.synth.model.datum.Datum;
import zentaren.synth.model.datum.LRead64Datum;
import zentaren.synth.model.datum.LReadDatum;
import zentaren.synth.model.datum.LWrite64Datum;
import zentaren.synth.model.datum.LWriteDatum;
import zentaren.synth.model.datum.SWriteDatum;
import zentaren.synth.model.instruction.Instruction;

/**
 * Data-flow graph of a bytecode window: the values its instructions read and write, each edge leading from a value
 * to the value computed from it, with the operand position.
 */
public class DataGraph {

	private final DataEdges pred = new DataEdges(), succ = new DataEdges();

	private final Set<Datum> nodes = new LinkedHashSet<Datum>();

	/**
	 * loop -> the branch that decides whether it goes on (of its last copy, if it is unrolled)
	 */
	private final Map<Loop, Instruction> controllers = new HashMap<Loop, Instruction>();

	/**
	 * the operand stack while the graph is built, a value of two words standing twice
	 */
	private final List<Datum> words = new ArrayList<Datum>();

	/**
	 * the conditional code being built: the branch around it, the outcome of the branch it runs on, its end, and the
	 * depth of the operand stack at its start
	 */
	private Instruction cond;

	private boolean condDecision;

	private int condEnd, condDepth;

	private final LoopGraph lg;

	/**
	 * (class index, method index) -> the method, to inline calls; null to inline none
	 */
	private final BiFunction<Integer, Integer, Method> calls;

	/**
	 * with common subexpression elimination: the loads and operations by what they read
	 */
	private final Map<String, Datum> common;

	/**
	 * Builds the graph of code, the window of m with its code bytes, by following the operand stack through it:
	 * loads and constants become the values they read, the other instructions the values they compute or write.
	 * The loop branches of lg, and the branches around if and if-else code, decide whether the instructions after
	 * them take effect. Each innermost loop ending in a goto whose unroll copies of the body hold at most
	 * maxUnrollLength instructions runs them in one iteration. With cse, a load or operation that reads what an
	 * earlier one of its loop read is that one. With calls, the static and virtual calls are inlined, a virtual
	 * one guarded by the check that its receiver is of the class expected.
	 */
	public DataGraph(List<Instruction> code, byte[] bytes, Method m, LoopGraph lg, int unroll, int maxUnrollLength, boolean cse,
			BiFunction<Integer, Integer, Method> calls) {
		this.lg = lg;
		this.calls = calls;
		common = cse ? new HashMap<String, Datum>() : null;
		Map<Loop, Integer> copies = new HashMap<Loop, Integer>();
		for (int k = 0; k < code.size(); k++) {
			Instruction ins = code.get(k);
			Loop l = lg.loop(ins.addr());
			int copy = l == null ? 0 : copies.getOrDefault(l, 0);
			// On the closing goto of an innermost loop with copies left, decoding goes back to the
			// loop's first instruction instead of stepping the goto: unroll 3 decodes the body
			// three times, if e.g. 10 instructions * 3 stay within maxUnrollLength.
			if (ins.i() == I.GOTO && l != null && ins.addr() == l.stop_addr && copy + 1 < unroll && innermost(l)
					&& code.stream().filter(c -> l.contains(c.addr())).count() * unroll <= maxUnrollLength) {
				copies.put(l, copy + 1);
				while (code.get(k).addr() > l.start_addr) k--;
				k--;
				continue;
			}
			// Each later copy gets a new Instruction, so its data have a creator of their own.
			step(copy == 0 ? ins : new Instruction(ins.i(), ins.addr()), ins.addr(), m, bytes, null);
		}
	}

	private boolean innermost(Loop l) {
		for (Loop o : lg.loops()) {
			// l is innermost if no other loop starts inside it.
			if (o != l && l.contains(o.start_addr)) return false;
		}
		return true;
	}

	/**
	 * Adds the data of ins, whose operands are at at in bytes, the code of m; locals holds the values of the local
	 * variables of inlined code, null for the window's own code
	 */
	private void step(Instruction ins, int at, Method m, byte[] bytes, Datum[] locals) {
		int pc = ins.addr();
		I i = ins.i();
		String n = i.name();
		char t = n.charAt(0);
		// L and D values take two stack words; LDC and LCMP, which also start with L, set their
		// widths apart.
		boolean wide = t == 'L' || t == 'D';

		if (cond != null && pc >= condEnd) {
			// Both outcomes must leave the stack as deep as at the start of the conditional code,
			// else a value would depend on the branch.
			if (words.size() != condDepth) {
				throw new SequenceNotSynthesizeableException("Unable to synthesize the conditional code ending at " + pc
						+ ": it leaves a value on the operand stack");
			}
			cond = null;
		}
		Instruction bp = cond;
		// Without conditional code, the branch point is the controller of the innermost loop
		// around pc whose controller lies before pc.
		for (Loop l = lg.loop(pc); l != null && bp == null; l = lg.outer(l)) {
			Instruction c = controllers.get(l);
			if (c != null && c.addr() < pc) bp = c;
		}
		if (bp != null) ins.branchpoint(bp, bp == cond && condDecision);

		if (n.matches("[ILFDA]LOAD(_\\d)?")) {
			// ILOAD_2 takes 2 from its name; ILOAD takes the unsigned operand byte, 0..255.
			int index = n.length() > 5 ? n.charAt(6) - '0' : bytes[at + 1] & 0xFF;
			// Shared only within one loop and one type.
			String key = "load " + index + " " + lg.loop(pc) + " " + t;
			// Inlined code reads its parameters from locals; any other local gets a new read.
			Datum d = locals != null ? locals[index] : common != null ? common.get(key) : null;
			if (d == null) d = t == 'A' ? new AReadDatum(index, ins) : wide ? new LRead64Datum(index, ins) : new LReadDatum(index, ins);
			if (common != null && locals == null) common.put(key, d);
			push(d, wide);
		} else if (locals != null && (n.matches("[ILFDA]STORE(_\\d)?|IINC") || LoopGraph.branch(i))) {
			throw new SequenceNotSynthesizeableException("Unable to inline the method called at " + pc + ": it writes a local variable or branches");
		} else if (n.matches("[ILFDA]STORE(_\\d)?")) {
			int index = n.length() > 6 ? n.charAt(7) - '0' : bytes[at + 1] & 0xFF;
			Datum v = pop(wide);
			// Before the write, so no later load reuses a value read before it.
			forget(index);
			edge(v, t == 'A' ? new AWriteDatum(index, ins) : wide ? new LWrite64Datum(index, ins, v) : new LWriteDatum(index, ins, v), 1);
		} else if (n.matches("[ILFDABCS]A(LOAD|STORE)")) {
			// The stack holds ref, index and, for a store, the value on top, so the value comes
			// off first.
			Datum v = n.endsWith("STORE") ? pop(wide) : null;
			Datum index = pop(false), ref = pop(false);
			// The stack depth after the pops is the position of the result; L and D elements mark
			// the datum wide.
			AAReadDatum d = wide ? new AAReadDatum(ref, index, words.size(), ins) { { this.wide = true; } }
					: new AAReadDatum(ref, index, words.size(), ins);
			edge(ref, d, 1);
			edge(index, d, 2);
			if (v != null) edge(v, d, 3);
			else push(d, wide);
		} else if (i == I.IINC) {
			int index = bytes[at + 1] & 0xFF;
			Datum r = new LReadDatum(index, ins), w = new LWriteDatum(index, ins);
			forget(index);
			edge(r, w, 1);
			// The increment is a signed byte: 0xff adds -1.
			edge(new ConstDatum((int) bytes[at + 2], ins), w, 2);
		} else if (n.matches("ICONST_(M1|\\d)|ACONST_NULL")) {
			// The value is the distance of i from ICONST_0 in I, so ICONST_M1 to ICONST_5 must
			// stand in order there; ACONST_NULL is 0.
			push(new ConstDatum(i == I.ACONST_NULL ? 0 : i.ordinal() - I.ICONST_0.ordinal(), ins), false);
		} else if (n.matches("[LFD]CONST_\\d")) {
			// FCONST_2 is kept as the raw bits of 2.0f, DCONST_1 as those of 1.0.
			int k = n.charAt(7) - '0';
			push(new ConstDatum(t == 'L' ? (Number) (long) k : t == 'F' ? (Number) Float.floatToRawIntBits(k)
					: (Number) Double.doubleToRawLongBits(k), ins), wide);
		} else if (n.startsWith("LDC")) {
			// LDC_QUICK has a one-byte index, the wide forms a two-byte one.
			int index = i == I.LDC_QUICK ? bytes[at + 1] & 0xFF : ((bytes[at + 1] & 0xFF) << 8) | (bytes[at + 2] & 0xFF);
			ClassFile cf = m.getClassFile();
			// A long constant takes two pool entries, high word first; the mask keeps the low
			// word's sign out of the high one.
			push(new ConstDatum(i == I.LDC2_W_QUICK ? (Number) (((long) cf.getResolvedConstantPoolValue(index) << 32)
					| (cf.getResolvedConstantPoolValue(index + 1) & 0xFFFFFFFFL)) : (Number) cf.getResolvedConstantPoolValue(index), ins),
					i == I.LDC2_W_QUICK);
		} else if (i == I.BIPUSH || i == I.SIPUSH) {
			// BIPUSH sign-extends its byte, SIPUSH its two bytes: ff fe gives -2.
			push(new ConstDatum(i == I.BIPUSH ? (int) bytes[at + 1] : (short) (((bytes[at + 1] & 0xFF) << 8) | (bytes[at + 2] & 0xFF)), ins), false);
		} else if (n.matches("[ILFD](ADD|SUB|MUL|DIV|REM|SHL|SHR|USHR|AND|OR|XOR)|LCMP|[FD]CMP[LG]")) {
			// A long shift count is one int word; comparisons of long or double leave one int
			// word.
			Datum b = pop(wide && !n.contains("SH")), a = pop(wide);
			operation(ins, !n.contains("CMP") && wide, true, a, b);
		} else if (n.matches("[ILFD](NEG|2[ILFDBCS])")) {
			// A conversion's result width comes from its last letter: I2L is wide, L2I pops wide
			// and is not.
			char r = n.charAt(n.length() - 1);
			operation(ins, n.endsWith("NEG") ? wide : r == 'L' || r == 'D', true, pop(wide));
		} else if (LoopGraph.branch(i)) {
			int target = LoopGraph.target(bytes, ins);
			Loop l = lg.loop(pc);
			// The back edge of a loop adds nothing; the loop's controller decides it.
			if (i == I.GOTO && target < pc) return;
			if (i == I.GOTO && cond != null && condDecision && pc + 3 == condEnd && target <= l.stop_addr) {
				// the end of the code run if the branch is not taken; the code run if it is taken follows (else)
				condDecision = false;
				condEnd = target;
				return;
			}
			// exit jumps just past the 3-byte instruction at the loop's end; foot is that
			// instruction jumping back to the start; skip jumps forward inside the loop, around
			// conditional code.
			boolean exit = l != null && target == l.stop_addr + 3, foot = l != null && target == l.start_addr && pc == l.stop_addr;
			boolean skip = !exit && !foot && l != null && pc < target && target <= l.stop_addr;
			// Rejected: any other goto, a branch inside conditional code, a branch of none of the
			// three kinds, and a second controller of one loop at another address; unrolled copies
			// of one branch replace each other.
			if (i == I.GOTO || cond != null || !(exit || foot || skip) || !skip && controllers.containsKey(l) && controllers.get(l).addr() != pc) {
				throw new SequenceNotSynthesizeableException("Unable to synthesize the branch at " + pc + " to " + target
						+ ": only the branch that ends a loop and conditional code that does not branch are synthesizeable");
			}
			// An exit is stored negated, so for exit and foot alike the condition holds when the
			// loop goes on.
			Instruction c = new Instruction(exit ? i.negated() : i, pc);
			if (bp != null) c.branchpoint(bp, false);
			Datum a = pop(false);
			// IF_ compares two values, the one popped second being the left; the others test one.
			Datum d = n.startsWith("IF_") ? operation(c, false, false, pop(false), a) : operation(c, false, false, a);
			// A branch leaves nothing on the stack, so the result operation pushed is taken off
			// again.
			words.remove(words.size() - 1);
			c.condition(d, !skip);
			if (skip) {
				cond = c;
				condDecision = true;
				condEnd = target;
				// Taken after the result is removed, so it is the depth the conditional code must
				// keep.
				condDepth = words.size();
			} else {
				controllers.put(l, c);
			}
		} else if (n.matches("POP2?")) {
			pop(i == I.POP2);
		} else if (n.startsWith("DUP")) {
			int k = n.startsWith("DUP2") ? 2 : 1, below = n.endsWith("X1") ? 1 : n.endsWith("X2") ? 2 : 0;
			// Copies the top k words below the next below words: DUP_X1 turns [a,b] into [b,a,b];
			// a wide value counts as two.
			words.addAll(words.size() - k - below, new ArrayList<Datum>(words.subList(words.size() - k, words.size())));
		} else if (i == I.SWAP) {
			Collections.swap(words, words.size() - 1, words.size() - 2);
		} else if (i == I.INVOKESTATIC_QUICK || i == I.CI_CMP) {
			call(ins, at, m, bytes);
		} else if (i != I.NOP) {
			throw new SequenceNotSynthesizeableException(bytes[at] & 0xFF, n, pc);
		}
	}

	/**
	 * A static call becomes the intrinsic operation of the method if it has one, else its inlined code; a virtual
	 * call (decoded as its class check CI_CMP) becomes the class check and the inlined code of the method of the
	 * class expected
	 */
	private void call(Instruction ins, int at, Method caller, byte[] bytes) {
		int pc = ins.addr(), operand = bytes[at + 2] & 0xFF;
		// Class and method index from the two operand bytes, the key registerFunction uses.
		I intrinsic = ins.i() == I.INVOKESTATIC_QUICK ? CGRAIntrinsics.intrinsic(((bytes[at + 1] & 0xFF) << 8) | operand) : null;
		if (intrinsic != null) {
			Instruction c = new Instruction(intrinsic, pc);
			if (ins.branchpoint() != null) c.branchpoint(ins.branchpoint(), ins.decision());
			boolean wide = intrinsic == I.INTR_AVRG64;
			Datum[] operands = new Datum[intrinsic.name().startsWith("INTR_COLOR") ? 3 : intrinsic == I.INTR_SIN || intrinsic == I.INTR_COS ? 1 : 2];
			// Popped from the last argument on, so operands[0] is the first.
			for (int k = operands.length - 1; k >= 0; k--) {
				operands[k] = pop(wide);
			}
			operation(c, wide, true, operands);
			return;
		}
		if (calls == null) throw new SequenceNotSynthesizeableException(bytes[at] & 0xFF, ByteCode.mnemonic(new byte[] { bytes[at] }), pc);
		Integer expected = ins.i() == I.CI_CMP ? caller.getExpectedClass(at) : null;
		// A virtual call inlines the method of the expected class, a static one that of its class
		// index.
		Method m = calls.apply(expected != null ? expected : bytes[at + 1] & 0xFF, operand);
		// 256 slots cover every one-byte local index.
		Datum[] locals = new Datum[256];
		for (int k = m.getNumParams() - 1; k >= 0; k--) {
			// The last parameter is on top, so locals fills from the end.
			locals[k] = words.remove(words.size() - 1);
		}
		if (expected != null) {
			Datum check = new CheckerDatum(words.size(), ins);
			// The receiver, parameter 0, is checked against the expected class.
			edge(locals[0], check, 1);
			edge(new ConstDatum(expected, ins), check, 2);
		}
		byte[] code = m.getCode();
		// all but the return, the last instruction of code that does not branch; the result stays on the stack
		for (Instruction c : HardGen.decode(code, 0, code.length - 2, true)) {
			// Every inlined instruction takes the call's address, so loop and branch lookups see
			// the call site; its operands are read at c.addr() in the callee's code.
			step(new Instruction(c.i(), pc), c.addr(), m, code, locals);
		}
	}

	/**
	 * Forgets the loads of the local variable index, which is written
	 */
	private void forget(int index) {
		// The trailing space keeps index 1 from matching the loads of 10 to 19.
		if (common != null) common.keySet().removeIf(k -> k.startsWith("load " + index + " "));
	}

	private void push(Datum d, boolean wide) {
		// nodes keeps the order of creation.
		nodes.add(d);
		words.add(d);
		// A wide value stands twice, once per word.
		if (wide) words.add(d);
	}

	private Datum pop(boolean wide) {
		if (wide) words.remove(words.size() - 1);
		return words.remove(words.size() - 1);
	}

	/**
	 * Adds the value ins computes from operands and pushes it; with cse a common one is the earlier one
	 */
	private Datum operation(Instruction ins, boolean wide, boolean common, Datum... operands) {
		// Keyed by operation, loop and operand ids, so only the same operation on the same data in
		// the same loop is shared; branches pass common false and are never shared.
		String key = ins.i() + " " + lg.loop(ins.addr());
		for (Datum o : operands) {
			key += " " + o.did();
		}
		if (common && this.common != null && this.common.containsKey(key)) {
			push(this.common.get(key), wide);
			return this.common.get(key);
		}
		// Its position is the stack depth before the push.
		Datum d = new SWriteDatum(words.size(), ins);
		if (common && this.common != null) this.common.put(key, d);
		for (int k = 0; k < operands.length; k++) {
			edge(operands[k], d, k + 1);
		}
		push(d, wide);
		return d;
	}

	private void edge(Datum from, Datum to, int pos) {
		nodes.add(from);
		nodes.add(to);
		pred.put(to, from, pos);
		succ.put(from, to, pos);
		from.connect(to, "label=" + pos);
	}

	/**
	 * @return the branch that decides whether l goes on, or null if it has none
	 */
	public Instruction controller(Loop l) {
		return controllers.get(l);
	}

	/**
	 * @return the edges to the data d reads, with the operand position as attribute
	 */
	public Set<DEdge> preds(Datum d) {
		return pred.get(d);
	}

	/**
	 * @return the edges to the data reading d, or null
	 */
	public Set<DEdge> succs(Datum d) {
		return succ.get(d);
	}

	/**
	 * @return the data in the order the instructions create them
	 */
	public Collection<Datum> nodes() {
		return nodes;
	}

	/**
	 * @return a new set of the tagged local variables that may refer to the same object as var: all reference
	 *         variables of the graph, as any two of them may
	 */
	public Set<Integer> resolve_aliases(Integer var) {
		Set<Integer> r = new HashSet<Integer>(Collections.singleton(var));
		for (Datum d : nodes) {
			if (d instanceof AReadDatum || d instanceof AWriteDatum) r.add((Integer) d.tagged_value());
		}
		return r;
	}

	public DotSubGraph get_graph() {
		// The graph must hold a datum; the cluster is named after the address of the first.
		DotSubGraph g = new DotSubGraph("cluster_" + nodes.iterator().next().creator().addr());
		for (Datum d : nodes) {
			g.connect(d);
		}
		return g;
	}
}
