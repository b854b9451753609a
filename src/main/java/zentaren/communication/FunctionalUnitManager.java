package zentaren.communication;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import zentaren.application.BreakpointCmd;
import zentaren.application.CliCommand;
import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.components.ALU;
import zentaren.components.AddressUnit;
import zentaren.components.BusStructure;
import zentaren.components.FALU;
import zentaren.components.FunctionalUnit;
import zentaren.components.IALU;
import zentaren.components.IOUnit;
import zentaren.components.JavaTokenMachine;
import zentaren.components.JumpUnit;
import zentaren.components.LocalVarMemory;
import zentaren.components.NewSFU;
import zentaren.components.ObjectHeap;
import zentaren.components.SimpleFU;
import zentaren.components.StackMemory;
import zentaren.components.ThreadContextMemory;
import zentaren.debugger.DebugController;
import zentaren.java.ByteCode;
import zentaren.java.ClassFile;
import zentaren.java.Method;
import zentaren.synth.HardGen;
import zentaren.synth.SequenceNotSynthesizeableException;

/**
 * The FunctionalUnitManager manages the global FunctionalUnit list.
 * All FunctionalUnits are registered here, they can be accessed and the whole
 * ZentaRen Cores FunctionalUnits can be synchronized and ticked over this list.
 * <p>
 * TODO List
 * <ul>
 *   <li>Add a codecache that caches all synthesized bytecode, so the bytecode has not to be patched for a second execution of a synthesized bytecode-section
 * </ul>
 * 
 */
public class FunctionalUnitManager {

	/**
	 * The RepeatedTask that synchronizes every FU on the list.
	 */
	private class FumTask extends RepeatedTask {
		/**
		 * Period 1, so this task runs on every clock tick. It signals "fullstop" only when
		 * nextTick reports that every functional unit is ready.
		 */
		public FumTask() {
                    super(1);  
                }

		public void run(long ticks) {  
                    if (nextTick(ticks)) {
			c.signal("fullstop");
                    }
		}
	}
 	/**
 	 * Runs every profilingInterval ticks (125 unless changed before construction). When synthesis
 	 * is enabled, it evaluates candidates first and then removes replaced SFUs.
 	 */
 	private class CheckSynthTask extends RepeatedTask {
		public CheckSynthTask() {
                    super(profilingInterval);
		}

		public void run(long ticks) {
                    if (c.synthesis()) {						
                        evaluateSynthesisPossibilities();
                        removeOldSfus();
                    }

		}
	}
	
	/**
         * The RepeatedTask that make a breakpoint after every tick. 
         */
        private class BreakTask extends RepeatedTask {
            private BreakpointCmd b;
	    
            /**
             * The per-tick "step" breakpoint is created inactive. It only stops the simulation
             * once enabled through its command.
             */
            public BreakTask() {  
                super(1); 
		b = new BreakpointCmd("step", c, IOManager.stdio(), "stop simulation every tick");
                b.active(false);
	    }
	    
            public void run(long ticks) {
                b.tick();
            }
        }
	
	/**
	 * Registers the "fuman" command, which prints name, id and state of every registered unit.
	 */
	private class InsState extends CliCommand {
		
		public InsState() {
			super("fuman");
			cd().register(this);
		}
		
		public Boolean run(Object... args) {
			ins_state();
			return true;
		}
	}

	
	/**
	 * the FunctionalUnit list
	 */
	private List<FunctionalUnit> functionalUnits;
	/**
	 * Synthesized Functional Units
	 */
	private List<NewSFU> synthUnits;
	
	/**
	 * List of all SFUs that must be removed after synthesizing a new one 
	 */
	private List<NewSFU> synthUnitsToRemove = new LinkedList<>();
	
	/**
	 * Synthesized Functional Units that are not executed yet 
	 */
	private List<NewSFU> newSFUs;
	
	/**
	 * The one SFU that cgraActivityCheck keeps active even when it is safe to remove.
	 */
	private NewSFU activeNewSFU;
	
	/**
	 * References to certain FunctionalUnits
	 */
	private JavaTokenMachine machine;
	private StackMemory opstack;
	private StackMemory methstack;
	private ObjectHeap objheap;
	private LocalVarMemory lvmem;
	private AddressUnit addressunit;
	private JumpUnit jumpunit;
	private ThreadContextMemory tcmem;
	private IOUnit iounit;
	/**
	 * Static and shared by all instances. The constructor and reset() replace it with a new empty
	 * list.
	 */
	static List<ALU> alus;

