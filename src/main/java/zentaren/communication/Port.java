package zentaren.communication;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.components.BusStructure;
import zentaren.components.FunctionalUnit;
import zentaren.components.SimpleFU;

/**
 * Port class
 */
public class Port implements Comparable<Port> {

    
	/**
	 * 0 until the manager records a send, so ports that never sent sort first.
	 */
	private long lastOutputTick;
	
	
	public void setLastOutputTick(long tick)
	{
		this.lastOutputTick = tick;
	}
	
	public long getLastOutputTick()
	{
		return this.lastOutputTick;
	}
	
	
	@Override
    public int compareTo(Port p)
    { 
       // Ascending by last output tick. The long difference is narrowed to int, so differences
       // beyond int range wrap and can flip the sign.
       return  (int) (this.lastOutputTick - p.lastOutputTick);
    }

	
    
	/** Reporting */
	public static IOFacility packets_tracer = IOManager.get().acquiref("packets", "stdout", "stdin");
	
	/** unspecified port number */
	public static final int UNSPECIFIED = -1;
	
	/** List with connected busses */
	private List<BusStructure> connectedBusses;
	
	/** connected FunctionalUnit */
	private FunctionalUnit fu;
	
	/** Port number */
	private int portNumber;
	
	/** Buffer with incoming data packets */
	private LinkedList<DataPacket> buffer;
	
	/** Maximal size of the buffer */
	private int bufsize;
	
	/** the bus for sending packets */
	private BusStructure sendBus;
	
	/**
	 * Constructor
	 * @param c 
	 * @param unit 
	 * @param bufsize 
	 * @param port 
	 */
	public Port(Core c, FunctionalUnit unit, int bufsize, int port) {
		
		this.fu = unit; // set connected FU
		this.buffer = new LinkedList<>(); // initialize buffer
		this.connectedBusses = new ArrayList<>(); // initialize bus list
		this.bufsize = bufsize; // set buffer size
		this.portNumber = port; // set port number
	}
	/**
	 * Constructor with a buffer size of 3
	 * @param c 
	 * @param unit 
	 * @param port 
	 */
	public Port(Core c, FunctionalUnit unit, int port) {
		// The buffer holds at most 3 incoming packets.
		this(c, unit, 3, port);
	}
	
	/**
	 * Connects the port to a given bus
	 * 
	 * @param bus
	 *            bus to connect
	 */
	public void connectToBus(BusStructure bus) {
		connectedBusses.add(bus); // add given bus to bus list
	}
	
	/**
	 * Disconnects the port from a given bus
	 * 
	 * @param bus
	 *            bus to disconnect
	 */
	public void disconnectFromBus(BusStructure bus) {
		connectedBusses.remove(bus); // remove given bus from bus list
	}
	
	/**
	 * Returns a list of busses the port is connected to
	 * 
	 * @return bus list
	 */
	public List<BusStructure> getConnectionList() {
		return connectedBusses; // return bus list
	}
	
	/**
	 * Checks whether the port is connected to a given bus
	 * 
	 * @param bus
	 *            the bus to be checked
	 * @return true if port is connected to given bus, false otherwise
	 */
	public boolean isConnectedTo(BusStructure bus) {
		return connectedBusses.contains(bus); // return true if bus list
												// contains the given bus
	}

	/**
	 * Returns the FunctionalUnit the port is connected to
	 * 
	 * @return FU
	 */
	public FunctionalUnit getFunctionalUnit() {
		return fu; // return FU
	}
	
        public void setFunctionalUnit(FunctionalUnit fu) {
		this.fu=fu;
	}

	/**
	 * Returns the port number
	 * 
	 * @return the number of that port in
	 */
	public int getPortNumber() {
		return portNumber; // return port number
	}
	
