package zentaren.components;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;
import zentaren.energy.Energyconfiguration;
import zentaren.statistics.ItemCounter;
import zentaren.statistics.Statistic;

/**
 * Superclass for all simple functional units
 * 
 */
public abstract class SimpleFU implements FunctionalUnit{

	// Energy configuration containing energy values for this functional unit
	Energyconfiguration ec = new Energyconfiguration();
	
    /**
     * Datastructure for measuring the number of ticks between two sent data packets.
     * The TreeMap will collect the number of communications per tick distance: <nbrOfTicks, count>;
     * if nbrOfTicks = 0 , then more than one packet was sent in one clock tick.
     */
    private TreeMap<Long,Long> busStatistic = new TreeMap<Long,Long>();

    /**
     * The last clock tick in which this functional unit sent a data packet.
     * Used to compute the tick distance between two sent packets.
     */
    private long lastSendClk = 0;

	
	/**
	 * States that are defined for the simple functional units
	 * IDLE:			idle
	 * PENDING:			waiting
	 * BUSY:			calculating
	 */
	public enum State{IDLE, PENDING, BUSY, SYNTH_BUSY, BURST, BURST_WAIT, SEND_DATA;
	   
	   /**
	    * Cached because values() returns a new array on each call; sizes getStateStatistics.
	    */
	   public final static int length = values().length;
	}

	/**
	* Iofacility for tracing token processing.
	*/
	public static IOFacility tokens_tracer = IOManager.get().acquiref("tokens", "stdout", "stdin");

        /**
	* Iofacility for tracing state transitions.
	*/
	public static IOFacility states_tracer = IOManager.get().acquiref("states", "stdout", "stdin");

	/**
	 * Max token buffer size
	 */
	public final static int TOKEN_BUFFER_SIZE = 32;

	/**
	 * Port indices of the address and data buses
	 */
	public final static int ADDRESSBUS = 0, DATABUS = 1;

        public final static int    DATABUS_2      = 2;

	public final static int CONDITION = 16;

	/**
	 * The default functionalunit chipsize
	 */
	final static int STANDARD_FUNCTIONALUNIT_CHIPSIZE = 100;

	Statistic statistics;

	/* int which counts the sent data packets of the FU
	 */
	private int sentPackets = 0;
	/* int which counts the received data packets of the FU
	 */
	private int receivedPackets = 0;

	 /**
	 * The input ports of the functional unit
	 */
	protected Port []inports;
	/**
	 * The output ports of the functional unit
	 */
	protected Port [] outports;
	/**
	 * IDs for all the functional units in the machine.
	 */
	static int nextId = 0;
	
	/**
	 * The ID of this functional unit
	 */
	protected int id;
	
	/**
	* Priority of this functional unit
	*/
	protected int priority;
	
	/**
	 * Instruction name
	 */
	protected String name;
	
	/**
	 * Chipsize of the functional unit
	 */
	protected int chipSize;

	/**
	 * Returns the next IDs for the functionalunits
	 * @return  the next ID
	 */
	public static int getNextId() { return nextId; }
	
	/**
	 * Resets the static variable 'nextID' to its original value.
	 */
	public static void resetStatic(){
	    
		nextId = 0;
	}
	
	/**
	 * The queued tokens of the functional unit
	 */
	protected LinkedList<Token> tokenList = new LinkedList<Token>();
	/**
	 * The current state of the functional unit
	 */
	protected State state = State.IDLE;
	protected ItemCounter<State> stateStatistics;


	protected int operandNumber;
	protected long finishTime;
	protected int operands[];
	protected Core c;

	protected DataPacket outputData = null;

	protected int burstcount;

        private static IOFacility iof;
	
	/**
	 * Constructor of class SimpleFU
	 * @param c The core the functional unit is set into
	 * @param chipSize The chip size of the functional unit
	 * @param priority The priority of the functionalunit
	 * @param name Name of the simple functional unit
	 */
	public SimpleFU(Core c, int chipSize, int priority, String name){
		// The default layout is two inports and one outport.
		this(c, chipSize, priority, name, 2, 1);
	}