	private Core c;
	private Allocator allocator;
	private IOFacility iof;

		
	/**
	 * Field initializers run before the constructor body, so CheckSynthTask sees this value when
	 * it is created there.
	 */
	private int profilingInterval = 125;
	
	/**
	 * Null until init() runs. The comparison in evaluateSynthesisPossibilities unboxes it, so
	 * init() must run before the first synthesis check.
	 */
	private Double synthesis_threshold;
		
	/**
	 * bool that indicates whether some unit is waiting for being synthesized 
         */
        private boolean waiting;
	private Method synthMethod;          
	private ClassFile synthClass;        
	private int synthClassIndex;         
	private BreakpointCmd bb;
        
        /**
         * Maps a token set id to the 4 original bytecode bytes overwritten by the
         * synthesized-invoke patch. removeOldSfus uses them to restore the code.
         */
        private HashMap<Integer, byte[]> oldcodes = new HashMap<>();
	
	private DebugController debugController;
	
	
	/**
	 * Constructor.
	 * This sets a new List for the FUs.
	 */
	public FunctionalUnitManager(Core c, DebugController debugController) {
		functionalUnits = new LinkedList<>();
		
		newSFUs = new LinkedList<>();
		
		synthUnits = new LinkedList<>();
		
		
		FunctionalUnitManager.alus = new LinkedList<>();
		
		/*
		 * Reference to the current Core
		 */
		this.c = c;
		
		this.debugController = debugController;

		/**
		 * Registers the Tasks for evaluating the synthesis possibilities, ticking and stepping
		 */
		c.cw().register(new CheckSynthTask());
		c.cw().register(new FumTask());
		c.cw().register(new BreakTask());

		// Starts as the core's allocator; setAllocator can replace it later.
		allocator = c.alc();
		
		new InsState();
		iof = IOManager.get().acquiref("simio", "stdout", "stdin");
		bb = new BreakpointCmd("fuman", c, IOManager.get().getf("stdio"),
				"breakpoint after synthesis of a new functional unit");
		bb.active(false);

		
	}
	
	/**
	 * Clears the unit lists and resets the token machine, so a token machine must already be
	 * registered. oldcodes, synthUnitsToRemove and waiting keep their values.
	 */
	public void reset() {

		functionalUnits =  new LinkedList<>();

		 newSFUs = new LinkedList<>();

		synthUnits = new LinkedList<>();
		FunctionalUnitManager.alus = new LinkedList<>();

		machine.reset();
	}
	
	public void init() {
		synthesis_threshold = (Double) c.cf().getv("SYNTHESISBARRIER");

	}

    
	/**
	 * Selects the method with the best jump statistic over all classes and,
	 * if its percentage exceeds the synthesis threshold, marks it as
	 * waiting for synthesis.
	 */
	private void evaluateSynthesisPossibilities() {
		// The comparison is strict and percent starts at 0. So on ties the earlier class wins, and
		// a method at 0 percent is never chosen. With no classes, nothing is marked.
		ClassFile[] classes = machine.getClasses();
		Method leader = null;
		float percent = 0;
		for (int i = 0; i < classes.length; i++) {
                    classes[i].calculateMostEfficientJumpStatMethod(machine
		    					.getNumByteCodes());
                    float currper = classes[i].getBestPercentage();
                    if (currper > percent) {
                            percent = currper;
                            leader = classes[i].getBestMethod();
                    }
		}
		
		// The percentage must strictly exceed the threshold. A pending synthesis is then carried
		// out at the start of the next nextTick.
		if(leader != null && (percent > synthesis_threshold)) {
                    waiting = true;
                    synthMethod = leader;
                    synthClass = synthMethod.getClassFile();
                    synthClassIndex = getTokenMachine()
		    					.getClassFileIndexByClassFile(synthClass);
		}

	}

