package zentaren.components;

import java.util.LinkedList;
import java.util.List;

import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.energy.Energyconfiguration;
import zentaren.statistics.Statistic;

/**
 * Simple implementation of a data bus.
 * Simulated is a data transfer from a sending
 * FU to one or multiple receiving FUs. But not
 * on the bit-level!
 *
 */
public class SimpleBus implements BusStructure {

 				/**
 				 * Shared by all buses. id stays 0 until incID assigns the next number, and
 				 * resetStatic restarts the numbering.
 				 */
 				static int globalID;
 			int 					id;
 			String 					name;
 			int 					busWidth;
 			int 					chipSize;
 			List<FunctionalUnit>	connectedFUs;
 			List<Port>				ports;
 			DataPacket 					data;
 			boolean 				accknowledge = false;
 			SimpleFU				lastSendingFU = null;
 			
 			Statistic				statistics;
 			Energyconfiguration		ec = new Energyconfiguration();

 /**
  * The only constructor of this BusStructure representation.
  * Parameters are as follows:
  * 
  * @param busWidth
  *            number of parallel bits transferable at the same time
  *            It is implicitly given, that each sent DataPacket fits
  *            into the bus.
  * @param chipSize
  *            chip size of the bus
  * @param name
  *            each Bus should have a name for quicker identification
  */
	public SimpleBus ( int busWidth , int chipSize , String name)
	{
		this.busWidth		= busWidth;
		this.chipSize		= chipSize;
		this.name			= name;
		connectedFUs 		= new LinkedList<FunctionalUnit>();
		statistics			= new Statistic(this);
		data 			= null;
		
	}
	
	public int getBusWidth() {
		return busWidth;
	}
	
	public String getName() {
		return name;
	}
	
	public int getID() {
		return id;
	}
	
	public void incID() {
		id = globalID++;
	}
	
	public static void resetStatic() {
		globalID=0;
	}
	
	public int getChipSize() {
		return chipSize;
	}
	
	public void connectFU(FunctionalUnit newFU) {
		if (!connectedFUs.contains(newFU)) {
			connectedFUs.add(newFU);
			// Drops the port cache so getConnectedPorts rebuilds it including the new FU.
			ports = null;
		}
	}
	
	public String toString() {
		return name + "(id:" + id + ")";
	}
	
	public boolean isFree(){
		// The bus counts as free exactly when it holds no data, so writing null frees it as well.
		if(data == null)
			return true;
		else
			return false;
	}
	
	public void freeBus() {
		data = null;
	}
	
	/**
	 * Unlike readData, this leaves the data on the bus.
	 */
	public DataPacket readBus() {
		return data;
	}
	
	
	
	public void writeBus(DataPacket data) {
		this.data = data;
	}
	
	
	public boolean isConnectedTo(FunctionalUnit functionalUnit) {
		if(connectedFUs.contains(functionalUnit))
			return true;
		else
			return false;
	}
	
	public void disconnectFU(FunctionalUnit functionalUnit) {
		connectedFUs.remove(functionalUnit);
		ports = null;
	}
	
	public DataPacket getData() {
		return data;
	}
	
	
	
	/**
	 * Delivers the sent data and frees the bus.
	 * 
	 * @return the data that was on the bus
	 */
	public DataPacket readData() {
		DataPacket helpData = data;
		data = null;
		
		return helpData;
	}
	
	/**
	 * Returns the internal list; changes made through it skip the port cache reset done by
	 * connectFU and disconnectFU.
	 */
	public List<FunctionalUnit> getConnectedFUs() {
		return connectedFUs;
	}
	
	
	
	public List<Port> getConnectedPorts() {
		// Built lazily and rebuilt only after connectFU or disconnectFU. Ports that connect to
		// this bus later are not seen until then.
		if (ports == null) {
			// update Cache
			ports = new LinkedList<Port>();
			for (FunctionalUnit fu : connectedFUs) {
				for (Port port : fu.getPorts()) {
					if (port.isConnectedTo(this)) {
						ports.add(port);
					}
				}
			}
		}
		return ports;
		
	}

	
	/**
	 * This method should be used to let the bus know,
	 * that one Port might have acknowledged the sent
	 * value. The acknowledge status can be read with
	 * getAccknowledgeStatus().
	 * 
	 * @param acc
	 * 			acknowledge or not
	 */
	public void setAccknowledge(boolean acc) {
		// Not cleared by freeBus or readData.
		accknowledge = acc;
	}
	
	public boolean getAccknowledgeStatus() {
		return accknowledge;
	}
	
	/**
	 * This method sets the FU, which is currently sending
	 * DataPackets on the bus.
	 * 
	 * @param fu
	 * 			sending FU
	 */
	public void setLastSendingFU(SimpleFU fu) {
		lastSendingFU = fu;
	}
	
	public SimpleFU getLastSendingFU() {
		return lastSendingFU;
	}
	
	public Statistic getStatistics() {
		return statistics;
	}
	
	public Energyconfiguration getEnergyConfiguration() {
		return ec;
	}
	
	public void setConfigfile(Energyconfiguration setConfig) {
		ec = setConfig;
	}
	
	
}
