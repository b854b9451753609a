/*
 * Models a functional unit that runs a synthesized loop on a CGRA, driven by a queue of tokens and
 * a three-state cycle in nextTick. A PROCESS token in IDLE records the token's tag as a memory
 * offset and moves the unit to BUSY. In BUSY each tick steps the CGRA while read_port copies
 * incoming packets into CGRA memory at tag minus that offset; once the CGRA is finished and the
 * head token is no longer an input operation, the unit moves to SEND_DATA. There write_port reads
 * memory back out to output port 0 until a STOP token resets the CGRA and returns the unit to
 * IDLE. State changes go into next_state and take effect only at the start of the following tick,
 * while work/stall segments, active ticks and per-PE energy are gathered along the way.
 */
package zentaren.components;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;
import zentaren.energy.Energyconfiguration;
import zentaren.java.Method;
import zentaren.synth.GInterval;
import zentaren.synth.SynthData;
import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.PE;
import zentaren.synth.hw.Pagefault;
import zentaren.synth.model.I;
import zentaren.synth.model.LoopGraph;

public class NewSFU extends SimpleFU {
	/**
	 * Counts ticks that begin in a state other than IDLE; together with noInvokations (transitions
	 * into IDLE) it feeds getLoopTime.
	 */
	private int sfuTicks = 0;
	private int noInvokations = 0;
	private String synthTime;
	
	public void setSynthTime(String synthTime) {
		this.synthTime = synthTime;
	}
	
	public String getSynthTime() {
		return synthTime;
	}
	
	@Override
	public String getName() {
		// The class name with slashes turned into dots, then the method name, start and end
		// positions, joined by dashes; getLoopTime uses the same format.
		return this.method.getClassFile().getClassName().replace('/', '.')+"-"+this.method.getSMethodName()+"-"+this.startpos+"-"+this.end; 
	}
	
	public String getLoopTime() {
		String name= this.method.getClassFile().getClassName().replace('/', '.')+"-"+this.method.getSMethodName()+"-"+this.startpos+"-"+this.end;
		// Adding 0.005 before the string is cut to two decimals rounds half up: 1 active tick of
		// 150 total gives 0.6667 + 0.005 = 0.6717, shown as "0.67"; 12 of 400 gives 3.005, shown
		// as "3.00".
		String percent = Double.toString((double)sfuTicks / (double)c.cw().ticks() * 100.0 + 0.005);
		return name +"\t:: No Invocations: "+noInvokations+" :: Active Ticks: "+sfuTicks+" ("+percent.substring(0, percent.indexOf('.')+3)+"%)";
	}
	
	ArrayList<String> loopType = new ArrayList<String>();
	/**
	 * Rebuilds the list on each call, one "name, two tabs, type" line per loop, using the loop's
	 * own start and stop addresses; HashMap key order is unspecified, so the lines come in no
	 * fixed order.
	 */
	public void setLoopType(HashMap<LoopGraph.Loop, SynthData.LoopType> type) {
		resetLoopType();
		for (LoopGraph.Loop loop : type.keySet()) {
			String name= this.method.getClassFile().getClassName().replace('/', '.')+"-"+this.method.getSMethodName()+"-"+loop.start_addr+"-"+loop.stop_addr;
			loopType.add(name + "\t\t"+ type.get(loop));
		}
	}
	
	public void resetLoopType() {
		loopType = new ArrayList<String>();
	}
	
	public ArrayList<String> getLoopType() {
		return loopType;
	}

	/**
	 * One run of consecutive ticks that were all sleeping or all working, with length as the
	 * closed tick interval.
	 */
	private class SleepProfile {
		public SleepProfile(boolean s,GInterval len) {
			sleep = s;
			length = len;
		}
		public boolean sleep;
		public GInterval length;
	}
	
	public static IOFacility tracer = IOManager.get().acquiref("synthesis", "stdout", "stdin");
    private CGRA cgra;
    
    private Method method;
    private int tsID;
    private State next_state;
    private long tagoffset;
    private final int startpos, end;
    private DataPacket outdata;
    private Long long_readbuf;
    private Long long_writebuf;
    private long cur_tick;
    private Integer length;
    private Integer address;
    private LinkedList<SleepProfile> profile;
    private IOFacility dbg; 
    private boolean read_finished;
	private boolean removed;
	private Integer stepped; // the CGRA state stepped in this tick, null if none
    /*
     * Operation Constants
     */
    public static final int PROCESS = 0x0001;
    public static final int IN_DATA32 = 0x0002;
    public static final int IN_DATA64 = 0x0004;
    public static final int IN_DATA = 0x0008;
    public static final int OUT_DATA32 = 0x0010;
    public static final int OUT_DATA64 = 0x0020;
    public static final int OUT_DATA = 0x0040;
    public static final int OUT_DATA_A64 = 0x0050;
    public static final int STOP = 0x0080;
    