	/**
	 * This method is responsible for synchronizing the functional units
	 * (i.e. to ensure that only when all FUs have finished
	 * their cycle the next cycle starts), being responsible for carrying out
	 * whatever synthesis has been initiated and communicating over the bus.
	 * 
	 * @param ticks The current tick.
	 */
	public boolean nextTick(long ticks) {
		// Pending synthesis is handled before any unit ticks this cycle.
		if (waiting) {
			int start = synthMethod.getBestJumpStat().getStart();
			int end = synthMethod.getBestJumpStat().getEnd();
			byte[] code = synthMethod.getCode();
			if (HardGen.SYNTHLOG) {
				try {
					IOManager iom = IOManager.get();

					iom.newout("code", new FileOutputStream("log/"
	    										+ synthMethod.getClassFile().getClassName().replace('/',
	    												'.') + "-" + synthMethod.getSMethodName() + "-"
	    										+ start + "-" + end + "-code"));
					IOFacility f = iom.newf("code", "code", "stdin");
					// Steps by operand count plus one opcode byte. copyOfRange zero-pads past the
					// array end, so the last instructions still get 4 bytes.
					for (int i = start; i <= end; i += ByteCode
	    								.getParamCount(code[i]) + 1) {
						f.println(i
	    									+ ":"
	    									+ ByteCode.mnemonic(Arrays.copyOfRange(code, i, i + 4)));
					}
					iom.rmf("code");
				} catch (Throwable e) {
					// logging failures are ignored
				}
			}
			long endtime, starttime = 0;
	
			try {
	
				// The patch overwrites bytes start..start+3. If those are partly fetched, or the
				// sequence is not safe, waiting stays true and the attempt repeats on the next
				// tick.
				if (synthMethod.getBestJumpStat().safeToSynthesize()
	                                && (!machine.isPartlyFetched(start, start + 4))) {
	
					int tsid = 0;
					// Cleared before generation. A failure below therefore never retries the same
					// candidate in a loop.
					waiting = false;
					// An already locked window is only marked, not blocked, and no new SFU is
					// built.
					if (! synthMethod.isSequenceLocked(start, end)) { 
						// create new SFU for the Bytecode-window that should
						// be synthesized
						NewSFU nsfu = null;
	
						HardGen hhg = null;
	
						starttime = System.nanoTime();
						hhg = new HardGen(c, synthMethod, synthClassIndex);
						nsfu = hhg.generate();
						
						// DEBUG: breakpoint
						bb.tick();
						
						// add newly generated SFU to
						// synth energy calculation table in core
						c.hwSynthEnergy(nsfu);
						
						// register newly generated SFU to
						// functional unit manager
						registerSynthesizedFunctionalUnit(nsfu);
						
						// add newly generated TokenSet to
						// jtm
						machine.addSynthTokenSet(tsid = nsfu.getTsID(), hhg
								.getTokenSet());
						
						if (iof.active()) {
							iof.println(" Tick: " + ticks + " build SFU: " + nsfu
									+ " for BC-Sequence: " + start + " to " + end
									+ " in " + synthMethod.getSMethodName() + ":"
									+ synthMethod.getClassFile().getClassName() + "\n");
						}

						// Units replaced by the new SFU are only queued here. removeOldSfus
						// removes them once each is safe to remove.
						synthUnitsToRemove.addAll(hhg.UnitsToRemove());
						String byteCodeDump = hhg.dumpSynthesizedByteCode();
						debugController.onSynthesis(nsfu, byteCodeDump);

						
						if (iof.active()) {
							iof.printf("patching %d to %d\n", start, end);
						}

						// Patch layout: opcode -2, the low byte of tsid, then jumpDest as a
						// big-endian 16-bit value. Example: end 40 gives jumpDest 43, written as
						// bytes 0 and 43. Values above 65535 lose their high bits.
						int jumpDest = end + 3;
						// Must be saved before the overwrite below, keyed by tsid, so the original
						// 4 bytes can be restored later.
						oldcodes.put(tsid, Arrays.copyOfRange(code, start,
								start + 4));
	
						if (iof.active()) {
							iof.printf("patching %d to %d\n", start, end);
						}

						// patch in the synthesized-invoke opcode with token set id and jump destination
						code[start + 0] = -2;
						code[start + 1] = (byte) tsid;
						code[start + 2] = (byte) (jumpDest >> 8);
						code[start + 3] = (byte) (jumpDest);

						// Locking makes a later pick of the same window take the else branch
						// instead of synthesizing again.
						synthMethod.addLockedSequence(start, end);
						synthMethod.markBestJump();
						synthMethod.blockBestJump();
						endtime = System.nanoTime();
						nsfu.setSynthTime(tsid +" :: "+synthMethod.getClassFile().getClassName().replace('/', '.') + "-"
								+ synthMethod.getSMethodName() + "-" + start
								+ "-" + end + " ("
								+ hhg.getigraph().getInstructionCount()
								+ " instructions):\t"
								+ ((endtime - starttime) / 1e6)
								+ " milliseconds");
					}
					else {
						// sequence already SFU'd therefore passing on 
						synthMethod.markBestJump();						
					}
				}
			} 
			catch (SequenceNotSynthesizeableException snse) {
				
				// A sequence that cannot be synthesized is marked and blocked, so the same window
				// is not chosen again.
				endtime = System.nanoTime();
				
				String message = snse.getMessage();
				if (message == null) {
					iof
							.println("Unable to synthesize given sequence: Found ByteCode: "
									+ ByteCode.debug(snse
											.getUnknownByteCode())
									+ " = "
									+ snse.getUnknownByteCodeName()
									+ " at address: "
									+ snse.getPosOfUnknownByteCode());
				} else {
					iof.println(message);
				}
				
				waiting = false;
				synthMethod.markBestJump();
				synthMethod.blockBestJump();
			} 
			catch (IllegalArgumentException e) {
				iof.println(e.getMessage());
				waiting = false;
				synthMethod.markBestJump();
				synthMethod.blockBestJump();
			} 
			catch (Exception e) {
	
				// Any other failure is reported with its stack trace and ends the process with
				// status 1.
				waiting = false;
				synthMethod.markBestJump();
				synthMethod.blockBestJump();
				iof.printf("ERROR in synthesis: %s\n", e.getMessage());
				e.printStackTrace(iof.writer());
				iof.printf("Exiting.\n");
				System.exit(1);
			}
		}

		// Ready only if every unit reports ready. &= does not short-circuit, so every unit is
		// ticked each cycle.
		boolean ready = true;
		
		// Activity flags are settled before the units tick.
		cgraActivityCheck();
		
		for (FunctionalUnit u : functionalUnits) {  
                        ready &= u.nextTick(ticks);
		}

		/* Look for data on bus */
		for (BusStructure bus : c.busman().getParallelBusStructures()) {
			List<Port> portlist = bus.getConnectedPorts();
			if (portlist.size() == 0) {
				continue;
			}
			// the port that has waited longest first
			java.util.Collections.sort(portlist);
			for (Port sport : portlist) {
				/* take bus if a packet from some output port is buffered */
				// TODO this means one more complete thing, where priority could
				// be not a bad thing to incorporate
				if (sport.bufferEntries() > 0 && sport.getSendBus() == null) {
					SimpleFU receiver = (SimpleFU) sport.getBufferEntry(0)
							.getReceiver();
					DataPacket data = sport.getBufferEntry(0);
					// The packet's port number selects the receiver's input port.
					Port rport = receiver.getInPorts()[data.getPortNumber()]; 

					/* connect ports and write output value */
					if (c.busman().isConnected(bus, sport, rport) && bus.isFree()) {
						bus.writeBus(data);
						sport.setSendBus(bus);
						sport.setLastOutputTick(c.cw().ticks());
					}
				}
				// Once the bus is taken, no further port is examined, so each bus carries at most
				// one packet per tick.
				if (!bus.isFree())
					break;
			}
		}
		
		return ready;
	}
	
