/*
 * Tracks two chip-area budgets, one for functional units and memories and one for buses and bus
 * links, and charges or refunds them as the core's hardware is built and reshaped. Each allocate
 * method checks a part's chip size against the remaining budget, registers the part with the
 * functional-unit or bus manager taken from the Core, then subtracts its size. When the part does
 * not fit, it throws ChipSizeToSmallException and changes nothing. Bus edits such as connect,
 * disconnect, remove, merge and split charge or refund CONNECTION_SIZE for each port link, and
 * every change is logged to the simio output facility.
 */
package zentaren.communication;

import java.util.List;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.components.ALU;
import zentaren.components.AddressUnit;
import zentaren.components.BusStructure;
import zentaren.components.FunctionalUnit;
import zentaren.components.IOUnit;
import zentaren.components.JavaTokenMachine;
import zentaren.components.JumpUnit;
import zentaren.components.LocalVarMemory;
import zentaren.components.ObjectHeap;
import zentaren.components.ParallelBus;
import zentaren.components.StackMemory;
import zentaren.components.ThreadContextMemory;
import zentaren.statistics.BusSplitInfo;

public class Allocator {

	/**
	 * Default budgets used by the one-argument constructor.
	 */
	private static final int FU_CHIPSIZE = 2500;
	private static final int BUS_CHIPSIZE = 250;

	/**
	 * Cost charged to busChipSize for each port-to-bus link; reset reads it from the configuration
	 * again, so a changed setting takes effect there.
	 */
	private Integer           CONNECTION_SIZE;
	/**
	 * Remaining budgets, which shrink as parts are allocated and grow as parts are removed; the
	 * increase methods shift area between the two.
	 */
	private int               fuChipSize;
	private int               busChipSize;
	private FunctionalUnitManager fuManager;
	private BusManager        busManager;
	private Core core;
	private IOFacility iof;


	public Allocator( Core core){
		this(FU_CHIPSIZE, BUS_CHIPSIZE, core);
	}

	public Allocator( int  fuChipSize, int busChipSize, Core core){
		this.fuChipSize  = fuChipSize;
		this.busChipSize = busChipSize;
		this.core        = core;
		this.fuManager   = core.fuman();
		this.busManager  = core.busman();
		// The cast expects the configuration to hold an Integer under this key.
		CONNECTION_SIZE  = (Integer) core.cf().getv("CONNECTION_SIZE");
		iof = IOManager.get().acquiref("simio", "stdout", "stdin");
	}

	public void reset(){
		CONNECTION_SIZE  = (Integer) core.cf().getv("CONNECTION_SIZE");	
	}
	
	public boolean allocateNewBusStructure(BusStructure newBus) throws ChipSizeToSmallException {

		// A bus whose size equals the remaining budget still fits and leaves the budget at zero.
		if( newBus.getChipSize() <= busChipSize){
			busManager.registerParallelBusStructure((ParallelBus)newBus);
			busChipSize -= newBus.getChipSize();
			return true;			
		}
		throw new ChipSizeToSmallException( newBus);
	}

	public ParallelBus allocateNewParallelBus() {
		// Returns null without creating a bus when fewer than 32 units of bus budget remain.
		if( busChipSize-32 >= 0){
			ParallelBus pbus = new ParallelBus(32);
			try {
				allocateNewBusStructure(pbus);
			} catch (Exception e) {}
			return pbus;
		}
		return null;

	}

