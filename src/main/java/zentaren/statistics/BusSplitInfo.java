package zentaren.statistics;

import java.util.LinkedList;
import java.util.List;

import zentaren.communication.Port;
import zentaren.components.BusStructure;
import zentaren.components.ParallelBus;
import zentaren.components.SimpleBus;

/** Class that represents splitting a bus into two different busses. */
public class BusSplitInfo
{	
	/** The bus that is split into two parts. */
	BusStructure bus;
	/** The port that is removed from the old bus and added to the new one. */
	Port port;
	/** The connections that are removed from the old bus and added to the new one. */
	List<Port> ports;

	/** The number of stalls that were caused by 'port' only, that would otherwise be caused by the old bus. */
	int gain;
	
	/** The gain in chipsize, when the bus is split into two parts. In fact it is a loss, since the chipsize will increase. */
	int chipsize;

	/** Constructs a new BusSplitInfo and calculates gain and chipsize automatically.
	 *
	 * \param cs is the chipsize of a single conndection.
	 * \param bus is the bus that is split.
	 */
	public BusSplitInfo(Integer cs, BusStructure bus)
	{		
		this.bus = bus;
		// Until the final loop refills it, this list is scratch space holding one sender port per
		// stall, with duplicates kept.
		ports = new LinkedList<Port>();
		// get all inputstalls
		List<Stall> stalls = bus.getStatistics().getBusInputstallInfos();
		
		// find FUs that caused the most stalls
		Port senderPortWithMostStalls = null;
		int stallNumber = 0;
		for (Stall stall : stalls)
			ports.add(stall.getSenderPort());
		// With no stalls the loop never runs, so port stays null, gain is 0 and no receiver ports
		// are collected.
		while (!ports.isEmpty())
		{
			int i = 0;
			Port port = ports.get(0);
			// remove(Object) takes out one occurrence per call, so i ends as that sender's stall
			// count and the list shrinks until empty.
			while (ports.remove(port))
				i++;
			// The strict comparison means that on a tie, the sender seen first wins.
			if (i > stallNumber)
			{
				senderPortWithMostStalls = port;
				stallNumber = i;
			}
		}
		
		// find FUs whose traffic the new bus has to carry
		SimpleBus newBus = new ParallelBus(32);		
		ports.clear();
		for (Stall stall : stalls)
		{
			Port sport = stall.getSenderPort();
			Port rport = stall.getReceiverPort();
			// Ports are matched by reference here, and each receiver is listed once.
			if (sport == senderPortWithMostStalls)
				if (!ports.contains(rport)) 
					ports.add(rport);
		}
		
		this.port = senderPortWithMostStalls;
		this.gain = stallNumber;
		// Example: a new bus size of 200, 3 receiver ports and cs 10 give 200+3*10 = 230.
		this.chipsize = newBus.getChipSize()+ports.size()*cs;
	}

	/* Trivial getters. */
	
	public BusStructure getBus()
	{ return bus; }

	public Port getPort()
	{ return port; }
	
	public List<Port> getPorts()
	{ return ports; }
	
	public int getGain()
	{ return gain; }
	
	public int getChipsize()
	{ return chipsize; }
}
