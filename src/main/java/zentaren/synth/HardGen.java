package zentaren.synth;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zentaren.application.Cli;
import zentaren.communication.Core;
import zentaren.communication.FunctionalUnitManager;
import zentaren.communication.TokenSet;
import zentaren.components.NewSFU;
import zentaren.java.ByteCode;
import zentaren.java.Method;
import zentaren.synth.hw.CGRA;
import zentaren.synth.model.DataGraph;
import zentaren.synth.model.I;
import zentaren.synth.model.LoopGraph;
import zentaren.synth.model.LoopGraph.Loop;
import zentaren.synth.model.datum.AAReadDatum;
import zentaren.synth.model.datum.ConstDatum;
import zentaren.synth.model.datum.Datum;
import zentaren.synth.model.datum.LReadDatum;
import zentaren.synth.model.datum.LWriteDatum;
import zentaren.synth.model.instruction.Instruction;
import zentaren.synth.scheduler.ALAPSched;
import zentaren.synth.scheduler.ASAPSched;
import zentaren.synth.scheduler.ListSched;
import zentaren.synth.scheduler.SchedNode;
import zentaren.synth.scheduler.Schedule;
import zentaren.synth.scheduler.SchedulerException;
import zentaren.synth.scheduler.SimpleScheduleBasedTokenSequencer;

/**
 * Synthesizes the hottest loop of a method into a new functional unit and its token set: decodes the loop,
 * builds its data-flow graph, schedules it on the CGRA resources, maps the schedule onto a CGRA and generates the
 * tokens that feed the unit.
 */
public class HardGen {

	/**
	 * The instructions decoded for the synthesis.
	 */
	public interface InstructionGraph {
		int getInstructionCount();
	}

	public static boolean SYNTHLOG = false;

	private final Core c;

	private final Method m;

	private final FunctionalUnitManager fuman;

	private final int start, end;

	/**
	 * the code of the method, with what the units of inner loops replaced put back
	 */
	private final byte[] code;

	private final List<Instruction> instructions;

	private final List<NewSFU> replaced = new ArrayList<NewSFU>();

	private TokenSet tokenset;

	private int operations;

	/**
	 * Decodes the best loop of m
	 * @throws SequenceNotSynthesizeableException for a bytecode the synthesis does not know
	 */
	public HardGen(Core c, Method m, int classIndex) {
		this.c = c;
		this.m = m;
		fuman = c.fuman();
		start = m.getBestJumpStat().getStart();
		end = m.getBestJumpStat().getEnd();
		// A copy, so restoring old bytes leaves the method's own code as it is.
		code = m.getCode().clone();
		for (NewSFU sfu : fuman.getSynthUnits()) {
			// A unit already made for an inner loop of this window has overwritten 4 bytes at its
			// start; putting the old ones back lets that loop be decoded and synthesized again as
			// part of this one, and the unit is recorded for removal.
			if (sfu.getMethod() == m && start <= sfu.getStartPos() && sfu.getStartPos() <= end) {
				System.arraycopy(fuman.getOldCode(sfu.getTsID()), 0, code, sfu.getStartPos(), 4);
				replaced.add(sfu);
			}
		}
		instructions = decode(code, start, end, (Boolean) c.cf().getv("INLINE"));
	}

	/**
	 * @return the instructions of code[from..to]; with inline a virtual call is decoded as its class check CI_CMP
	 * @throws SequenceNotSynthesizeableException for a bytecode the synthesis does not know
	 */
	public static List<Instruction> decode(byte[] code, int from, int to, boolean inline) {
		List<Instruction> r = new ArrayList<Instruction>();
		// to is the address of the last instruction and is included; pc steps over each
		// instruction's operand bytes.
		for (int pc = from; pc <= to; pc += ByteCode.getParamCount(code[pc]) + 1) {
			String name = ByteCode.mnemonic(new byte[] { code[pc] });
			try {
				r.add(new Instruction(inline && name.equals("INVOKEVIRTUAL_QUICK") ? I.CI_CMP : I.valueOf(name), pc));
			} catch (IllegalArgumentException e) {
				throw new SequenceNotSynthesizeableException(code[pc] & 0xFF, name, pc);
			}
		}
		return r;
	}