	/**
	 * some interactive debugging information routine
	 */

	private void ins_state() {
		for (FunctionalUnit u : functionalUnits) {
			iof.printf("%s %s %s\n", u.getName(), u.getID(), u.getState());
		}
	}
	

	/**
	 * registers a newly synth'd functional unit in the synthesized units list
	 */
	public void registerSynthesizedFunctionalUnit(NewSFU newFU) throws ChipSizeToSmallException {
		// Added before allocation. If allocation throws, the unit stays in synthUnits but is not
		// added to newSFUs.
		synthUnits.add(newFU);
		// FIXME bei nicht möglicher allocierung muss abbruch des hw synths erfolgen. 
		allocator.allocateNewFunctionalUnit(newFU);  
		//TODO call allowAllocation in newFU
		newSFUs.add(newFU);
	}
	
	/**
	 * Adds the given FU to the FU list.
	 * 
	 * @param newFU
	 *            the FU to add
	 */
	public void registerFunctionalUnit(FunctionalUnit newFU) {
		functionalUnits.add(newFU);
		iof.println("Registered new functional unit: "+newFU.getName()
											+ "(id:" + newFU.getID() + ")");
	}
	
	
	/**
	 * unregisters an existing functional unit
	 * @param oldFU
	 */
	public void unregisterFunctionalUnit(FunctionalUnit oldFU) {
		// The exact class is compared, so subclasses of NewSFU stay in the SFU lists.
		functionalUnits.remove(oldFU);
		 
		// remove SFUs as well
		if (oldFU.getClass().equals(NewSFU.class)) {
			newSFUs.remove(oldFU);
			synthUnits.remove(oldFU);
		}
	}
	