	/**
	 * Constructor of class SimpleFU
	 * @param c The core the functional unit is set into
	 * @param chipSize The chip size of the functional unit
	 * @param priority The priority of the functionalunit
	 * @param name Name of the simple functional unit
	 */
	public SimpleFU(Core c, int chipSize, int priority, String name, int inports, int outports){
		this.c = c;
		this.inports = new Port[inports];
		for ( int i = 0; i < inports; i++)  
		  this.inports[i] = new Port(c, this, 1, i);
	 	this.outports = new Port[outports];
		for ( int i = 0; i < outports; i++)  
		  this.outports[i] = new Port(c, this, 10000, i);
		// Ids come from a static counter shared by all subclasses and restart at 0 after
		// resetStatic.
		id = nextId++;
		this.chipSize = chipSize;
		this.priority = priority;
		this.name = name;
		this.operands = new int[inports];
		this.state = State.IDLE;
		resetStateStatistics();
		this.statistics = new Statistic(this);
		// Every constructed unit stays in allFU, which resetInfo walks.
		allFU.add(this);

                // The shared facility is reacquired by each constructor; printInfo uses it, so at
                // least one unit must exist before printInfo is called.
                iof = IOManager.get().acquiref("simio", "stdout", "stdin");

		 predicates = new HashSet<Integer>();
	}

	/**
	* Returns the name of this FU
	*@return String name of this FU
	*/
	public String getName(){
		return name;
	}

	/**
	 * Retunrs a String-representation of the SimpleFU's name and ID
	 */
	public String toString(){
		return name + "(id:" + id + ")";
	}

	/**
	 * Returns the ID of the functional unit
	 * @return The ID of the functional unit
	 */
	public int getID() { return id; }

	/**
	 * Returns the chip size of the functional unit
	 * @return The chip size of the functional unit
	 */
	public int getChipSize() { return chipSize; }

	/**
	 * Returns the priority of the functional unit
	 * @return The priority of the functional unit
	 */
	public int getPriority() { return priority; }

	/**
	 * Changes the priority of the functionalunit.
	 * @param newPriority new priority
	 */
	public void changePriority(int newPriority) {
		this.priority = newPriority;
	}

	/**
	 * Returns an array of the input ports of this functional unit
	 * @return returns an array of the input ports of this functional unit
	*/
	public Port[] getInPorts(){ return inports; }
	
	/**
	 * Returns an array of the output ports of this functional unit
	 * @return returns an array of the output ports of this functional unit
	*/
	public Port[] getOutPorts(){ return outports; }
	
	/**
	 * Returns an array of all ports of this functional unit
	 * @return returns an array of all ports of this functional unit
	 */
	public Port[] getPorts(){ 
	  Port ports[] = new Port[inports.length + outports.length];
	  for ( int i = 0; i < inports.length; i++)
	    ports[i] = inports[i];
	  for ( int i = 0; i < outports.length; i++)
	    ports[i + inports.length] = outports[i];
	  return ports; 
	}
	/**
	* Tells whether this functional unit is connected to a given busstructure
	* @param bus Given busstructure
	* @return Returns true if the functional unit, is connected to that bus
	*/
	public boolean isConnectedTo(BusStructure bus){
		// getPorts and getPort each build a fresh array, so every iteration allocates.
		for(int i = 0; i < this.getPorts().length; i++)
		  if (this.getPort(i) != null) {
		    Port port = this.getPort(i); 
		      if(port.isConnectedTo(bus))
		      {
			      return true;
		      }
		}
	
		return false;
	}
	
	/**
	 * Adds a new token to the tokenlist
	 * @param newToken The new token to add
	 */
	public void setToken(Token newToken) {

                if( tokens_tracer.active() )
		  tokens_tracer.println("<setToken@" + name 
					+ " op=" + newToken.getOperation() 
					+ " tag="+ newToken.getTag() 
					+ "+" + newToken.getIncrement() 
					+ ( newToken.getTargetFunctionalUnit() != null ?
					" target="+ newToken.getTargetFunctionalUnit() + "#" + newToken.getPort() : "" )		                   
					+ " />" );	

		// The lock is created only when the size equals TOKEN_BUFFER_SIZE exactly, so it fires
		// once per fill. nextToken releases it when the size drops to TOKEN_BUFFER_SIZE - 1, so
		// both comparisons must stay in step.
		this.tokenList.add(newToken);

		// Lock the token buffer once it is full
		if( TOKEN_BUFFER_SIZE  == this.tokenList.size() )
                  this.c.fuman().getTokenMachine().createTokenBufferLock(this);
		
		// Runs after the add so the new token counts toward the longest queue.
		this.measureTokenNum();
	}

