package zentaren.components;

import java.util.List;

import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.energy.Energyconfiguration;
import zentaren.statistics.Statistic;

/**
 * Interface for Core-internal etc. buses possesing this functionality.
 */
public interface BusStructure extends Component
{
	/**
	 * Returns the number of parallel de-multiplexed exchanged bits
	 * calculated per clock cycle.
	 * @return	the bus-width
	 */
	public int getBusWidth();
	
	/** getID
	 * returns the id of this bus.
	 * @return	the id as int
	 */
	@Override
	public int getID();
	
	/**
	 * Increments the id-counter
	 */
	public void incID();
	
	/** getName
	 * returns the name of this bus.
	 * @return	the name as string
	 */
	@Override
	public String getName();
	
	/** toString
	 * returns the string-representation of this bus.
	 * @return	a string representing this bus
	 */
	@Override
	public String toString();
	
	/** isFree
	 * checks if this bus is free.
	 * @return	true, if bus is free, otherwise false
	 */
	public boolean isFree();
	
	/**
	 * Gets the connection-status of the bus to a given functional-unit..
	 * @param fu
	 */
	public boolean isConnectedTo(FunctionalUnit fu);
	
	/**
	 * Disconnects a given functional-unit from the bus, if it previously was
	 * connected.
	 * @param fu
	 */
	public void disconnectFU(FunctionalUnit fu);
	
	/**
	 * Connects a given functional-unit with that bus (in case this has not
	 * already been the case).
	 * @param fu
	 */
	public void connectFU(FunctionalUnit fu);
	
	/**
	 * Tries to read from this bus. If this is possible (an eventually only one
	 * value has been written to this bus) this value is passed and "erased" from
	 * the bus (which is also reflected in this bus' energy-consumption); if
	 * reading is impossible (inappropriate number of available values) "null"
	 * is returned
	 * @return	the read-value otherwise "null"
	 */
	public DataPacket getData();
	
	/**
	 * Return the bus' current transmitted value without having it changed (for
	 * tracing etc.).
	 * NOTE that this value does NOT have to correspond to the value as returned
	 * by a call to getData() since getData() returns as well values that have
	 * meanwhile been produced by functional-units during the present updating
	 * inference.
	 * @return	the currently transmitted value
	 */
	public DataPacket readData();
	
	/**
	 * gets the cached energyconfiguration
	 * @return	the energyconfiguration
	 */
	public Energyconfiguration getEnergyConfiguration();
	
	/**
	 * sets this buses energyconfiguration
	 * @param configfile
	 */
	public void setConfigfile(Energyconfiguration configfile);
	
	/** getConnectedFUs
	 * returns a list containing all FUs which are connected to this bus.
	 * @return	the list
	 */
	public List<FunctionalUnit> getConnectedFUs();
	
	/** getConnectedPorts
	 * returns a list containing all Ports which are connected to this bus.
	 * @return	the list
	 */
	public List<Port> getConnectedPorts();
	
	/**
	 * Enables to write a value to this bus.
	 * @param	dp	the data packet written to this bus
	 */
	public void writeBus(DataPacket dp);
	
	/**
	 * get accknowledge status - check if a transmission has taken place
	 * @return	flag to indicate the accknowledge status of this bus
	 */
	public boolean getAccknowledgeStatus();

	/**
	 * get statistics of this bus
	 * @return	bus statistics
	 */
	public Statistic getStatistics();
	
	/**
	 * set accknowledge status - if a transmission has taken place
	 * @param	accknowledge is a flag that indicates transmission has taken place
	 */
	public void setAccknowledge(boolean accknowledge);
	
	/**
	 * get last sending FU
	 * @return	last sending FU
	 */
	public SimpleFU getLastSendingFU();
	
	/**
	 * set last sending FU
	 * @param	fu	the sending FU
	 */
	public void setLastSendingFU(SimpleFU fu);
}