	public NewSFU generate() {
		LoopGraph lg = new LoopGraph(instructions, code);
		DataGraph dg = new DataGraph(instructions, code, m, lg, (Integer) c.cf().getv("UNROLL"), (Integer) c.cf().getv("MAX_UNROLL_LENGTH"),
				(Boolean) c.cf().getv("CSE"), (Boolean) c.cf().getv("INLINE") ? fuman.getTokenMachine()::getMethod : null);
		zentaren.synth.res.CGRA res = c.cf().cgra();

		Set<SchedNode> nodes = new HashSet<SchedNode>();
		for (Datum d : dg.nodes()) {
			// Constants and local reads take no operation slot, so they are neither scheduled nor
			// counted.
			if (!(d instanceof ConstDatum || d instanceof LReadDatum)) nodes.add(d.schednode());
		}
		operations = nodes.size();
		Map<SchedNode, Set<SchedNode>> deps = dependencies(lg, dg, nodes);

		// inner loops first: their schedules become parts of the enclosing ones
		HashMap<Loop, Schedule> schedules = new HashMap<Loop, Schedule>();
		LinkedHashMap<Loop, SynthData.LoopType> types = new LinkedHashMap<Loop, SynthData.LoopType>();
		Loop outer = null;
		for (Loop l : lg.loops()) {
			Instruction ctrl = dg.controller(l);
			if (ctrl == null) throw new SequenceNotSynthesizeableException("Unable to synthesize loop " + l + ": it has no exit");
			// A controller at the loop's last address makes it foot controlled.
			types.put(l, ctrl.addr() == l.stop_addr ? SynthData.LoopType.FOOT_CONTROLLED : SynthData.LoopType.HEAD_CONTROLLED);
			HashMap<Loop, Schedule> inner = new HashMap<Loop, Schedule>();
			// The schedules made so far whose loop lies directly in l.
			for (Loop i : schedules.keySet()) {
				if (lg.outer(i) == l) inner.put(i, schedules.get(i));
			}
			schedules.put(l, schedule(l, nodes, deps, inner, res));
			// The last loop scheduled encloses the others; its schedule is the unit's.
			outer = l;
		}
		Schedule s = schedules.get(outer);

		CGRA cgra = new CGRA(new Interval(start, end), m, c.debugController(), fuman.getObjectHeap());
		cgra.setAvailable_pes(res.get_pes().size());
		NewSFU sfu = new NewSFU(c, cgra, start, end, m);
		SynthData data = new SynthData(fuman, sfu, dg, new Interval(start, end));
		new SimpleScheduleBasedTokenSequencer(s).generateTokenSequence(data);
		cgra.generate(s, dg, data.tokens(), new HashMap<Long, Integer>(), new HashMap<Long, Integer>());
		tokenset = data.tokenset();
		sfu.setLoopType(types);

		if (SYNTHLOG) {
			String base = "log/" + m.getClassFile().getClassName().replace('/', '.') + "-" + m.getSMethodName() + "-" + start + "-" + end;
			HashMap<Loop, DataGraph> graphs = new HashMap<Loop, DataGraph>();
			graphs.put(outer, dg);
			log(base + "-dgraph.dot", Cli.print_dgraphs(graphs));
			log(base + "-schedule.mp", Cli.print_schedules(schedules));
			log(base + "-config", cgra.print_config(0));
		}
		return sfu;
	}

	/**
	 * @return node -> the nodes that must be done before it: the operations whose values it reads, the branch it
	 *         depends on, the earlier accesses to the same local variable or to the heap, one of them a write, and
	 *         for a loop branch the earlier operations of its loop (in the order the graph created them)
	 */
	private static Map<SchedNode, Set<SchedNode>> dependencies(LoopGraph lg, DataGraph dg, Set<SchedNode> nodes) {
		Map<SchedNode, Set<SchedNode>> deps = new HashMap<SchedNode, Set<SchedNode>>();
		for (SchedNode n : nodes) {
			Datum d = n.node();
			Set<SchedNode> before = new HashSet<SchedNode>();
			if (dg.preds(d) != null) {
				for (DEdge e : dg.preds(d)) {
					if (nodes.contains(e.sink.schednode())) before.add(e.sink.schednode());
				}
			}
			if (d.creator().branchpoint() != null) before.add(d.creator().branchpoint().ifdatum().schednode());
			deps.put(n, before);
		}
		for (Datum a : dg.nodes()) {
			for (Datum b : dg.nodes()) {
				// Each pair once, a being the one created earlier, so every edge added points from
				// earlier to later.
				if (a.did() >= b.did()) continue;
				// a loop goes on or ends only after what comes before its branch in it, of an earlier copy too
				if (b.creator().loopcontroller() && nodes.contains(a.schednode()) && lg.loop(b.creator().addr()).contains(a.creator().addr())) {
					deps.get(b.schednode()).add(a.schednode());
				}
				// Two array accesses, one of them a heap write, keep their order.
				if (a instanceof AAReadDatum && b instanceof AAReadDatum
						&& (I.memwops().contains(a.creator().i()) || I.memwops().contains(b.creator().i()))) {
					deps.get(b.schednode()).add(a.schednode());
				}
				// From here on only two accesses of the same local variable, at least one of them
				// a write.
				if (!(a instanceof LWriteDatum || b instanceof LWriteDatum) || !a.isLType() || !b.isLType()
						|| !a.tagged_value().equals(b.tagged_value())) continue;
				for (SchedNode x : accesses(dg, a)) {
					for (SchedNode y : accesses(dg, b)) {
						// A node touching both is not made to wait for itself.
						if (x != y) deps.get(y).add(x);
					}
				}
			}
		}
		return deps;
	}