	/**
	 * The current operation of the functional unit
	 * @return The operation of the first token in the tokenlist
	 */
	 public int getCurrentOperation(){
	     // An empty token list makes get(0) throw IndexOutOfBoundsException.
	     return this.tokenList.get(0).getOperation();
	}
	
	/**
	 * The operand number of the functional unit which is determined by the functional units
	 * @return The operand number of the functional unit needs for the current operation
	 */
	public abstract int determineOperandNumber();
	
	/**
	 * The finishTime which needs the functional unit, which is determined by the functional units, to finish the current operation
	 * @return The numbers of ticks which are needed to finish the current operation
	 */
	public abstract int determineFinishTime();

	 /**
	 * Gives back the current state of the functional unit
	 * @return current state of functional unit
	 */
	public State getState(){ return this.state; }
	

        /**
         * Each outport that sent is cleared for the next send. The packet is removed only if the
         * bus acknowledged it, but the bus is read, its acknowledge reset and the port detached in
         * either case.
         */
        protected void acknowledgeBusTransfers() {

	   for ( Port port : getOutPorts() ) {

	     if( port != null && port.getSendBus() != null) {		           
	     
		if ( port.getSendBus().getAccknowledgeStatus()) {	
	          port.deleteDataPacket();
		}   
		port.getSendBus().readData();
		port.getSendBus().setAccknowledge(false);
		port.setSendBus(null);
            }
           }
	}

        protected void nextToken() {
	   
	   // Callers reach this only with a head token present; on an empty list removeFirst throws
	   // NoSuchElementException.
	   this.tokenList.removeFirst();

	   // Pairs with the lock in setToken and fires only on the step from 32 to 31 tokens.
	   if( TOKEN_BUFFER_SIZE - 1 == this.tokenList.size() )
           this.c.fuman().getTokenMachine().releaseTokenBufferLock(this);
        }

        /**
         * Returns true only when no step below cleared the flag. An IDLE unit with no tokens, or
         * whose head token waits for a predicate, reports ready.
         */
        public boolean nextTick(long ticks) {

	  boolean ready = true;

	  if( states_tracer.active() )
	  states_tracer.println("<nextTick@" + this
			        + " s=" + this.state
			       +">");	

	  // Packets acknowledged by the bus are removed here, before sendResult looks for an outport
	  // that is not full.
	  acknowledgeBusTransfers();

       
          // Counts the state the unit enters this tick with, before any transition below, so there
          // is one count per call.
          this.stateStatistics.up(this.state);		

	  // finishTime stops at 0 and never goes negative, so a result that could not be sent because
	  // every outport was full is retried on each following tick.
	  if ( this.finishTime > 0 ) 
            this.finishTime--;
	
	  if(  this.state == State.BUSY 
	    || this.state == State.BURST 
	    || this.state == State.SEND_DATA
	    ) {
	     
		// sendResult returns without changes when no outport is free; the state then stays as is
		// and this branch runs again next tick.
		if ( this.finishTime == 0) this.sendResult();

		ready = false;
	  }
		
	  if( this instanceof TokenMachine ) {
	    TokenMachine tm = (TokenMachine) this;
	    tm.pushTokens();
	  }

	  // Only the head token is considered; later tokens wait even if their predicates are already
	  // set.
	  if ( this.state == State.IDLE && !this.tokenList.isEmpty() ) {
	    
	    int conditional = this.tokenList.get(0).getConditional();

	    // A conditional token runs only when its predicate is in the register. If the negated
	    // value is present instead, the token is dropped without executing. If neither is present,
	    // the unit stays IDLE and checks again next tick. Zero means unconditional.
	    if( conditional != 0 && !this.predicates.contains(conditional) ) {

	      if(  this.predicates.contains(-conditional)) {
	    	  this.nextToken();  
	      }
	    } else {      
	    	// Falls through to the PENDING block in this same call, so operand scanning starts at
	    	// once.
	    	this.state = State.PENDING;
	    	ready = false;

	        this.operandNumber = this.determineOperandNumber();                                
		Token token = this.tokenList.get(0);	

		 if( tokens_tracer.active() )
			tokens_tracer.println("<determineOperandNumber@" + name 
					      + " op=" + token.getOperation() 
					      + " tag="+ token.getTag() 
					      + "+" + token.getIncrement() 
					      + " n=" + operandNumber
                                             +" />");		 	
	    }
	  } 
	  

      	  // Operands that arrive this tick can bring operandNumber to 0 within the same call, so
      	  // the unit moves to BUSY without waiting another tick. A unit needing no operands goes
      	  // from IDLE through PENDING to BUSY in one call.
      	  if( getState() == State.PENDING ) {

	     if( this.operandNumber  > 0 ) {

		this.state = State.PENDING;

		this.scanInputPorts();
             }	
	
	     if( this.operandNumber == 0 ) {

		this.state = State.BUSY;
			
		// finishTime is decremented at the start of each later tick, so a value of 3 triggers
		// sendResult on the third following tick. Values 0 and 1 both send on the next tick.
		this.finishTime = this.determineFinishTime(); 
		
		Token token = this.tokenList.get(0);

		 if( tokens_tracer.active() )
			tokens_tracer.println("<determineFinishTime@" + name
						+ " op=" + token.getOperation() 
						+ " tag="+ token.getTag() 
						+ "+" + token.getIncrement() 
						+ " t=" + finishTime
					+" />");				
             }
		ready = false;
         }

	  if( states_tracer.active() )
		states_tracer.println("</nextTick"
					+" s=" + this.state
					+ (ready? " ready" : "")					
					+">");	

	  return ready;
	}
        
