package zentaren.communication;

import zentaren.components.FunctionalUnit;

/**
 * One data word travelling over a bus from one functional unit to a port of another
 */
public class DataPacket {
	private long tag;
	/**
	 * One int word of data; port is the input port of the receiver it goes to.
	 */
	private int data;
	private FunctionalUnit receiver;
	private int port;

	public DataPacket(long tag, int data, FunctionalUnit receiver, int port) {
		this.tag = tag;
		this.data = data;
		this.receiver = receiver;
		this.port = port;
	}

	public long getTag() {
		return tag;
	}

	public int getData() {
		return data;
	}

	public FunctionalUnit getReceiver() {
		return receiver;
	}

	public int getPortNumber() {
		return port;
	}

	public String getDPString() {
		// The receiver and its port are joined by '#', with the port after it.
		return "tag=" + tag + " data=" + data + " receiver=" + receiver + "#" + port;
	}

	public String toString() {
		return getDPString();
	}
}