	public boolean allocateNewFunctionalUnit( FunctionalUnit newFU) throws ChipSizeToSmallException {

		// Unlike the kind-specific allocate methods below, this one also wires the unit to the
		// buses, and its exception carries the remaining budget for the message. Example: with a
		// budget of 2500, a unit of size 400 is registered and leaves 2100.
		if( newFU.getChipSize() <= fuChipSize){
			fuManager.registerFunctionalUnit(newFU);
			busManager.connectFunctionalUnitToBusses(newFU);
			fuChipSize -= newFU.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(fuChipSize, newFU);
	}
	
	public void unallocateFunctionalUnit(FunctionalUnit fu){
		fuManager.unregisterFunctionalUnit(fu);		
		// Returns the unit's size to the functional-unit budget.
		fuChipSize += fu.getChipSize();
	}

	/**
	 * This method and the ones through allocateIOUnit share one pattern: register with fuManager
	 * using the call for that kind, then charge fuChipSize. None of them connects the part to a
	 * bus.
	 */
	public boolean allocateTokenMachine( JavaTokenMachine machine) throws ChipSizeToSmallException {

		if( machine.getChipSize() <= fuChipSize){
			fuManager.registerTokenMachine(machine);
			fuChipSize -= machine.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(machine);
	}

	public boolean allocateOperandStack( StackMemory opstack) throws ChipSizeToSmallException {

		if( opstack.getChipSize() <= fuChipSize){
			fuManager.registerOperandStack(opstack);
			fuChipSize -= opstack.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(opstack);
	}   

	public boolean allocateMethodStack( StackMemory methstack) throws ChipSizeToSmallException {

		if( methstack.getChipSize() <= fuChipSize){
			fuManager.registerMethodStack(methstack);
			fuChipSize -= methstack.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(methstack);
	}        

	public boolean allocateObjectHeap( ObjectHeap objheap) throws ChipSizeToSmallException {

		if( objheap.getChipSize() <= fuChipSize){
			fuManager.registerObjectHeap(objheap);
			fuChipSize -= objheap.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(objheap);
	}        

	public boolean allocateLocalVarMemory( LocalVarMemory lvmem) throws ChipSizeToSmallException {

		if( lvmem.getChipSize() <= fuChipSize){
			fuManager.registerLocalVarMemory(lvmem);
			fuChipSize -= lvmem.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(lvmem);
	}      

	public boolean allocateAddressUnit( AddressUnit addressunit) throws ChipSizeToSmallException {

		if( addressunit.getChipSize() <= fuChipSize){
			fuManager.registerAddressUnit(addressunit);
			fuChipSize -= addressunit.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(addressunit);
	}        
	public boolean allocateJumpUnit( JumpUnit jumpunit) throws ChipSizeToSmallException {

		if( jumpunit.getChipSize() <= fuChipSize){
			fuManager.registerJumpUnit(jumpunit);
			fuChipSize -= jumpunit.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(jumpunit);
	} 

	public boolean allocateALU( ALU alu) throws ChipSizeToSmallException {
		if( alu.getChipSize() <= fuChipSize){
			fuManager.registerALU(alu);
			fuChipSize -= alu.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(alu);
	}      

	public boolean allocateThreadContextMemory( ThreadContextMemory tcmem) throws ChipSizeToSmallException {

		if( tcmem.getChipSize() <= fuChipSize){
			fuManager.registerThreadContextMemory(tcmem);
			fuChipSize -= tcmem.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(tcmem);
	}  
	
	public boolean allocateIOUnit( IOUnit iounit) throws ChipSizeToSmallException {

		if( iounit.getChipSize() <= fuChipSize){
			fuManager.registerIOUnit(iounit);
			fuChipSize -= iounit.getChipSize();
			return true;
		}
		throw new ChipSizeToSmallException(iounit);
	}  
	public int getFuChipSize() {

		return fuChipSize;
	}

	public int getBusChipSize() {
		return busChipSize;
	}

	/**
	 * Moves area from the bus budget to the FU budget and keeps their sum unchanged. Example: fu
	 * 2500 and bus 250 with a value of 50 become fu 2550 and bus 200.
	 */
	public void increaseFuChipSize(int value){
		busChipSize -= value;
		fuChipSize += value;
		iof.println("INCREASE OF FU-CHIPSIZE: "+ value );
		iof.println("");
	}

	public void increaseBusChipSize(int value){
		busChipSize += value;
		fuChipSize -= value;
		iof.println("INCREASE OF BUS-CHIPSIZE: "+ value);
		iof.println("");

	}

	/**
	 * Overwrites both budgets directly, whatever is already allocated.
	 */
	public void set_chip_size (Integer fu_size, Integer bus_size){
		fuChipSize = fu_size;
		busChipSize = bus_size;
	}

	/*
	 * Connects given port with given bus.
	 */
	public void connect( BusStructure bus, Port port) throws ChipSizeToSmallException{

		// A port already on this bus is skipped, so repeated calls cost nothing extra.
		if( !port.isConnectedTo(bus)){
			if( CONNECTION_SIZE > busChipSize)
				throw new ChipSizeToSmallException(); 
			busChipSize -= CONNECTION_SIZE;
			bus.connectFU(port.getFunctionalUnit());
			port.connectToBus(bus);
		}
	} 

	/*
	 * Disconnects given port from given bus.
	 * 
	 */
	public void disconnect( BusStructure bus, Port port){

		if( port.isConnectedTo(bus)){
			// The refund matches the CONNECTION_SIZE that connect charged.
			busChipSize += CONNECTION_SIZE;
			port.disconnectFromBus(bus);
			// The unit may still reach this bus through another port, so the bus drops the unit
			// only once none of its ports remain connected.
			if( !port.getFunctionalUnit().isConnectedTo(bus) )
				bus.disconnectFU(port.getFunctionalUnit());
		}
	}
	
	/*
	 * Removes the bus and returns chip size.
	 */
	public void removeBus( BusStructure bus){
		iof.println( "REMOVE of "+bus);
		// Each disconnect refunds one connection, and the bus's own size is refunded after it is
		// unregistered.
		for( Port port: bus.getConnectedPorts())
			disconnect(bus, port);
		busManager.unregisterParallelBusStructure(bus);
		busChipSize += bus.getChipSize();
		iof.println( "");
	}
	
	/*
	 * Removes bus2 and disconnect its functional Units 
	 * and connect them to bus1. Then will Chip size returned.
	 */
	public void mergeBusses( BusStructure bus_1, BusStructure bus_2){
		iof.println( "MERGE of "+bus_1+" and " +bus_2);
		// The refund from disconnect comes before connect charges for the link, so moving a port
		// costs nothing overall. A failed reconnect is only logged, and that port is left on
		// neither bus.
		for( Port port: bus_2.getConnectedPorts()){
			disconnect( bus_2, port);
			try {
				connect(bus_1, port);
			} catch (ChipSizeToSmallException cstse) {
				iof.println("BUG");
			}
		}
		removeBus( bus_2);
	}

	public void splitBus( BusSplitInfo info) throws ChipSizeToSmallException {

		Port  senderPortWithMostStalls = info.getPort();
		List<Port>          ports      = info.getPorts();
		BusStructure        bus        = info.getBus();
		BusStructure newBus            = new ParallelBus(32);

		// The split's estimated cost is checked before anything changes; allocateNewBusStructure
		// can still throw if the new bus alone does not fit.
		if( info.getChipsize() <= busChipSize){
			iof.println("SPLIT of "+bus);

			allocateNewBusStructure(newBus);

			// The listed ports gain a link to the new bus while keeping their old links; only the
			// sender with the most stalls is taken off the old bus.
			for( Port port : ports)
				connect( newBus, port);		                    	
			disconnect(bus,senderPortWithMostStalls);
			connect( newBus, senderPortWithMostStalls);
			// The old bus's statistics are cleared once the split is done.
			bus.getStatistics().reset();

			iof.println( "");
			return;
		}
		throw new ChipSizeToSmallException(newBus);
	}
	public void exchangeALU( ALU oldALU, ALU newALU) throws ChipSizeToSmallException{

		// Only the size difference must fit, because the old unit's size is refunded before the
		// new one is charged. Example: old 300 and new 500 need 200, so a budget of 150 throws and
		// a budget of 200 fits. migrateFrom runs before any budget change.
		if( newALU.getChipSize() - oldALU.getChipSize() <= fuChipSize){
			newALU.migrateFrom(oldALU);
			iof.println("EXCHANGE of "+ oldALU);
			fuManager.unregisterALU(oldALU);
			unallocateFunctionalUnit(oldALU);
			allocateALU(newALU);
			iof.println( "");
		}
		else throw new ChipSizeToSmallException(newALU);
	}
	public void exchangeObjectHeap( ObjectHeap oldHeap, ObjectHeap newHeap) throws ChipSizeToSmallException{

		// Same size-difference rule as exchangeALU; here the old heap is released only through
		// unallocateFunctionalUnit.
		if( newHeap.getChipSize() - oldHeap.getChipSize() <= fuChipSize){
			newHeap.migrateFrom(oldHeap);
			iof.println("EXCHANGE of "+ oldHeap);
			unallocateFunctionalUnit(oldHeap);
			allocateObjectHeap(newHeap);
			iof.println( "");
		}else throw new ChipSizeToSmallException(newHeap);
	}
}
