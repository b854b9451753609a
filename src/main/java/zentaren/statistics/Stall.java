package zentaren.statistics;

import zentaren.communication.Port;
import zentaren.components.FunctionalUnit;

/** Contains information about a stall. */
public class Stall
{
	Port sendersPort;
	Port receiversPort;

	/** Constructs a new stall.
	* \param sport is the sender's port, who has the waiting data.
	* \param rport is the port of the receiver who is waiting for the data.
	*/
	public Stall(Port sport, Port rport)
	{
		// Both ports are stored as given, without checks.
		sendersPort = sport;
		receiversPort = rport;
	}

	/** Return the FU who has the waiting data. */
	public FunctionalUnit getSender()
	{ return sendersPort.getFunctionalUnit(); }

	/** Return the FU who is waiting for data. */
	public FunctionalUnit getReceiver()
	{ return receiversPort.getFunctionalUnit(); }

	/* Trivial getters. */
	
	public Port getSenderPort()
	{ return sendersPort; }

	public Port getReceiverPort()
	{ return receiversPort; }
}