        /**
         * Emits the result of the head token on the first outport with room. BUSY pops the token
         * and returns to IDLE. SEND_DATA pops the token but keeps its state. Any other state, such
         * as BURST, leaves the token list untouched.
         */
        public void sendResult() {

	  Port outport = this.getFreeOutport();
	  
	  if( outport == null ) return;

	  Token token = this.tokenList.get(0);

	  if( tokens_tracer.active() )
		tokens_tracer.println("<determineResult@" + name 
				       + " op=" + token.getOperation() 
				       + " tag="+ token.getTag() 
				       + "+" + token.getIncrement() 
				     + ">");

	  this.determineResult(outport);

          if ( tokens_tracer.active() )
		tokens_tracer.println("</determineResult>");	

	  if(this.state == State.BUSY) {	
	    nextToken();
	       
	    this.state = State.IDLE;
	  } else if( this.state == State.SEND_DATA ) {

		 nextToken();
          }
	}

        /**
         * The first non-full port in array order wins; returns null when all are full or there are
         * no outports.
         */
        public Port getFreeOutport() {
 	
          for( Port port: this.outports )
	  {
	    if( !port.bufferFull() )
	       return port;
          }
	    
	  return null;
        }
        
        public void determineResult(Port outport) { }
        
        /**
         * Only the head packet of each inport is examined, and it is taken only if its tag matches
         * the head token's tag. Otherwise it stays in place and that port contributes nothing this
         * tick. Operand i always comes from inport i. An empty token list makes getFirst throw.
         */
        public void scanInputPorts() {

		long tag = this.tokenList.getFirst().getTag();
		
		for(int i = 0; i < inports.length; i++) {
            			
			Port port = inports[i];
 
		     if( port == null || port.bufferEntries() == 0 ) continue;
			
			DataPacket packet = port.getBufferEntry(0); 
			
			if(packet.getTag() == tag) {			
				
				this.operands[i] = packet.getData();
				this.operandNumber--;
			
				port.deleteInputDataPacket();	
			}
		}
	}
        
        /**
         * Ties go to the later port because of <=; returns null only when there are no outports.
         */
        public Port getLeastUsedOutport()
	{
		int buf = Integer.MAX_VALUE;
		Port luport = null;
		for(Port port: this.outports) {

			if( port.bufferEntries() <= buf) {

				buf = port.bufferEntries();
				luport = port;
			}
		}
		return luport;
	}

        public DataPacket getOutputData() { return this.outputData; }

