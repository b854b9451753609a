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

import zentaren.application.DotSubGraph;
import zentaren.synth.DEdge;
import zentaren.synth.DataEdges;
import zentaren.synth.SequenceNotSynthesizeableException;
import zentaren.synth.model.LoopGraph.Loop;
import zentaren.synth.model.datum.AAReadDatum;
import zentaren.synth.model.datum.AReadDatum;
import zentaren.synth.model.datum.AWriteDatum;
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
	 * loop -> the branch that decides whether it goes on
	 */
	private final Map<Loop, Instruction> controllers = new HashMap<Loop, Instruction>();

	/**
	 * the operand stack while the graph is built, a value of two words standing twice
	 */
	private final List<Datum> words = new ArrayList<Datum>();

	/**
	 * Builds the graph of code by following the operand stack through it: loads and constants become the values
	 * they read, the other instructions the values they compute or write. The loop branches of lg decide whether
	 * the instructions after them in their loop take effect.
	 */
	public DataGraph(List<Instruction> code, byte[] bytes, LoopGraph lg) {
		for (Instruction ins : code) {
			int pc = ins.addr();
			I i = ins.i();
			String n = i.name();
			char t = n.charAt(0);
			boolean wide = t == 'L' || t == 'D';

			Instruction bp = null;
			for (Loop l = lg.loop(pc); l != null && bp == null; l = lg.outer(l)) {
				Instruction c = controllers.get(l);
				if (c != null && c.addr() < pc) bp = c;
			}
			if (bp != null) ins.branchpoint(bp, false);

			if (n.matches("[ILFDA]LOAD(_\\d)?")) {
				int index = n.length() > 5 ? n.charAt(6) - '0' : bytes[pc + 1] & 0xFF;
				push(t == 'A' ? new AReadDatum(index, ins) : wide ? new LRead64Datum(index, ins) : new LReadDatum(index, ins), wide);
			} else if (n.matches("[ILFDA]STORE(_\\d)?")) {
				int index = n.length() > 6 ? n.charAt(7) - '0' : bytes[pc + 1] & 0xFF;
				Datum v = pop(wide);
				edge(v, t == 'A' ? new AWriteDatum(index, ins) : wide ? new LWrite64Datum(index, ins, v) : new LWriteDatum(index, ins, v), 1);
			} else if (n.matches("[ILFDABCS]A(LOAD|STORE)")) {
				Datum v = n.endsWith("STORE") ? pop(wide) : null;
				Datum index = pop(false), ref = pop(false);
				AAReadDatum d = wide ? new AAReadDatum(ref, index, words.size(), ins) { { this.wide = true; } }
						: new AAReadDatum(ref, index, words.size(), ins);
				edge(ref, d, 1);
				edge(index, d, 2);
				if (v != null) edge(v, d, 3);
				else push(d, wide);
			} else if (i == I.IINC) {
				int index = bytes[pc + 1] & 0xFF;
				Datum w = new LWriteDatum(index, ins);
				edge(new LReadDatum(index, ins), w, 1);
				edge(new ConstDatum((int) bytes[pc + 2], ins), w, 2);
			} else if (n.matches("ICONST_(M1|\\d)|ACONST_NULL")) {
				push(new ConstDatum(i == I.ACONST_NULL ? 0 : i.ordinal() - I.ICONST_0.ordinal(), ins), false);
			} else if (n.matches("[LFD]CONST_\\d")) {
				int k = n.charAt(7) - '0';
				push(new ConstDatum(t == 'L' ? (Number) (long) k : t == 'F' ? (Number) Float.floatToRawIntBits(k)
						: (Number) Double.doubleToRawLongBits(k), ins), wide);
			} else if (i == I.BIPUSH || i == I.SIPUSH) {
				push(new ConstDatum(i == I.BIPUSH ? (int) bytes[pc + 1] : (short) (((bytes[pc + 1] & 0xFF) << 8) | (bytes[pc + 2] & 0xFF)), ins), false);
			} else if (n.matches("[ILFD](ADD|SUB|MUL|DIV|REM|SHL|SHR|USHR|AND|OR|XOR)|LCMP|[FD]CMP[LG]")) {
				Datum b = pop(wide && !n.contains("SH")), a = pop(wide);
				operation(ins, !n.contains("CMP") && wide, a, b);
			} else if (n.matches("[ILFD](NEG|2[ILFDBCS])")) {
				char r = n.charAt(n.length() - 1);
				operation(ins, n.endsWith("NEG") ? wide : r == 'L' || r == 'D', pop(wide));
			} else if (LoopGraph.branch(i)) {
				int target = LoopGraph.target(bytes, ins);
				Loop l = lg.loop(pc);
				if (i == I.GOTO && target < pc) continue;
				boolean exit = l != null && target == l.stop_addr + 3, foot = l != null && target == l.start_addr && pc == l.stop_addr;
				if (i == I.GOTO || !(exit || foot) || controllers.containsKey(l)) {
					throw new SequenceNotSynthesizeableException("Unable to synthesize the branch at " + pc + " to " + target
							+ ": only the one branch that ends a loop is synthesizeable");
				}
				Instruction c = new Instruction(exit ? i.negated() : i, pc);
				if (bp != null) c.branchpoint(bp, false);
				Datum a = pop(false);
				Datum d = n.startsWith("IF_") ? operation(c, false, pop(false), a) : operation(c, false, a);
				words.remove(words.size() - 1);
				c.condition(d, true);
				controllers.put(l, c);
			} else if (n.matches("POP2?")) {
				pop(i == I.POP2);
			} else if (n.startsWith("DUP")) {
				int k = n.startsWith("DUP2") ? 2 : 1, m = n.endsWith("X1") ? 1 : n.endsWith("X2") ? 2 : 0;
				words.addAll(words.size() - k - m, new ArrayList<Datum>(words.subList(words.size() - k, words.size())));
			} else if (i == I.SWAP) {
				Collections.swap(words, words.size() - 1, words.size() - 2);
			} else if (i != I.NOP) {
				throw new SequenceNotSynthesizeableException(bytes[pc] & 0xFF, n, pc);
			}
		}
	}

	private void push(Datum d, boolean wide) {
		nodes.add(d);
		words.add(d);
		if (wide) words.add(d);
	}

	private Datum pop(boolean wide) {
		if (wide) words.remove(words.size() - 1);
		return words.remove(words.size() - 1);
	}

	/**
	 * Adds the value ins computes from operands and pushes it
	 */
	private Datum operation(Instruction ins, boolean wide, Datum... operands) {
		Datum d = new SWriteDatum(words.size(), ins);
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
		DotSubGraph g = new DotSubGraph("cluster_" + nodes.iterator().next().creator().addr());
		for (Datum d : nodes) {
			g.connect(d);
		}
		return g;
	}
}