    /**
     * Builds a unit without a core, with the fixed name "sfu_" and zero start and end positions.
     */
    private NewSFU() {
        super(null, 200, 20, "sfu_",0,0);
        startpos = 0; end = 0;
    }

    public CGRA getCGRA() {
    	return cgra;
    }
    
    /**
     * start and stop become startpos and end, which identify the loop in every name; the token-set
     * id taken from the core gives the unit name "sfu_<id>".
     */
    public NewSFU(Core c, CGRA cgra, int start, int stop, Method m) {
        super(c, 200, 20,null,1,1);
        this.cgra = cgra;
        this.method = m;
        tsID = c.nextSynthTokensetID();
        name = "sfu_"+tsID;
        // input ports
        inports = new Port[2];
        inports[0] = new Port(c,this,1,0); // 0: for data
        inports[1] = new Port(c,this,1,1); // 1: for length!
        // output ports
        outports = new Port[1];
        outports[0] = new Port(c, this, 20, 0); // 0: for data
        // initial state should be "idle", next state equals current state.
        state = State.IDLE;
        next_state = state;
        startpos = start;
        end = stop;
        finishTime = Integer.MAX_VALUE;
        dbg = IOManager.get().getf("simdbg");
        length = 0;
        address = 0;
        profile = new LinkedList<SleepProfile>();
    }
    
    /**
     * One line per segment with the interval and its tick count ubound - lbound + 1, so [10,14]
     * counts 5.
     */
    private String print_profile() {
        Formatter f = new Formatter();
        try {
        	f.format("Activity profile:\n");
        	for (SleepProfile p : profile) {
        		if (p.sleep){
        			f.format("%s %5d – sleeping\n",p.length,p.length.ubound - p.length.lbound + 1);
        		} else {
        			f.format("%s %5d – working\n",p.length,p.length.ubound - p.length.lbound + 1);
        		}
        	}
        	return f.toString();
        } finally {
            f.close();
        }
    }

    public void print_schedule(IOFacility schedules) {
        cgra.schedule().printToIOFacility(schedules);
    }
    
    /**
     * If the last segment has the same kind, it is removed and re-added with its upper bound moved
     * to tick; otherwise a one-tick segment is appended. Working at 5 and 6, then stalled at 7,
     * gives [5,6] working and [7,7] sleeping.
     */
    private void tick_profile(boolean sleepy, long tick) {
        SleepProfile newp = new SleepProfile(sleepy,new GInterval(tick,tick));
        if (profile.size() != 0 && profile.getLast().sleep == sleepy) 
            newp = profile.removeLast();
        newp.length = new GInterval(newp.length.lbound,tick);
        profile.add(newp);
    }

    /**
     * Handles all communication on output port 0
     * OUT_DATA32 -> write data from memory to port
     * OUT_DATA64 -> write data from memory to port
     * STOP -> set next_state to idle, reset CGRA, set profile
     */
    private void write_port() {
        Port p = outports[0];
        if (tokenList.isEmpty()) throw new IllegalArgumentException("Empty token queue while sending data");
        Token tok = tokenList.getFirst();
        // There is data that should be send
        if (outdata != null) {
            // There is space in the buffer
            if (!p.bufferFull()) {
                p.queueOutput(outdata);
                outdata = null;
                // advance the array index
                if (tok.getOperation() == OUT_DATA) {
                    address++;
                }
            }
            return;
        }
        switch (tok.getOperation()) {
        case OUT_DATA32:
            // prepare data
            outdata = new DataPacket(tok.incTag(),
                    (Integer) cgra.mem().read(tok.getTag()-tagoffset),
                    tok.getTargetFunctionalUnit(),tok.getPort());
            // There is space in the buffer
            if (!p.bufferFull()) {
                p.queueOutput(outdata);
                outdata = null;
            }
            nextToken();
            break;
        case OUT_DATA64:
            // A 64-bit value goes out as two 32-bit packets over two calls, upper half first and
            // lower half with tag incTag()+1, and the token advances only after the second;
            // 0x0000000100000002 sends 1, then 2.
            if (long_writebuf == null) {
                // first long write
                long_writebuf = (Long) cgra.mem().read(tok.getTag()-tagoffset);
                outdata = new DataPacket(tok.incTag(),
                        (int)(long_writebuf >> 32),
                        tok.getTargetFunctionalUnit(),tok.getPort());
            } else {
                // second long write
                outdata = new DataPacket(tok.incTag()+1,
                        long_writebuf.intValue(),
                        tok.getTargetFunctionalUnit(),tok.getPort());
                long_writebuf = null;
                nextToken();
            }
            // There is space in the buffer
            if (!p.bufferFull()) {
                p.queueOutput(outdata);
                outdata = null;
            }
            break;
		// The transition to IDLE takes effect next tick; a closing sleep entry is added, then the
		// profile is replaced so the next invocation starts with an empty one.
		case STOP:
            next_state = State.IDLE;
            nextToken();
            // reset buffers
            cgra.reset();
            tick_profile(true,cur_tick);
            profile = new LinkedList<SleepProfile>();
            break;
        default:
            throw new IllegalArgumentException("Illegal Operation "+
                    op_text(tok.getOperation())+" while sending data");
        }
    }