        /**
         * -1 signals an empty token list.
         */
        public long getCurrentTag(){

	   if ( this.tokenList.isEmpty() ) return -1;
	   return this.tokenList.getFirst().getTag();	
	}

	public int getOperand(int opNum) {return operands[opNum];}
	
	public Port getInPort(int portNum) {return inports[portNum];}
	
	public Port getOutPort(int portNum) {return outports[portNum];}
	
	/**
	 * Inports come first, then outports: with 2 inports and 1 outport, index 2 is outport 0. A new
	 * array is built on every call.
	 */
	public Port getPort(int portNum) {return getPorts()[portNum];}

	/**
	 * Migrates a functionalunit to all the components of another given functionalunit
	 * @param oldFU Old functionalunit
	 */
	public void migrateFrom(SimpleFU oldFU) {
		
		// Requires this unit to have at least as many ports as oldFU, and oldFU at least as many
		// operands as this one; otherwise an index is out of bounds. Ports are rebound to this
		// unit, and the token list is shared, not copied. finishTime is not taken over.
		Port inports_oldFU[] = oldFU.getInPorts();
		Port outports_oldFU[] = oldFU.getOutPorts();
		
		for(int i = 0; i < inports_oldFU.length; i++) {
			
			this.inports[i] = inports_oldFU[i];
			this.inports[i].setFunctionalUnit(this);
		}
		
		for(int i = 0; i < outports_oldFU.length; i++) {
			
			this.outports[i] = outports_oldFU[i];
			this.outports[i].setFunctionalUnit(this);
		}
		
		this.tokenList = oldFU.tokenList;
		
		for(int i = 0; i < this.operands.length; i++){
			this.operands[i] = oldFU.getOperand(i);
		}
		// Copied so a unit resumed in PENDING waits only for the operands still missing.
		this.operandNumber = oldFU.operandNumber;
		
		// A busy unit is taken over in PENDING state so the operation is started again
		if (oldFU.getState() == State.BUSY)
		{
			this.state = State.PENDING;
		}
		else
		{
			this.state = oldFU.getState();
		}
	
	}
	
	/**
	* Get statistics of simplefu
	*/
	public Statistic getStatistics(){
		return this.statistics;
	}
	
	/**
	* Get pendant with higher latency and lower chipsize
	*/
	public SimpleFU getHigherLatencyVersion(){
		return null;

	}
	
	/**
	* Get pendant with lower latency and higher chipsize
	*/	
	public SimpleFU getSmallerLatencyVersion(){

	  return null;
 
	}
	
	/**
	* Get pendant with higher throughput and lower chipsize
	*/
	public SimpleFU getHigherThroughputVersion(){
		return null;
	}
	
	/**
	* Get pendant with lower throughput and higher chipsize
	*/
	public SimpleFU getSmallerThroughputVersion(){
		return null;
	}
	
	/**
	* Prints the current tokenlist of this functional unit to the console
	*/
	public void printTokenList() {
		for(Token token : this.tokenList) {
			System.out.println("\t\t\t\t " + token);
		}
	}
	
	
	/**
	 * Returns the name of an operation, based on the given opcode
	 * Java-Reflection is used to find the corresponding field description in the _const class.
	 *
	 * @param opCode opCode of the operation
	 * @return The operation name
	*/
	public String getOpName(int opCode){	
		
		// Reads the public fields of the class named after this runtime class plus "_const" and
		// returns the first one whose int value equals opCode. Any exception, including a missing
		// class, is printed and the default is returned.
		String result = "unknown operation";
		Field[] fields = null;

		try{
			fields = Class.forName(getClass().getName()+"_const").getFields();
		}catch(Exception e){System.out.println(e);}
		
		try{	
			for (Field f : fields){
				if (f.getInt(this) == opCode){
					result = f.getName();
					break;
				}
			}
		}catch(Exception e){System.out.println(e);}
		
	return result;
	}
	
	/**
	 * Holds the longes tokenqueue since last reset
	 */
	private List<Token> longestTokenQueue = new ArrayList<Token>();

    	private static long bcs = 0;
    	private static long ticks = 0;
	
	/**
	 * Checks for a new longest tokenqueue since last reset. Will be called by "setToken".
	 */
	private void measureTokenNum(){   	
	    
	// Replaced only by a strictly longer queue, and stored as a copy so later changes to tokenList
	// do not alter it.
	if (tokenList.size() > longestTokenQueue.size()){
		longestTokenQueue = new ArrayList<Token> (tokenList);
	    }
	}
	
