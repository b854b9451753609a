/*
 * Simulates a schedule on a set of processing elements, one timestep at a time. generate must run
 * first: it builds one PE model per scheduled resource, wires each PE's inputs to the ports of its
 * data-graph predecessors, gives it an output port, records loop-controller output ports per
 * (sub)schedule interval and links memory tags. Each step() then settles the innermost active loop
 * on a stack, computes the next state inside it, runs every PE and then every write-back, and
 * commits the memory stack. A controller reading 0 or -1 pops its loop. reset() prepares another
 * run over the same configuration.
 */
package zentaren.synth.hw;

import java.util.Comparator;
import java.util.Deque;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.components.ObjectHeap;
import zentaren.debugger.DebugController;
import zentaren.java.Method;
import zentaren.synth.DEdge;
import zentaren.synth.Interval;
import zentaren.synth.model.DataGraph;
import zentaren.synth.model.I;
import zentaren.synth.model.datum.Datum;
import zentaren.synth.scheduler.SchedNode;
import zentaren.synth.scheduler.Schedule;

public class CGRA {

	private static int pagefaultCnt = 0;

	/**
	 * Buffers a text trace of PE executions and write-backs in a Formatter; nothing reaches the IO
	 * facility until commit, and rollback discards the buffer and restores the step marker so the
	 * next head prints the separator again.
	 */
	private class Protocol {

		private Integer laststep;

		/**
		 * Value laststep had before its last change; rollback restores it.
		 */
		private Integer previous;

		private Formatter protocol;
		
		private IOFacility iof;

		public Protocol() {
			protocol = new Formatter();
			laststep = -1;
			previous = -1;
			iof = IOManager.get().getf("simdbg");
		}
		
		public Protocol(IOFacility iof) {
			protocol = new Formatter();
			this.iof = iof;
			laststep = -1;
			previous = -1;
		}

		public void reset() {
			protocol = new Formatter();
			laststep = -1;
			previous = -1;
		}

		public void rollback() {
			protocol = new Formatter();
			laststep = previous;
		}

		public void commit() {
			iof.printf("%s", protocol.toString());
			protocol = new Formatter();
		}

		/**
		 * Prints a separator and "S <step>" only when the timestep differs from the last entry;
		 * later entries of the same step are indented seven spaces to line up under it.
		 */
		private void head(Integer timestep) {
			Formatter f = protocol;
			if (!laststep.equals(timestep)) {
				f.format("------------------------------------------------------------------------------------------------------\n");
				f.format("S %4d ",timestep);
				previous = laststep;
				laststep = timestep;
			} else {
				f.format("       ");
			}
		}

		private void emit_line(String out) {
			if (out.endsWith("\n")) {
				iof.printf("%s", out);
			} else {
				iof.printf("%s\n", out);
			}
		}

		/**
		 * Writes two lines for a PE that has a function at this timestep: the function name with
		 * raw values of up to three operands, then the PE id with the same operands read as double
		 * bits; empty operand slots are padded to keep the columns aligned.
		 */
		public void ex(PE pp, Integer timestep) {
			Formatter f = protocol;

			if (pp.function(timestep) == null) return;

			head(timestep);

			// Names longer than nine characters are cut to eight, e.g. INVOKEVIRTUAL becomes
			// INVOKEVI, while the nine-character IF_ICMPEQ is kept whole.
			f.format("-->%9s |",pp.function(timestep).toString().length()>9?pp.function(timestep).toString().substring(0,8):pp.function(timestep));
			if (pp.inputs(timestep) != null)
			{
				// Only operand keys 0 to 2 are shown, labelled op1 to op3.
				for (Integer g = 0; g < 3; g++)
				{
					if (pp.inputs(timestep).get(g) != null)
					{
						f.format(" op%1d %20s |",(g+1),(pp.inputs(timestep).get(g)).value());
					} else {
						f.format("                          |");
					}
				}
			}
			f.format("\n");
			f.format("         %10s |",pp.id.length()>10?pp.id.substring(0,9):pp.id);
			if (pp.inputs(timestep) != null)
			{
				for (Integer g = 0; g < 3; g++)
				{
					if (pp.inputs(timestep).get(g) != null)
					{
						if ((pp.inputs(timestep).get(g)).value()==null)
						{
							f.format("                     null |");
						} else {
							// The stored long is reinterpreted as IEEE double bits, so an integer
							// operand shows as whatever double those bits encode.
							f.format("     %20s |",Double.longBitsToDouble((pp.inputs(timestep).get(g)).value().longValue()));
						}
					}
					else
					{
						f.format("                          |");
					}
				}
			}
			f.format("\n");
		}

