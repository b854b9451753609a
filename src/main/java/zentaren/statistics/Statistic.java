package zentaren.statistics;

import java.util.LinkedList;
import java.util.List;

import zentaren.communication.Port;
import zentaren.components.BusStructure;
import zentaren.components.Component;
import zentaren.components.FunctionalUnit;

/** Statistical informations that can be assigned to certain components. */
public class Statistic
{
	/** Reference to the component this statistic class belongs to. */
	Component component;

	//
	// Goes from MSB to LSB, i.e. right most bit represents the most recent clock.
	// 
	
	/** Records whether a component is used or not.
	* For a bus a '1' bit represents a tick when this bus was in use.
	* For an FUs, a '1' represents a tick when this FU was working on data.
	*/
	long usageMask;

	static final int USED_CONNECTION_LIST_SIZE = 10;
	
	/** Stores the last n used connections.
	*   The size of this list is limited, so only the 'n' last used connections are stored. */
	List<Port> usedConnections;
	
	
	static final int INPUTSTALL_LIST_SIZE = 20;
	/** stores the last n stalls caused by the bus.
	 * The list length is limited, so the least recent entries are automatically removed.*/
	LinkedList<Stall> stalls;

	/** Records whether a bus-stall occurred. */
	long inputstallMask;

	final int MAX_WAITING_TIME = 2;	
	int waitticks;

	/** Records when an FU was idle because it waited for the data provided by a bus. */
	long waitstallMask;
	
	/** Constructor. A new statistics object representes the last few clock ticks. 
	* \param component is a reference to the component this object collects statistic information for.
	*/
	public Statistic(Component component)
	{
		this.component = component;
		usedConnections = new LinkedList<Port>();
		waitticks = 0;
		stalls = new LinkedList<Stall>();
		// reset() clears stalls, so the list must be created before this call.
		reset();
	}

	public void addUsedConnection(Port port)
	{
		// Each port is held at most once, and a port already present is not moved. The list
		// therefore keeps first-use order, and the oldest entry is dropped beyond 10 ports.
		if (!usedConnections.contains(port))
		{
			usedConnections.add(port);
			if (usedConnections.size() > USED_CONNECTION_LIST_SIZE)
				usedConnections.remove(0);
		}
	}
	
	public List<Port> getUsedConnections()
	{
		return usedConnections;
	}

	public void addWaittick()
	{ waitticks++; }	

	public void resetWaitticks()
	{ waitticks = 0; }

	public int getWaitticks()
	{ return waitticks; }

	/** Every clock tick, this method has to be called to shift the usage bit of this component.
	* The usage bit of the current clock tick is added. 
	* A '1' represents a clock tick when the component was used, '0' otherwise.
	*/
	public void shiftUsageMask(boolean value)
	{
		// Shifting first leaves bit 0 for the current tick. A long holds the last 64 ticks, and
		// older bits fall off.
		usageMask <<= 1;
		if (value)
			usageMask |= 1;
	}

	/** Returns the whole usage bit mask. */
	public long getUsageMask()
	{ return usageMask; }

	/** Returns how often this component was used in the represented number of ticks (0..63) */
	public int getUsage()
	{ return bitCount(usageMask); }

	/** Should be called every tick there are busstalls of the given bus.*/
	public void addBusInputstall(Port sport, Port rport)
	{
		// Several stalls in one tick set a single bit but add several Stall entries.
		inputstallMask |= 1;		
		stalls.add(new Stall(sport, rport));
		// At most 20 stalls are kept, with the oldest removed first.
		if (stalls.size() > INPUTSTALL_LIST_SIZE)
			stalls.removeFirst();
	}

	/** Should be called whenever a FU stalls. */
	public void addFUInputstall()
	{
		inputstallMask |= 1;
	}

	public void shiftInputstallMask()
	{
		inputstallMask <<= 1;
	}

	/** Returns information about stalls that were caused by the bus.
	 *  The correct number of elements is returned even if an element occured more than once in the list.*/
	public List<Stall> getBusInputstallInfos()
	{
		// Returns the internal list itself when it is not longer than the stall-tick count.
		// Otherwise only the newest entries are copied. Example: 20 entries and 5 set bits return
		// the last 5.
		if (stalls.size() <= getInputstalls())
			return stalls;
		else
		{
			List<Stall> list = new LinkedList<Stall>();
			for (int i = 0; i < getInputstalls(); i++)
			{
				list.add(stalls.get(stalls.size() - getInputstalls() + i));
			}
			return list;
		}
	}

	/** Returns how often a bus was idle in the current period, because
	 *  there were no connections available in that tick.
	 */
	public int getInputstalls()
	{ return bitCount(inputstallMask); }

	/** Should be called whenever a FU needed data from a bus.
	* \param bus is the bus that was delivering data to the FU.
	* \param receiver is the FU who has to wait.
	*/
	public void addFUWaitstall(BusStructure bus, FunctionalUnit receiver)
	{
		int ticks = receiver.getStatistics().getWaitticks();
		// Waits of up to MAX_WAITING_TIME ticks leave no mark.
		if (ticks <= MAX_WAITING_TIME)
			return;
		
		// calculate the number of bits that have to be assigned to the next waitstall
		int limit = 1;
		// The loop runs ticks-1 times, so limit-1 sets the low ticks-1 bits. Example: ticks 4
		// gives limit 8 and mask bits 0b111.
		for(int i = 0; i <= ticks-MAX_WAITING_TIME; i++)
			limit *= 2;
		waitstallMask |= (limit-1);
	}

	public void shiftWaitstallMask()
	{ waitstallMask <<= 1; }

	/** Returns the number of times this FU has to wait for data in the last
	* total number of ticks (0..63)
	*/
	public int getWaitstalls()
	{ return bitCount(waitstallMask); }

	/** Clears the stall masks and the recorded stalls. */
	public void reset()
	{
		// Neither usageMask, usedConnections nor waitticks is cleared here.
		inputstallMask = waitstallMask = 0;
		stalls.clear();
	}

	public int getConflicts(BusStructure bus)
	{
		// Counts ticks in which both components were used. Example: 0b1011 & 0b0110 = 0b0010 gives
		// 1.
		return bitCount(usageMask & bus.getStatistics().getUsageMask());
	}

	private int bitCount(long value)
	{
		int counter = 0;
		for (int i = 0; i < Long.SIZE; i++)
		{
			if ((value & 1) == 1) counter++;
			// The arithmetic shift copies the sign bit in, but the loop stops after exactly 64
			// steps, so each original bit is tested once.
			value >>= 1;
		}
		return counter;	
	}
}