	public void resetTokenQueue() {
		longestTokenQueue = new ArrayList<Token>();
	}
	
	/**
	 * @return The longest tokenqueue, which this functional unit had since the last reset
	 */
	public int getMaxTokenQueueLength() {
		return longestTokenQueue.size();
	}
	
	/**
	 * @return The longest tokencount, which this functional unit had since the last reset, as a tokenlist
	 */
	public List<Token> getLongestTokenQueue() {
	    return longestTokenQueue;
	}
    	private static List<SimpleFU> allFU = new ArrayList<SimpleFU>();

    	private static final int STATS_TABLE_WIDTH = 96;

	public static String repeatString(String str, int times) {

	    // For times = 3 this builds "%03d", formats 0 as "000" and replaces each zero, so
	    // repeatString("-", 3) gives "---".
	    return String.format(String.format("%%0%dd", times), 0).replace("0", str);
	}

    	public void increaseStateStatistic() { stateStatistics.up(this.state); }

    	public void resetStateStatistics() { stateStatistics = new ItemCounter<State>(); }

	/**
	 * Prints a table that sums up the state machine state counts for all functional units in the machine.
	 */
	public void printStateStatistics() {
		
		IOFacility fustates = IOManager.get().acquiref("fustates", "stdout", "stdin");
		printTableHeader(fustates, "the state machine statistics");
		
		for(FunctionalUnit unit : this.c.fuman().getFunctionalUnits()) {
			StringBuffer buffer = new StringBuffer();
			// Columns follow the declaration order of State.
			for(int count : ((SimpleFU)unit).getStateStatistics()) {
			  
				buffer.append(" :: " + count);
			}
	
			buffer.insert(0, unit.getName());
			fustates.println(buffer.toString());
		}
	}
	
	/**
	 * @return The count of each state machine state for this functional unit 
	 */
	public int[] getStateStatistics() {

	  int [] stats = new int[State.length];

		int i =0;
	  for (State s : State.values()) {
	    
		  stats[i] = this.stateStatistics.count(s);
		  i++;
	  }

	  return stats;
	}
	
	/**
	 * Prints a table of the read and write counts of all memory functional units
	 */
	public void printMemoryAccessStatistics() {
	 
		IOFacility memaccess = IOManager.get().acquiref("memaccess", "stdout", "stdin");
		printTableHeader(memaccess, "the memory access statistics");

		for (FunctionalUnit unit : this.c.fuman().getFunctionalUnits()) {
		    
			if (!(unit instanceof Memory)) {
				continue;
			}
			memaccess.println(unit.getName() + " :: " + ((Memory)unit).getNumRead() + " :: " + ((Memory)unit).getNumWrite());
		}
	}

		/**
		 * Prints a table of the longest token queue of all functional units in the machine.
		 */
	public void printTokenQueueStatistics() {
		IOFacility tokenqueue = IOManager.get().acquiref("tokenqueue", "stdout", "stdin");
		printTableHeader(tokenqueue, "the token queue statistics");

		for(FunctionalUnit unit : this.c.fuman().getFunctionalUnits()) {
			tokenqueue.println(unit.getName() + " :: " + ((SimpleFU)unit).getMaxTokenQueueLength());
		}
	}

	/**
		 * Prints a table header of 'STATS_TABLE_WIDTH' columns with a
		 * designator for the type of the table.
		 * @param iof Output facility to print to
		 * @param title Type of the table
		 */
	public static void printTableHeader(IOFacility iof, String title) {
	    
	    iof.println();

	    // Two columns go to the spaces around the title, and an odd remainder goes to the right. A
	    // 26-character title gives pad 68, with 34 dashes each side for 96 columns; 27 characters
	    // give 33 left and 34 right.
	    int pad = STATS_TABLE_WIDTH - 2 - title.length();
	    if (pad < 0) pad = 0;
	    
	    iof.println(repeatString("-", (pad / 2)) + " " + title + " " + repeatString("-", (pad + 1) / 2));
	}