		/**
		 * Traces a PE only at the timestep its output latches, naming the function at its current
		 * fstate and showing the output port's instance id and value, raw and as double bits.
		 */
		public void wb(PE pp, Integer timestep) {
			Formatter f = protocol;
			if (pp.latch_output() != null && pp.latch_output().equals(timestep))
			{

				head(timestep);

				f.format("<--%9s |",pp.function(pp.fstate()).toString().length()>9?pp.function(pp.fstate()).toString().substring(0,8):pp.function(pp.fstate()));
				f.format(" out                            %20s |",pp.output(timestep).peek());
				f.format("                          |");
				f.format("\n");
				f.format("         %10s |",pp.id.length()>10?pp.id.substring(0,9):pp.id);
				if (pp.output(timestep).peek()==null)
				{
					f.format(" %10d                     %20s |",pp.output(timestep).instanceId,"null");
				} else {
					f.format(" %10d                     %20s |",pp.output(timestep).instanceId,Double.longBitsToDouble(pp.output(timestep).peek().longValue()));
				}
				f.format("                          |");
				f.format("\n");
			}
		}

	}

	private Schedule schedule;

	private Mem mem;

	/**
	 * One simulation PE per scheduled hardware resource, created on first use in generate.
	 */
	private Map<zentaren.synth.res.PE, PE> pes;

	private int available_pes;

	/**
	 * Port cache per scheduled node, so a datum read by several PEs is served by one shared CPort.
	 */
	private Map<SchedNode, CPort> ports;

	/**
	 * Loop-controller output ports grouped by the (sub)schedule interval they belong to, ordered
	 * by Interval.UBComp.
	 */
	private Map<Interval, HashSet<CPort>> loopcontrollers;

	/**
	 * Last timestep index, the schedule length minus one.
	 */
	private Integer max_state;

	private Integer state;

	private DataGraph dg;

	/**
	 * True until the next step() call builds the loop and memory stacks; reset sets it again.
	 */
	private boolean init;
	
	private boolean fini;

	private Protocol protocol;
	
	private Integer runs;

	/**
	 * PE-slot counters for getUtilisation; reset leaves them, so they accumulate across runs.
	 */
	private int used = 0;
	private int unused = 0;

	private DebugController debugController;

	private ObjectHeap heap;

	private Interval addr;

	private Method method;

	public CGRA(Interval addr, Method method, DebugController debugController, ObjectHeap heap) {
		this.addr = addr;
		this.method = method;
		this.heap = heap;
		schedule = null;
		mem = new Mem(addr, method);
		pes = new HashMap<zentaren.synth.res.PE, PE>();
		ports = new HashMap<SchedNode, CPort>();
		max_state = 0;
		loopcontrollers = new TreeMap<Interval, HashSet<CPort>>(new Interval.UBComp());
		state = 0;
		init = true;
		runs = 0;
		this.debugController = debugController;
	}

	/**
	 * Active loop intervals, innermost on top; the bottom entry spans states 0 to max_state.
	 */
	Deque<Interval> loopstack;

	/**
	 * Returns the cached port for a node, creating it on first request through the node's own
	 * allocate with the requesting PE; in generate that PE may be a consumer if the producer has
	 * not been visited yet.
	 */
	private CPort allocate(SchedNode sn, PE pp)
	{
		CPort p = ports.get(sn);
		if (p == null) {
			p = sn.node().allocate(this,pp);
			ports.put(sn,p);
		}
		return p;
	}

	/**
	 * Every PE runs its step for the timestep before any PE writes back; the debug hook runs only
	 * if no Pagefault escapes either phase.
	 */
	private void step(Integer timestep) throws Pagefault
	{
		Iterator<PE> pit = pes.values().iterator();
		PE pp = null;
		try {
		while (pit.hasNext())
		{
			pp = pit.next();
			pp.step(timestep);
		}

		pit = pes.values().iterator();
		while (pit.hasNext())
		{
			pp = pit.next();
			pp.write_back(timestep);
		}
		} catch(Pagefault e) {
			throw e;
		}
		debugController.onStep(this);
	}

	public Integer getState() {
		return state;
	}
	
	public DebugController getDebugController() {
		return debugController;
	}