    /**
     * Communication on port 0
     * IN_DATA32 -> write data to memory
     * IN_DATA64 -> write data to memory
     * IN_DATA -> write data to memory with offset
     * Default -> set read_finished, so that CGRA can continue execution
     * 
     * Communication on port 1
     * IN_DATA -> get length of write burst
     */
    private void read_port() {
        Port p = inports[0];
        // Cleared on each call, so it is true only while the head token is not an input operation;
        // BUSY uses it to decide when to leave for SEND_DATA.
        read_finished = false;
        if (tokenList.isEmpty()) throw new IllegalArgumentException("Empty token queue while reading data");
        switch (tokenList.getFirst().getOperation()) {
        case IN_DATA32:
            if (p.bufferEntries() == 0) return;
            DataPacket packet = p.getBufferEntry(0);
            // The memory key is relative to the PROCESS tag: with tagoffset 1000, a packet tagged
            // 1003 lands at key 3.
            cgra.mem().write(new Long(packet.getTag()-tagoffset), packet.getData());
            nextToken();
            break;
        case IN_DATA64:
            if (p.bufferEntries() == 0) return;
            packet = p.getBufferEntry(0);
            // The first packet supplies the upper 32 bits. The second is masked with 0xFFFFFFFF so
            // its sign does not spread into the upper half: 1 then -1 yields 0x1FFFFFFFF, not -1.
            if (long_readbuf == null) {
                // First long
                // Store the upper half of the value into the buffer
                long_readbuf = new Long(((long)packet.getData()) << 32);
            } else {
                // Second long
                // Write data to memory
                cgra.mem().write(new Long(packet.getTag()-tagoffset),
                        new Long(long_readbuf | (0xFFFFFFFFl & (long)packet.getData())));
                long_readbuf = null;
                nextToken();
            }
            break;
        case IN_DATA:
            if (p.bufferEntries() == 0) return;
            packet = p.getBufferEntry(0);
            // length is read from port 1 once per IN_DATA token, and address counts the elements
            // written; a length of 3 writes indices 0, 1 and 2, then the token advances.
            if (length.equals(0)) {
                // We need new length and address information
                if (inports[1].bufferEntries() == 0) return;
                length = inports[1].getBufferEntry(0).getData();
                inports[1].deleteDataPacket();
                address = 0;
            }
            // If we need more data
            if (length > address) {
                // Write data to memory
                cgra.mem().write_a(new Long(packet.getTag()-tagoffset),
                        address,packet.getData(),false);
                address++;
            }
            // All data has been received
            if (length <= address) {
                length = 0;
                nextToken();
            }
            break;
        // Any other head operation ends reading without consuming a packet.
        default:
            read_finished = true;
            return;
        }
        // Consume the input packet
        p.deleteInputDataPacket();
    }

    public boolean nextTick(long tick) {
    	// Checked against the previous tick's state, before next_state is applied.
    	if (state != State.IDLE) sfuTicks++;
    	// every received bus transfer has to be acknowledged:
        acknowledgeBusTransfers();
        cur_tick = tick;
        // enforce transition
        if (state != next_state) {
        	dbg.printf("--- SFU Transition from %s to %s ---\n", state, next_state);
        	if (next_state == State.IDLE) noInvokations++;
        }
        state = next_state;
        stateStatistics.up(state); // update state statistics!
        switch (state) {
        case IDLE:
            if (!tokenList.isEmpty()) {
                // The token is consumed before its operation is checked; anything but PROCESS
                // throws.
                Token tok = tokenList.getFirst(); 
                nextToken();
                int op = tok.getOperation();
                switch(op) {
                case PROCESS:
                    next_state = State.BUSY;
                    // Shift tags to fit into cgra mem model
                    tagoffset = tok.getTag();
                    break;
                default:
                    throw new IllegalArgumentException("Illegal Token found in SFU "+
                            this+ " in state IDLE: "+op_text(op));
                }
            }
            break;
        case BUSY:
            // Records the CGRA state before stepping so getEnergyConsumptionOnTick charges the PEs
            // for that state; it is null once the CGRA is finished.
            stepped = cgra.fini() ? null : cgra.getState();
            if (!cgra.fini()) {
                try {
                    cgra.step(); // Tell CGRA we want to perform a step
                    tick_profile(false,tick);
                } catch (Pagefault e) { // CGRA stalls
                    tick_profile(true,tick);
                }
            } else {
                // Wait for SEND_DATA phase when read is finished
              if (read_finished) {
            	  cgra.getDebugController().onHalt(cgra);
                  next_state = State.SEND_DATA;
                  tick_profile(true,tick);
                  break;
              }
            }
            // Reading runs alongside stepping. A Pagefault here skips the packet deletion, so the
            // same packet is read again on a later tick.
            try { read_port(); } catch(Pagefault p) { break; }
            break;
        case SEND_DATA:
            write_port();
            break;
        }
        // True when no tokens remain queued.
        return (tokenList.size() == 0);
    }