	/**
	 * @return the nodes that access the local variable of d: d if it writes it, else the operations reading d
	 */
	private static Set<SchedNode> accesses(DataGraph dg, Datum d) {
		Set<SchedNode> r = new HashSet<SchedNode>();
		if (d instanceof LWriteDatum) r.add(d.schednode());
		else if (dg.succs(d) != null) {
			for (DEdge e : dg.succs(d)) {
				r.add(e.sink.schednode());
			}
		}
		return r;
	}

	/**
	 * Schedules the operations of l, with the schedules of its inner loops as parts, by the scheduler SCHEDULEMODE
	 * selects: 0 ASAP, 1 ALAP, else list scheduling
	 */
	private Schedule schedule(Loop l, Set<SchedNode> all, Map<SchedNode, Set<SchedNode>> deps, HashMap<Loop, Schedule> inner,
			zentaren.synth.res.CGRA res) {
		Set<SchedNode> nodes = new HashSet<SchedNode>();
		for (SchedNode n : all) {
			// Only the operations of l, those of its inner loops included, are scheduled here.
			if (l.contains(n.node().creator().addr())) nodes.add(n);
		}
		DepList dep = new DepList(), rdep = new DepList();
		for (SchedNode n : nodes) {
			for (SchedNode p : deps.get(n)) {
				// Dependencies on nodes outside l are left out of this loop's lists.
				if (nodes.contains(p)) {
					dep.add(n, p);
					rdep.add(p, n);
				}
			}
		}
		// dep.start() lists the nodes nothing depends on, rdep.start() those depending on nothing,
		// so each scheduler has one node to begin from.
		for (SchedNode n : nodes) {
			if (dep.get(n) == null) rdep.add(rdep.start(), n);
			if (rdep.get(n) == null) dep.add(dep.start(), n);
		}
		try {
			int mode = (Integer) c.cf().getv("SCHEDULEMODE");
			Schedule s = (mode == 0 ? new ASAPSched(dep, rdep, nodes, inner, res)
					: mode == 1 ? new ALAPSched(dep, rdep, nodes, inner, res) : new ListSched(dep, rdep, nodes, inner, res)).schedule();
			// ASAP and ALAP do not share out the PEs
			Set<String> busy = new HashSet<String>();
			// Each PE holds one operation per step over the closed slot: a slot [3,5] takes steps
			// 3, 4 and 5.
			for (SchedNode n : s) {
				for (int k = s.slot(n).lbound; k <= s.slot(n).ubound; k++) {
					if (!busy.add(n.pe().id + " " + k)) throw new SchedulerException("two operations on " + n.pe().id + " in step " + k);
				}
			}
			return s;
		} catch (SchedulerException | IllegalArgumentException | SequenceNotSynthesizeableException e) {
			// Every scheduling failure reaches the caller as the same exception, naming the loop.
			throw new SequenceNotSynthesizeableException("Unable to synthesize loop " + l + ": " + e.getMessage());
		}
	}

	private static void log(String file, String text) {
		try {
			Files.write(Paths.get(file), text.getBytes());
		} catch (IOException e) {
			// logging failures are ignored
		}
	}

	public TokenSet getTokenSet() {
		return tokenset;
	}

	/**
	 * @return the existing units of sub-loops that the new unit replaces
	 */
	public Collection<NewSFU> UnitsToRemove() {
		return replaced;
	}

	public String dumpSynthesizedByteCode() {
		// end + 3 covers the 3-byte instruction at end: start 10, end 40 dumps the 33 bytes
		// 10..42; slice makes them start at index 0 for mnemonic.
		return ByteCode.mnemonic(ByteBuffer.wrap(code, start, end + 3 - start).slice(), "\n");
	}

	/**
	 * @return the operations of the new unit
	 */
	public InstructionGraph getigraph() {
		// 0 until generate has run.
		return () -> operations;
	}
}