	/**
	 * Each scheduled node configures its resource's PE with start slot, instruction, slot length
	 * and datum, then gets input ports from its predecessors' nodes and an output port of its own.
	 */
	public void generate(Schedule s, DataGraph dg, Map<Long,Integer> tokens, Map<Long,Integer> atokens, Map<Long,Integer> stokens)
	{
		schedule = s;
		Iterator<SchedNode> its = s.timeline();
		this.dg = dg;
		max_state = s.length() - 1;

		// Candidate intervals for loop controllers: every sub-schedule plus the whole schedule,
		// walked in Interval.UBComp order so the first match below wins.
		TreeSet<Interval> subs = new TreeSet<Interval>(new Interval.UBComp());
		subs.addAll(s.sub_sched());
		subs.add(new Interval(s.start(),s.stop()));

		while (its.hasNext())
		{
			SchedNode n = its.next();
			PE pp = pes.get(n.pe());
			if (pp == null) {
				pp = new PE(n.pe().id, this);
				pes.put(n.pe(),pp);
			}
			pp.state(s.slot(n).lbound);
			pp.function(n.node().creator().i(), s.slot(n).length());
			pp.datum(n.node());

			Set<DEdge> preds = dg.preds(n.node());
			if (preds != null)
			{
				for (DEdge ss : preds)
				{
					Datum d = ss.sink;
					CPort pt = allocate(d.schednode(),pp);
					pp.add_input(pt,ss.attr);

				}
			}
			pp.alloc_output(allocate(n,pp));

			if (n.node().creator().loopcontroller())
			{
				// register the controller's output with the first (sub)schedule containing it
				Iterator<Interval> sit = subs.iterator();
				while (sit.hasNext())
				{
					Interval sub = sit.next();
					if (sub.contains(s.slot(n).lbound))
					{
						HashSet<CPort> controllers = loopcontrollers.get(sub);
						if (controllers == null)
						{
							controllers = new HashSet<CPort>();
							loopcontrollers.put(sub,controllers);
						}
						// The controller's output is the port the PE latches at its start plus
						// length; only the first containing interval receives it.
						controllers.add(pp.output(pp.state()+pp.length()));
						break;
					}
				}
			}
		}
		// Tag maps are linked into memory in the order tokens, stokens, atokens.
		for (Long tag : tokens.keySet())
		{
			mem.link_tag(tag,tokens.get(tag));
		}

		for (Long tag : stokens.keySet())
		{
			mem.link_stag(tag,stokens.get(tag));
		}

		for (Long tag : atokens.keySet())
		{
			mem.link_atag(tag,atokens.get(tag));
		}

	}

	public CPort alloc_port(Datum d, PE pp)
	{
		CPort pt = ports.get(d.schednode());
		if (pt == null) {
			pt = d.allocate(this,pp);
			ports.put(d.schednode(),pt);
		}
		return pt;
	}

	public CPort get_port(SchedNode sn)
	{
		return ports.get(sn);
	}

	/**
	 * Advances the simulation by one timestep: the loop below settles which loop is active,
	 * entering or leaving loops as needed, then the current state executes and state moves to
	 * next_state. When the outermost loop exits, fini is set and nothing executes.
	 */
	public void step() throws Pagefault
	{
		Integer next_state = 0;

		// First call after construction or reset: the bottom loop covers all states and owns the
		// base memory level.
		if (init)
		{
			state = 0;
			fini = false;
			init = false;
			loopstack = new LinkedList<Interval>();
			loopstack.push(new Interval(0,max_state));
			mem.push_memstack();
		}

		boolean commit = false;

		while (true)
		{

			Interval lc = loopstack.peek();
			// Only the first interval containing the state is considered; if it is not already
			// innermost it is entered with its own memory level and its controllers preset to 1 so
			// they do not read as an exit before they are computed.
			for (Interval ii : loopcontrollers.keySet())
			{
				if (ii.contains(state))
				{
					if (!ii.equals(lc))
					{
						loopstack.push(ii);
						lc = ii;
						mem.push_memstack();
						for (CPort cpp : loopcontrollers.get(lc))
						{
							cpp.value(1);
						}
					}
					break;
				}
			}

			// advance within the active loop, wrapping around to its lower bound
			next_state = (state + 1 - lc.lbound) % (lc.ubound + 1 - lc.lbound) + lc.lbound;
			// For lc = [2,5], state 3 gives (3+1-2)%4+2 = 4 and state 5 gives 4%4+2 = 2; a drop
			// marks a wrap-around and requests an extra memory commit after the step.
			if (next_state < state)
			{
				commit = true;
			}

			boolean exitLoop = false;

			// Any controller of the active loop holding 0 or -1 ends the loop; a null, not yet
			// written value does not.
			for (CPort pt : loopcontrollers.get(lc))
			{
				if (pt.peek() != null && (pt.peek().equals(0) || pt.peek().equals(-1)))
				{
					exitLoop = true;
				}
			}

			if (exitLoop)
			{
				// Leaving a loop commits and drops its memory level; an emptied stack means the
				// outermost loop ended and the run is finished.
				loopstack.pop();
				mem.commit_memstack();
				mem.pop_memstack();
				commit = false;

				if (loopstack.size() == 0)
				{
					fini  = true;
					return;
				}

				// We exited a loop, so continue right after it
				state = lc.ubound + 1;

				// If the loop ended at or past the enclosing loop's upper bound, the enclosing
				// loop wraps: its memory is committed and it restarts at its lower bound, and
				// continue rechecks controllers for the new state.
				if (state > loopstack.peek().ubound)
				{
					mem.commit_memstack();
					state = loopstack.peek().lbound;
				}
				continue;
			}
			break;
		}

		try
		{
			// The executed state is kept so utilisation counts PEs active in it, not in
			// next_state.
			int oldstate = state;
			step(state);
			state = next_state;
			mem.commit_memstack();
			// Each step adds all available PEs as unused, then moves length+1 slots per active PE
			// to used; e.g. 4 available and one active PE of length 2 gives used +3, unused +1.
			unused += available_pes;
			for (PE pe : pes.values()) {
				I fct = pe.function(oldstate);
				if (fct != null) {
					int inc = pe.length(oldstate)+1;
					used+=inc;
					unused-=inc;
				}
			}
		} catch (Pagefault e) {
			throw e;
		}


		// A wrap-around inside the active loop gets a second memory commit after the regular one.
		if (commit)
		{
			mem.commit_memstack();
			commit = false;
		}

	}