    public Method getMethod() {
    	return method;
    }

	public int getTsID() {
		return tsID;
	}
	
	public int getStartPos() {
		return this.startpos;
	}

	@Override
	public DataPacket getOutputData() {
		return outdata;
	}

	public int runs() {
		return cgra.runs();
	}

	public ArrayList<String> getContextInformation() {
		return null;
	}

	public void printContextInformation() {
		
	}

	public int[] getComplexOperandInformation() {
		return null;
	}

	public void printComplexOperandInformation() {
		
	}

	public void printCompressedOperandInformation() {
		
	}

	public void printDetailedOperandInformation() {
		
	}

	public int getNumberOfRelevantStates() {
		return 0;
	}

	@Override
	public void sendResult() {
		
	}

	@Override
	public void scanInputPorts() {
		
	}

	@Override
	public int determineOperandNumber() {
		return -1;
	}

	@Override
	public int determineFinishTime() {
		return 0;
	}

	public int getOperand(int opnum, int opword) {
		return 0;
	}

	@Override
	public void migrateFrom(SimpleFU oldFU) {
		throw new IllegalArgumentException("Migration not implemented");
	}

	/**
	 * Removal requires empty buffers on every non-null port, the IDLE state and an empty token
	 * queue.
	 */
	public boolean isSafeToRemove() {
		for (Port p : this.getPorts()) {
			if (p != null) {
				if (p.bufferEntries() > 0) {
					return false;
				}
			}
		}
		if (this.getState() != State.IDLE) return false;
		if (!this.tokenList.isEmpty()) return false;
		return true;
	}

    public String op_text(int op) {
        switch (op) {
            case PROCESS:     return "PROCESS";
            case IN_DATA32:   return "IN_DATA32";
            case IN_DATA64:   return "IN_DATA64";
            case IN_DATA:     return "IN_DATA";
            case OUT_DATA:    return "OUT_DATA";
            case OUT_DATA_A64:return "OUT_DATA_A64";
            case OUT_DATA32:  return "OUT_DATA32";
            case OUT_DATA64:  return "OUT_DATA64";
            case STOP:        return "STOP";
            default:          return "<UNKNOWN>";
        }
    }
    
	public boolean isRemoved() {
		return removed;
	}
	
	public void setRemoved() {
		removed = true;
	}

	@Override
	public void setConfigfile(Energyconfiguration setConfig) {
		this.ec = setConfig;		
	}

	@Override
	public Energyconfiguration getEnergyConfiguration() {
		return this.ec;
	}

	@Override
	public void setConfigfile(FunctionalUnit fu) {
	}

	@Override
	public List<Field> getStates() {
		
		      System.out.println(I.values());
		      return null;

    }

	/**
	 * Every constant of I, in declaration order.
	 */
	public List<I> getStatesNewSFU(){
		List<I> instructions = new ArrayList<I>();
		for (I enu : I.values()) {
			instructions.add(enu);
		}
		return instructions;
	}
	public CGRA getcgra() {
		return this.cgra;
	}

	@Override
	public boolean isActive() {
		return isactive;
	}

	public void setactive(boolean active) {
		this.isactive = active;
	}

	// Sums the energy of all PEs of the CGRA plus NOP energy for the unused ones
	@Override
	public double getEnergyConsumptionOnTick() {
		double pe_consumption = 0;
		for (PE pe : this.cgra.getPEs()) {
			I f = pe.function(stepped);
			pe_consumption += f == null ? ec.getNOPConsumption() : ec.getEnergyConsumption(f.hashCode());
		}
		// With 16 available PEs and 12 placed, 4 more NOP charges are added.
		pe_consumption += (this.cgra.getAvailable_pes() - this.cgra.getPEs().size()) * ec.getNOPConsumption();
		return pe_consumption;
	}
	
	public boolean PEWaste() {
		// Uses integer division for half: with 16 available, 9 unused gives 9 > 8 and true, and 8
		// unused gives false; with 15 available, half is 7.
		if((this.cgra.getAvailable_pes() - this.cgra.getPEs().size())>(this.cgra.getAvailable_pes()/2)) 
		return true;
		else
		return false;
	}
	
	public double getUtilisation() {
		return this.cgra.getUtilisation();
	}
}