    private static void printRuntimeInfo(Core c, long curTag) {
	
		long curTicks = c.cw().ticks();
		long curBC = c.fuman().getTokenMachine().getNumByteCodes();

		iof.println("Current Tag: " + curTag);
		iof.println("Ticks since last reset: " + (curTicks - ticks));
		iof.println("BCs since last reset: " + (curBC - bcs));
    }

    private static void resetRuntimeInfo(Core c) {
	
		ticks = c.cw().ticks();
		bcs = c.fuman().getTokenMachine().getNumByteCodes();	
    }
	
    /**
	 * Prints the ticks and bytecodes since the last reset and the header of the longest tokenqueue table
	 * @param curTag the tag of the current scheduling
	 */
    public static void printInfo(Core c, long curTag){	
		
		long curTicks = c.cw().ticks();
		long curBC = c.fuman().getTokenMachine().getNumByteCodes();
		
		iof.println("Ticks since last reset: " + (curTicks - ticks));
		// The reference values are updated before printRuntimeInfo, so its lines are measured
		// against the values just stored here.
		ticks = curTicks;

		iof.println("BCs since last reset: " + (curBC - bcs));
		bcs = curBC;

		printRuntimeInfo(c, curTag);	
		printTableHeader(iof, "longest tokenqueue of each FU");
    }
    
    /**
	 * Resets the relevant info in the machine regarding fus to start counting anew
	 */
    public static void resetInfo(Core c){
	
		// resetRuntimeInfo runs once per unit to the same effect; with no units in allFU the
		// runtime counters are not reset.
		for(SimpleFU fu : allFU) {
		    fu.resetTokenQueue();
			resetRuntimeInfo(c);
		}
    }
    
    /**
     * Increases the number of sent packets on the simple Functionalunit by 1
     * The tick distance to the previously sent packet is recorded as well.
     */
	public void increaseSentPackets(){
		
	    	// The first send measures from tick 0, and several sends in one tick are recorded
	    	// under delta 0.
	    	long deltaT = c.cw().ticks() - this.lastSendClk;
	    	lastSendClk = this.c.cw().ticks();
	    	
	    	if(busStatistic.containsKey(deltaT)){
	    		Long old = busStatistic.get(deltaT);
	    		old++;
	    		busStatistic.put(deltaT,old);
	    	} else {
	    		busStatistic.put(deltaT, 1L);
	    	}
	    	
		this.sentPackets++; 
		
	}
	/**
	 * Increases the number of received packets on the simple Functionalunit by 1
	 */
	public void increaseReceivedPackets(){ this.receivedPackets++; }
	
	/**
	 * Returns the number of sent packets on the simple Functionalunit
	 * @return The number of sent packets on the simple Functionalunit
	 */
	public int getSentPackets(){ return this.sentPackets; } 

	/**
	 * Returns the number of received packets on the simple Functionalunit
	 * @return The number of received packets on the simple Functionalunit
	 */	
	public int getReceivedPackets() { return this.receivedPackets; }
	
	/**
	 * Sets the number of received and sent packets to the starting value, which is '0'
	 */
	public void resetPacketStats() {
		this.receivedPackets = 0;
		this.sentPackets = 0; 
	}

	/**
	 * Prints the communication statistics of all functional units
	 */
	public void printCommunicationStatistics() {
	    
		IOFacility communication = IOManager.get().acquiref("communication", "stdout", "stdin");
		printTableHeader(communication, "the communication statistics");

		// Every unit is cast to SimpleFU here, unlike the checked loop below.
		for(FunctionalUnit unit : this.c.fuman().getFunctionalUnits()) {
			communication.println(unit.getName() + " :: " + 
								((SimpleFU)unit).getReceivedPackets() + " :: " +
								((SimpleFU)unit).getSentPackets());
		}
		
		// Percentages are truncated: 3 of 7 sends prints 42%. sum is positive whenever a key
		// exists, so the division never sees zero.
		for ( FunctionalUnit fu : this.c.fuman().getFunctionalUnits())
            if (fu instanceof SimpleFU) {
            	communication.println("Bus usage statistics " + fu.getName() + ":");
            	TreeMap<Long, Long> stat = ((SimpleFU)fu).getBusStatistics();       //Long: nbrOfTicks, count
            	long sum = 0;
            	for(Long val: stat.values()) 
            		sum+=val;

            	for(Long delta: stat.keySet())
            		communication.println("\tdelta t=" + delta + ":\t" + stat.get(delta) + "\t" + 100*stat.get(delta)/sum + "%");
        	}
	}