	/**
	 * Queues an output data packet (from the owner FU) into the buffer
	 * 
	 * @param data
	 *            the output data packet
	 * @return true if success, false otherwise
	 */
	public boolean queueOutput(DataPacket data) {
                // The buffer limit is not checked here, and the call always returns true. The
                // owning unit must be a SimpleFU, or the cast throws.
                if (packets_tracer.active()) packets_tracer.println("<queueOutput@"+this.fu+"#"+this.portNumber+" tag="+data.getTag()+" data='"+Integer.toHexString(data.getData())+"' rec="+data.getReceiver()+"#"+data.getPortNumber()+" />");
		buffer.addLast(data); // put data packet into the buffer
		((SimpleFU) fu).increaseSentPackets();
		return true; // return success
	}
	
	/**
	 * Accepts an input data packet (from the connected bus) into the buffer
	 * 
	 * @param data
	 *            the input data packet
	 * @return true if success, false if buffer is full or the tag does not match
	 */
	public boolean acceptInput(DataPacket data) {
                if (packets_tracer.active()) packets_tracer.print("<acceptInput@"+this.fu+"#"+this.portNumber+" tag="+data.getTag()+" data='"+Integer.toHexString(data.getData())+"' ");
		// A rejected packet is not stored. The caller keeps it and must offer it again.
		if (bufferFull()) {
                        if (packets_tracer.active()) packets_tracer.println("buffer full />");
			return false; // return failure if buffer full
		}

		// Only packets whose tag equals the unit's current tag are accepted.
		if (fu.getCurrentTag() != data.getTag()) {
                        if (packets_tracer.active()) packets_tracer.println("tag mismatch("+fu.getCurrentTag()+") />");
			return false;
		}
                
		buffer.addLast(data); // put data packet into the buffer
                if (packets_tracer.active()) packets_tracer.println("accepted />");

		return true; // return success
	}
	
	/**
	 * Deletes the first data packet in the buffer and increases
	 * the number of received packets
	 */
	public void deleteInputDataPacket() {
		// Throws NoSuchElementException on an empty buffer. Only this variant counts a received
		// packet.
		deleteDataPacket(buffer.getFirst());
		((SimpleFU) fu).increaseReceivedPackets();
	}
	
	/**
	 * Deletes the first output data packet in the buffer
	 */
	public void deleteDataPacket() {
		deleteDataPacket(buffer.getFirst());
	}
	
	/**
	 * Deletes a given data packet
	 * 
	 * @param oldData
	 *            the data packet to delete
	 */
	public void deleteDataPacket(DataPacket oldData) {
		if (buffer.getFirst().getReceiver() == this) {
			System.exit(0);
		}
		// Removes the first equal packet; nothing changes if it is absent.
		buffer.remove(oldData); // remove the given data packet from buffer

	}

	/**
	 * Checks whether buffer is full
	 * 
	 * @return true if buffer is full, false otherwise
	 */
	public boolean bufferFull() {
		// Only exact equality with bufsize counts as full.
		return buffer.size() == bufsize; // return true if actual buffer size
											// equals maximal buffer size
	}
	
	/**
	 * Returns the amount of packets in the buffer
	 * 
	 * @return the number of packets in the buffer
	 */
	public int bufferEntries() {
		return buffer.size();
	}
	
	/**
	 * Returns the buffered data packet
	 * 
	 * @return actual buffered data packet
	 */
	public DataPacket getBufferEntry(int index) {
		// Throws IndexOutOfBoundsException for an index outside the buffer.
		return buffer.get(index);
	}
	
	/**
	 * Returns the bus this port wants to send on
	 * 
	 * @return the bus this port wants to send on
	 */
	public BusStructure getSendBus() {
		return sendBus;
	}
	
	/**
	 * Sets the bus this port wants to send on
	 * 
	 * @param bus
	 *            the bus this port wants to send on
	 */
	public void setSendBus(BusStructure bus) {
		// Null means not sending. The manager only assigns a bus to ports whose send bus is null.
		sendBus = bus;
	}
	
	public String toString() {
		return "Port "+portNumber+" of "+fu;
	}
	
	
	public void printBuffer() {
            
            for (DataPacket dp : buffer) {
						IOManager.get().getf("stdio").println(dp.getDPString());
            }
	}

    
}