	/**
	 * Rewinds for another run: memory and port values are cleared, init makes the next step()
	 * rebuild the stacks, and runs counts resets.
	 */
	public void reset()
	{
		mem.reset();
		init = true;
		fini = false;
		state = 0;
		this.runs = this.runs+1;

		// Controllers return to null, which the exit check ignores.
		for (HashSet<CPort> ptSet : loopcontrollers.values()) {
			for (CPort pt : ptSet) {
				pt.value(null);
			}
		}

		for (CPort pt : mem.ports()) {
			pt.reset();
		}
	}

	public boolean fini() {
		return fini;
	}

	public int runs() {
		return runs;
	}

	public Mem mem()
	{
		return mem;
	}

	public DataGraph dg()
	{
		return dg;
	}

	public Schedule schedule()
	{
		return schedule;
	}

	public Integer getStateCount() {
		return max_state + 1;
	}

	/**
	 * Returns a new set sorted by PE id; the PE objects themselves are shared with the CGRA.
	 */
	public SortedSet<PE> getPEs() {
		TreeSet<PE> res = new TreeSet<PE>(new Comparator<PE>() {
			@Override
			public int compare(PE o1, PE o2) {
				return o1.id.compareTo(o2.id);
			}
		});

		res.addAll(pes.values());

		return res;
	}

	/**
	 * Returns the live map, so changes affect the simulation.
	 */
	public Map<Interval, HashSet<CPort>> getLoopcontrollers() {
		return loopcontrollers;
	}

	/**
	 * Lists, per timestep, each PE with inputs then: its operation and datum label, its input
	 * ports and the output port latched at timestep plus length; then memory contents and one
	 * controller port per loop interval.
	 */
	public String print_config(Integer state)
	{
		Formatter f = new Formatter();
		try {

		f.format("\nCGRA configuration:\n");

		for (int s=0; s<=max_state; s++)
		{
			f.format("Timestep %d\n",s);
			for (zentaren.synth.res.PE pe : pes.keySet())
			{
				PE pp = pes.get(pe);
				if (pp.inputs(s) == null) continue;
				f.format(" PE %s: \n",pp.id);

				if (pp.function(s) != null) f.format("  operation: %s    %s\n",pp.function(s), pp.datum(s).attr("label"));

				if (pp.inputs(s) != null)
				{
					for (Integer cp : pp.inputs(s).keySet())
					{
						f.format("  in: %s\n",(pp.inputs(s).get(cp)).print_port());
					}
				}

				if (pp.length(s) != null && pp.output(s+pp.length(s)) != null)
				{
					f.format("  out: %s\n",pp.output(s+pp.length(s)).print_port());
				}
			}
		}

		f.format("\n");

		f.format("%s",mem.print_mem());

		f.format("\n");

		f.format("Found loopcontrollers:\n");
		for (Interval ii : loopcontrollers.keySet())
		{
			f.format("  %s %s\n",loopcontrollers.get(ii).iterator().next().print_port(),ii);
		}
		return f.toString();
		} finally {
			f.close();
		}
	}

	public Integer state() {
		return state;
	}

	public Map<zentaren.synth.res.PE, PE> getPES() {
		return pes;
	}

	public int getAvailable_pes() {
		return available_pes;
	}

	public void setAvailable_pes(int available_pes) {
		this.available_pes = available_pes;
	}

	/**
	 * Percentage of PE slots in use over all steps so far; before any step both counters are zero
	 * and the result is NaN.
	 */
	public double getUtilisation() {
		double percent = 100*(double)used/(used+unused);
		return percent;
	}

	public ObjectHeap getHeap() {
		return heap;
	}
	
	@Override
	public String toString() {
		return method.getSMethodName()+":"+addr;
	}

}