	/**
	 * Registers a JavaTokenMachine to the Manager.
	 */
	public void registerTokenMachine(JavaTokenMachine machine) {
		this.machine = machine;
		registerFunctionalUnit(machine);
	}
	
	/**
	 * Registers an OperandStack to the Manager.
	 */
	public void registerOperandStack(StackMemory opstack) {
		this.opstack = opstack;
		registerFunctionalUnit(opstack);
	}
	
	/**
	 * Registers a MethodStack to the Manager.
	 */
	public void registerMethodStack(StackMemory methstack) {
		this.methstack = methstack;
		registerFunctionalUnit(methstack);
	}

	/**
	 * Registers an ObjectHeap to the Manager.
	 */
	public void registerObjectHeap(ObjectHeap objheap) {
		this.objheap = objheap;
		registerFunctionalUnit(objheap);
	}

	/**
	 * Registers a lvmem to the Manager.
	 */
	public void registerLocalVarMemory(LocalVarMemory lvmem) {
		this.lvmem = lvmem;
		registerFunctionalUnit(lvmem);
	}

	/**
	 * Registers an AddressUnit to the Manager.
	 */
	public void registerAddressUnit(AddressUnit addressunit) {
		this.addressunit = addressunit;
		registerFunctionalUnit(addressunit);
	}

	/**
	 * Registers a JumpUnit to the Manager.
	 */
	public void registerJumpUnit(JumpUnit jumpunit) {
		this.jumpunit = jumpunit;
		registerFunctionalUnit(jumpunit);
	}

	/**
	 * Registers an ALU to the Manager's alu list
	 */
	public void registerALU(ALU newALU) {
		// The ALU goes into both lists. unregisterALU removes it only from alus.
		alus.add(newALU);
		registerFunctionalUnit(newALU);
	}

	/**
	 * Registers a ThreadContextMemory to the Manager
	 */
	public void registerThreadContextMemory(ThreadContextMemory tcmem) {
		this.tcmem = tcmem;
		registerFunctionalUnit(tcmem);
	}

	/**
	 * Returns a reference to the ThreadContextMemory
	 */
	public ThreadContextMemory getThreadContextMemory() {
		return tcmem;
	}

	/**
	 * Registers a IOUnit to the Manager.
	 */
	public void registerIOUnit(IOUnit iounit) {
		this.iounit = iounit;
		registerFunctionalUnit(iounit);
	}

	/**
	 * Returns a reference to the IOUnit
	 */
	public IOUnit getIOUnit() {
		return iounit;
	}

	/**
	 * deletes an ALU from the alus list
	 * 
	 * @param oldALU
	 *            the ALU to unregister
	 */
	public void unregisterALU(ALU oldALU) {
		alus.remove(oldALU);
	}

	/**
	 * Returns a reference to the JavaTokenMachine
	 */
	public JavaTokenMachine getTokenMachine() {
		return machine;
	}

	/**
	 * Returns a reference to the list of all synthesized functional units
	 */
	public List<NewSFU> getSynthUnits() {
		return synthUnits;
	}
	
	/**
	 * Returns a reference to the list of all registered synthesized functional units
	 */
	
	public List<NewSFU> getregisteredSynthUnits() {
		return synthUnits;
	}
	

	/**
	 * Returns a reference to the functional unit list
	 */
	public List<FunctionalUnit> getFunctionalUnits() {
		return functionalUnits;
	}
	
	 /**
	  * Searches ordinary units first, then synthesized units. Returns the first id match, or null
	  * if none matches.
	  */
	 public FunctionalUnit getUnitByID(int id) {
		 for (FunctionalUnit u : functionalUnits) {
			if (u.getID() == id) {
				return u;
			}
		 }
		 for (FunctionalUnit u : synthUnits) {
			if (u.getID() == id) {
				return u;
			}
		 }
		 return null;
	 }