	public void printSchedules() {

	  IOFacility sfucount = IOManager.get().acquiref("sfucount", "stdout", "stdin");
	  printTableHeader(sfucount, "the synthesized functional units");

	  for (FunctionalUnit unit : this.c.fuman().getFunctionalUnits()) {
	 		if(unit instanceof NewSFU) {
	     		sfucount.println(((NewSFU)unit).getTsID() + " :: " + ((NewSFU)unit).runs());
	  		}
	  }

	  IOFacility schedules = IOManager.get().acquiref("sfuschedules", "stdout", "stdin");
	  printTableHeader(schedules, "the synthesized functional unit schedules");


	  for(FunctionalUnit unit : this.c.fuman().getFunctionalUnits()) {

	    if(unit instanceof NewSFU) {
	      NewSFU sfu = (NewSFU) unit;
	      schedules.println("sfu :: " + sfu.getTsID());
	      sfu.print_schedule(schedules);
	    }
	  }
	}

public void printLoopTimes() {
	  IOFacility looptime = IOManager.get().acquiref("loops", "stdout", "stdin");
	  printTableHeader(looptime, "The loop time statistics");

	  for (FunctionalUnit unit : this.c.fuman().getFunctionalUnits()) {
	    if(unit instanceof NewSFU) {
	      looptime.println(((NewSFU) unit).getLoopTime());
	    }
	  }
	}

public void printLoopTypes() {
	  IOFacility looptime = IOManager.get().acquiref("loops", "stdout", "stdin");
	  printTableHeader(looptime, "The loop types");

	  for (FunctionalUnit unit : this.c.fuman().getFunctionalUnits()) {
	    if(unit instanceof NewSFU) {
	      String spacer = "";
	      ArrayList<String> types = ((NewSFU) unit).getLoopType();
	      int length = types.size();
	      // Printed from the last entry to the first, each line indented two more spaces.
	      for (int i = (length - 1); i >= 0; i--) {
	    	  looptime.println( spacer + types.get(i) );
	    	  spacer = spacer + "  ";
	      }
	    }
	  }
	}
public void printPEutilisation() {

	  IOFacility utilisation = IOManager.get().acquiref("PEutilisation", "stdout", "stdin");
	  printTableHeader(utilisation, "PE Utilisation");

	  for (NewSFU sfu : this.c.fuman().getSynthUnits()) {
		  double percentage = sfu.getUtilisation();
		  String name = sfu.getName();
		  utilisation.println(name + ":\t" + percentage + " %");
		}
	}

	public void printSynthesisTimes() {

	  IOFacility synthtime = IOManager.get().acquiref("synthtime", "stdout", "stdin");
	  printTableHeader(synthtime, "the synthesis time statistics");

	  for (FunctionalUnit unit : this.c.fuman().getFunctionalUnits()) {

	    if(unit instanceof NewSFU) {
	      synthtime.println(((NewSFU)unit).getSynthTime());
	    }
	  }    

	}

	/**
	 * Returns the busStatistic Treemap! The treemap contains following Entries: <deltaTicks, count>
	 * If the deltaTicks = 0: then there were more than one communication in one clock tick!
	 * @return The Treemap
	 */
	public TreeMap<Long,Long> getBusStatistics(){
	    return this.busStatistic;
	}

	public Energyconfiguration getEnergyConfiguration() {
		return ec;
	}
	
	public void setConfigfile(Energyconfiguration setConfig) {
	//Sets the energy configuration
		
		this.ec= setConfig;
	}
	
	public double getEnergyConsumptionOnTick() {
		
		// Needs a head token, as getCurrentOperation throws on an empty list.
		return ec.getEnergyConsumption(this.getCurrentOperation());
	}
	
	public void setConfigfile(FunctionalUnit fu) {
		
	}

	/**
	 * Predicate register.
	 */
	protected Set<Integer> predicates;


	protected Port conditionPort;

	public boolean isActive () {
		return isactive;
	}

	/**
	 * Determines if the functionalunit is currently active
	 */
	protected boolean isactive = true;
}
