package zentaren.statistics;

import zentaren.communication.Port;
import zentaren.components.BusStructure;

/** Class that represents the result of a calculation of the costs and gains of a merge opration. */
public class BusMergeInfo
{
	/** One bus that is merged. */
	BusStructure bus_1;
	/** The other bus that is merged. */
	BusStructure bus_2;

	/** If the busses can be merged without any conflicts, it is zero.
	* If a conflict occurs, conflicts shows how often there is a conflict.
	*/
	int conflicts;

	/** The gain in chipsize when the busses are merged.
	*   The gain is actually a loss, since the chipsize is likely to increase.
	*/
	int chipsize;

	/** Constructs a new BusMergeInfo and calculates conflicts and chipsize automatically.
	*
	* \param cs is the chipsize of a single connection.
	* \param bus_1 is one of the busses.
	* \param bus_2 is the other bus.
	*/
	public BusMergeInfo(Integer cs, BusStructure bus_1, BusStructure bus_2)
	{		
		// Only these two references are kept; connections and chip size are computed once here and
		// are not updated if either bus changes later.
		this.bus_1 = bus_1;
		this.bus_2 = bus_2;		
	
		// we merge in the direction bus_2 -> bus_1, thus ...
		int connections = 0;
		// Counts ports of bus_2 that are already connected to both busses. For example, 3 such
		// ports with cs 5 and a bus_2 chip size of 100 give 3*5+100 = 115.
		for (Port port : bus_2.getConnectedPorts())
			if (port.isConnectedTo(bus_2) && port.isConnectedTo(bus_1))
				connections++;
		chipsize = connections*cs+bus_2.getChipSize();
		// This is the number of ticks in which both busses were in use.
		conflicts = bus_1.getStatistics().getConflicts(bus_2);
	}

	/* Trivial getters. */
	
	public BusStructure getBus_1() { return bus_1; }
	public BusStructure getBus_2() { return bus_2; }
	
	public int getConflicts()
	{ return conflicts; }
	
	public int getChipsize()
	{ return chipsize; }
}