	/**
	 * Returns a reference to the OperandStack
	 */
	public StackMemory getOperandStack() {
		return opstack;
	}

	/**
	 * Returns a reference to the MethodStack
	 */
	public StackMemory getMethodStack() {
		return methstack;
	}

	/**
	 * Returns a reference to the LocalVarMemory
	 */
	public LocalVarMemory getLocalVarMemory() {
		return lvmem;
	}

	/**
	 * Returns a reference to the JumpUnit
	 */
	public JumpUnit getJumpUnit() {
		return jumpunit;
	}

	/**
	 * Returns a reference to the ObjectHeap
	 */
	public ObjectHeap getObjectHeap() {
		return objheap;
	}

	/**
	 * Returns a reference to the AddressUnit
	 */
	public AddressUnit getAddressUnit() {
		return addressunit;
	}

	/**
	 * Returns the last ALU that casts to IALU, or null if none does. Failed casts are skipped.
	 */
	public IALU getIALU() {
		IALU alu = null;
		for (int i = 0; i < FunctionalUnitManager.alus.size(); i++) {
			try {
				alu = (IALU) FunctionalUnitManager.alus.get(i);
			} catch (Exception e) {
				// ok do nothing
			}
		}
		return alu;
	}

	/**
	 * Returns the last ALU that casts to FALU, or null if none does. Failed casts are skipped.
	 */
	public FALU getFALU() {
		FALU alu = null;
		for (int i = 0; i < FunctionalUnitManager.alus.size(); i++) {
			try {
				alu = (FALU) FunctionalUnitManager.alus.get(i);
			} catch (Exception e) {
				// ok do nothing
			}
		}
		return alu;
	}


	/**
	 * Registers an allocator to the Manager.
	 */
	public void setAllocator(Allocator allocator) {
		this.allocator = allocator;
	}
	 
	/**
	 * Null for a token set id whose patch was never recorded.
	 */
	public byte[] getOldCode(int tsid) {
		return oldcodes.get(tsid);
	}
	
	/**
	 * removes old sfus that were replaced by the last synthesized one
	 */
	private void removeOldSfus() {
		// Removals are collected and applied after the loop, because removing while iterating the
		// list would throw ConcurrentModificationException.
		List<NewSFU> removed = new LinkedList<>();
		
		for (NewSFU curSFU : synthUnitsToRemove) {
			// Units not yet safe to remove stay queued and are retried at the next synthesis
			// check.
			if (curSFU.isSafeToRemove()) {
				Method method = curSFU.getMethod();
				unregisterFunctionalUnit(curSFU);
				removed.add(curSFU);
                                
				// revert old bytecode
				byte[] code = method.getCode();
				byte[] oldcode = this.getOldCode(curSFU.getTsID());
				// Writes back the 4 bytes saved at patch time, at the unit's start position.
				for (int i = 0; i < 4; i++) {
					code[curSFU.getStartPos() + i] = oldcode[i]; 
				}				
								
				// remove tokens from token cache
				machine.removeSynthTokenSet(curSFU.getTsID());
				
				curSFU.setRemoved();
			}
		}

		for (NewSFU unit : removed) {
			synthUnitsToRemove.remove(unit);
		}
 	}
	
	public List<NewSFU> getSynthUnitsToRemove() {
		return synthUnitsToRemove;
	}
	
	/**
	 * && binds tighter than ||. A unit is remembered if it is neither safe to remove nor active,
	 * or if none is remembered yet, and the last such unit wins. The second loop then deactivates
	 * every safe-to-remove unit except the remembered one.
	 */
	public void cgraActivityCheck(){
		for (NewSFU sfu : this.getregisteredSynthUnits()) {
			/* Units that are not safe to remove are set active; the active
			 * unit is remembered so that all other units that are safe to
			 * remove can be set inactive afterwards.
			 */
			
			if( !(sfu.isSafeToRemove()) && !(sfu.isActive()) || activeNewSFU == null )
			{
				activeNewSFU = sfu;
			}

			if (!(sfu.isSafeToRemove())) {
				sfu.setactive(true);
			}
		}

		for (NewSFU sfu : this.getregisteredSynthUnits()) {

			if (sfu.isActive() && sfu.isSafeToRemove()
					&& !(activeNewSFU == sfu)) {
				sfu.setactive(false);

			}
		}
	}
	
	
}
