/*
 * Connects one send port to one receive port; either end can be replaced after construction.
 */
package zentaren.debugger.model;

import java.io.Serializable;

public class Link implements Serializable {

	private static final long serialVersionUID = 6622786711272590987L;

	private SendPort sendPort;

	private ReceivePort receivePort;
	
	public Link(final SendPort send, final ReceivePort receive) {
		this.sendPort = send;
		this.receivePort = receive;
	}

	public SendPort getSendPort() {
		return sendPort;
	}

	public void setSendPort(SendPort sendPort) {
		this.sendPort = sendPort;
	}

	public ReceivePort getReceivePort() {
		return receivePort;
	}

	public void setReceivePort(ReceivePort receivePort) {
		this.receivePort = receivePort;
	}

	/**
	 * Calls toString on both ends, so a link with a null end throws NullPointerException; ports 3
	 * and 5 print as 3 -> 5.
	 */
	@Override
	public String toString() {
		return sendPort.toString() + " -> " + receivePort.toString();
	}

}
