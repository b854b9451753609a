package zentaren.synth.hw;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import zentaren.components.ObjectHeap;
import zentaren.synth.model.I;
import zentaren.synth.model.datum.Datum;

/**
 * Processing element.
 * PE implements a proc element with input, working,
 * and output ports. Inputs, functions, lengths, datums and outputs
 * are kept per state.
 */
public class PE {
	// internal ports
	/**
	 * input ports
	 */
	private Map<Integer,HashMap<Integer,CPort>> inputs;
	
	/**
	 * datums assigned to instance, per state
	 */
	private Map<Integer,Datum> datums;
	
	/**
	 * cgra we are running in (for heap access)
	 */
	private CGRA cgra;
	

	/**
	 * outgoing ports, connected to input ports of consumers.
	 * keys are virtual.
	 */
	private Map<Integer,CPort> output;
	
	/**
	 * State of the last step that actually ran a function.
	 */
	private Integer fstate;
	
	private Map<Integer,I> functions;
	
	private Integer state;
	
	/**
	 * length of [state]> operation
	 */
	private Map<Integer,Integer> lengths;
	
	/**
	 * State at which the last result is ready: the step's state plus its length.
	 */
	private Integer latch_output;
	
	public final String id;

	/**
	 * Constructs a new PE with all belonging stuff.
	 * @param id string identifying this PE as the CGRA resource file does
	 */
	public PE(String id, CGRA parent) {
		this.cgra = parent;
		
		this.inputs = new HashMap<Integer,HashMap<Integer,CPort>>();
		
		this.functions = new HashMap<Integer,I>();
		this.datums = new HashMap<Integer,Datum>();
		this.output = new HashMap<Integer,CPort>();
		this.state = null;
		this.id = id;
		this.lengths = new HashMap<Integer,Integer>();
	}
	
	public void state(Integer s) {
		this.state = s;
	}
	
	public Integer state() {
		return this.state;
	}
	
	public void function(I f,Integer len) {
		// Stored under the current state; before state(...) is called, that is the null key.
		this.functions.put(this.state,f);
		this.lengths.put(this.state,len);
	}
	
	/**
	 * Provides the function this PE executes.
	 * @return Instruction this PE represents.
	 */
	public I function(Integer state) {
		return this.functions.get(state);
	}
	
	/**
	 * Gets functions hash map
	 * @return functions hash map
	 */
	public Map<Integer,I> getFunctions() {
		return functions;
	}
	
	/**
	 * Executes the function on the data and places
	 * the output in <code>output</code>.
	 */
	public void step(Integer state) throws Pagefault {
		I f = functions.get(state);
		if( f != null ){
			// Inputs must exist for this state and use keys 0..n-1; a gap leaves a null in ins and
			// the highest key is never read.
			CPort[] ins = new CPort[ inputs.get(state).size() ];
			for (int i=0;i<ins.length;i++) {
				ins[i] = inputs.get(state).get(i);
			}
			// Outputs are keyed by the ready state: state 3 with length 2 writes to key 5, and
			// write_back(5) releases it.
			CPort outPort = output.get(state+lengths.get(state));
			f.calculate(ins, outPort);
			// The latch moves only when a function ran; states without one keep the previous
			// latch.
			latch_output = state+lengths.get(state);
			fstate = state;
		}
	}
	int cnt=0;
	/**
	 * Releases eventual content into memory if the last result was
	 * latched for <code>state</code>.
	 */
	public void write_back(Integer state) throws Pagefault {
		// Releases only at the exact latched state; write_back for any other state does nothing.
		if (latch_output!=null&&latch_output.equals(state)) {
			CPort op = output.get(state);
			// A latched state without an output is a RuntimeException, not a Pagefault.
			if( op==null ) throw new RuntimeException("Output port must not be null.");
			op.release();
		}
	}
	
	/**
	 * Returns at which port this PE has pushed the last result
	 * @return state of the output port, or null if nothing was pushed yet
	 */
	public Integer latch_output() {
			return latch_output;
	}
	
	public Integer fstate() {
		return fstate;
	}
	
	/**
	 * Adds a new input port for this PE in the current state.
	 * @param inport port to add (ignored if null)
	 * @param pos 1-based position, or null for the first position
	 */
	public void add_input(CPort inport, Integer pos) {
		if (inport==null) return;
		HashMap<Integer,CPort> portMap = inputs.get(state);
		if (portMap==null) {
			portMap = new HashMap<Integer,CPort>();
			inputs.put(state, portMap);
		}
		// Positions are 1-based, so null and 1 both land in slot 0 and the later call overwrites
		// the earlier one.
		if (pos==null) portMap.put(0, inport);
		else portMap.put(pos-1, inport);
	}
	
	/**
	 * Length of current state
	 * @return length of current state
	 */
	public Integer length() {
		return length(state);
	}
	
	/**
	 * Provides the length of state <code>s</code>
	 * @param s state to get info for
	 * @return length of state <code>s</code>
	 */
	public Integer length(Integer s) {
		return this.lengths.get(s);
	}

	/**
	 * input port list of the current state
	 * @return input ports
	 */
	public HashMap<Integer,CPort> inputs() {
		return inputs.get(state);
	}
	
	public HashMap<Integer,CPort> inputs(Integer state) {
		return inputs.get(state);
	}

	/**
	 * adds a datum to the processing datum list for the current state
	 */
	public void datum(Datum d) {
		datums.put(state, d);
	}
	
	public Datum datum(Integer state) {
		return this.datums.get(state);
	}

	/**
	 * output port of the current state
	 * @return output port
	 */
	public CPort output() {
		return output.get(state);
	}
	
	public CPort output(Integer state) {
		return output.get(state);
	}

	/**
	 * allocates output ports if not set, returning it. always returns non-null port
	 * @return output port
	 */
	public CPort alloc_output() {
		return alloc_output(null);
	}

	/**
	 * allocates output ports if not set, returning it. this function
	 * should only be used by control ports to align the positions with
	 * their i/o ports
	 * @param pt port to set (may be null, then a new port is created)
	 * @return output port
	 */
	public CPort alloc_output(CPort pt) {
		CPort cp;
		// Needs a length for the current state (set via function) or the unboxing fails. An
		// existing port is returned and pt is ignored; only a newly created CPort is attached to
		// this PE.
		if( (cp=output.get(state+lengths.get(state)))==null ) {
			cp = pt;
			if( cp==null ) {
				cp = new CPort();
				cp.pe(this);
			}
			output.put(state+lengths.get(state),cp);
		}
		return cp;
	}
	
	/**
	 * stringifies this PE for debug purposes.
	 * @return string version of PE
	 */
	public String printPE() {
		Formatter f = new Formatter();
		try {
			f.format("Input Ports:\n");
			if (inputs!=null) {
				for (Integer i : inputs.keySet()) {
					for (Integer j : inputs.get(i).keySet()) {
						f.format("  %d %d: %s\n", i,j,inputs.get(i).get(j).instanceId);
					}
				}
			}
			f.format("Output Ports:\n");
			// Errors while listing outputs are reported and swallowed, so the input section is
			// still returned.
			try {
				if (output!=null) {
					for (Integer i : output.keySet()) {
						f.format("  %d %s\n", i,output.get(i).instanceId);
					}
				}
			} catch (Exception e) {
				System.out.println("peenner "+e.getClass());
			}

			return f.toString();
		}
		finally {
			f.close();
		}
	}
	
	/**
	 * Returns the heap from parent CGRA
	 * @return heap
	 */
	public ObjectHeap getHeap() {
		// Requires a parent CGRA; a PE built with null has no heap.
		return cgra.getHeap();
	}
}
