package zentaren.communication;

import java.util.LinkedList;
import java.util.List;

import zentaren.application.CliCommand;
import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.application.Inspectable;
import zentaren.components.BusStructure;
import zentaren.components.FunctionalUnit;
import zentaren.components.ParallelBus;

public class BusManager implements Inspectable {

	private LinkedList<ParallelBus>  parallelBusStructures;
	private Core core;
	private Allocator allocator;
	private IOFacility iof;
	
	/**
	 * Each run delivers one pending packet per bus.
	 */
	private class BusTask extends RepeatedTask{
		public BusTask(){
			super( 1L);
		}
		@Override
		public void run( long ticks){
			BusManager.this.nextTick();
		}
	}

	private class InsState extends CliCommand{
		public InsState(){
			super("busman");
			cd().register(this);
		}
		@Override
		public Boolean run( Object... args){
			BusManager.this.ins_state();
			return true;
		}
	}

	public BusManager( Core core) {
		this.core        = core;
		core.cw().register( new BusTask());
		this.allocator   = core.alc();
		iof = IOManager.get().acquiref("simio", "stdout", "stdin");
		new InsState();
		reset();
	}

	/**
	 * Drops all buses without refunding their chip size or link costs.
	 */
	public void reset() {	
		parallelBusStructures = new LinkedList<ParallelBus>();
	}

	public void nextTick(){
		for( BusStructure bus : parallelBusStructures) {
			
			if( bus.getData() != null){

				DataPacket data = bus.readData();
				FunctionalUnit receiver = data.getReceiver();
				// The packet's port number indexes the receiver's in-ports. The acknowledge flag
				// records whether that port accepted the packet.
				Port inport = receiver.getInPorts()[data.getPortNumber()];
				
				if( inport.acceptInput( data))
					bus.setAccknowledge(true);
				else bus.setAccknowledge(false);
			}		
		}
	}

	@Override
	public void ins_state() {
		for( ParallelBus bus : parallelBusStructures){
			iof.printf( "%s %s\n", bus.getName(), bus.getID() );
			iof.printf( "\nConnected to:\n" );
			for( FunctionalUnit fu : bus.getConnectedFUs()){
				iof.printf( "   %s %s\n", fu.getName(),fu.getID() );
			}
			iof.printf( "\n" );
		}
	}
	
	public void setAllocator( Allocator allocator){
		this.allocator = allocator;
	}

	/**
	 * Links every in-port and out-port to every bus. Two buses and a unit with three ports make
	 * six charged connections. The first connection that does not fit throws and leaves earlier
	 * links in place.
	 */
	public void connectFunctionalUnitToBusses( FunctionalUnit unit) throws ChipSizeToSmallException {

		for( BusStructure bus : parallelBusStructures){
			for( Port p : unit.getInPorts())
				allocator.connect(bus,p);

			for ( Port p : unit.getOutPorts())
				allocator.connect(bus,p);

			bus.connectFU( unit );    		
		}
	}
	public void registerParallelBusStructure( ParallelBus newBus) {
		// The ID is bumped before the bus joins the list.
		newBus.incID();
		parallelBusStructures.add(newBus);
	}

	public void unregisterParallelBusStructure( BusStructure oldBus){
		parallelBusStructures.remove(oldBus);
		iof.printf( "bus structure removed: "+oldBus.getName()+"(id:"
				+oldBus.getID()+")\n");  
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect nextTick.
	 */
	public List<ParallelBus> getParallelBusStructures() {
		return parallelBusStructures;
	}

	public void setInitialConnections() throws ChipSizeToSmallException {
		List<FunctionalUnit> functionalUnits = core.fuman().getFunctionalUnits();
		for( FunctionalUnit fu : functionalUnits)
			connectFunctionalUnitToBusses(fu);
	}
	public boolean isConnected( BusStructure bus, Port sport, Port rport){
		 return    sport.isConnectedTo(bus)
		           &&  rport.isConnectedTo(bus);
	}
	
	/**
	 * Returns the first bus that both ports share, or null.
	 */
	public BusStructure getConnectedBus( Port sport, Port rport){
		for( BusStructure bus : parallelBusStructures)
			if(     sport.isConnectedTo(bus)
					&&  rport.isConnectedTo(bus) )
				return bus;
		return null;
	}
	
	
}
