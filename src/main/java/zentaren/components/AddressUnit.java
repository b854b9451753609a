package zentaren.components;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;

/**
 * an address unit handles all read and write access to memory; this implementation
 * uses the object heap and provides methods to access/use data from this heap
 */
public class AddressUnit extends SimpleFU implements AddressUnit_const
{
	// ********************************************************************* attributes
	
	// ****************************************************************************** initializing
	/**
	 * constructor
	 * @param	core			the address unit resides in this core
	 * @param	chipSize		the size of the chip the address unit resides on
	 * @param	priority		the address unit has this priority when sending results
	 * @param	name			the functional unit will have this name
	 */
	public AddressUnit(Core core, int chipSize, int priority, String name)
	{
		super(core, chipSize, priority, name);
	}
	
	// ********************************************************************* STM: operands
	@Override
	public int determineOperandNumber()
	{
		// Only BUFFER is known. Any other operation is reported, and -1 is returned instead of a
		// count.
		switch(getCurrentOperation())
		{
			case BUFFER:
				return 1;
			default:
				IOManager.get().getf("stdio").println("No such operation in functional unit: "+name);
				return -1;
		}
	}
	
	// ********************************************************************* STM: fetch, decode and execute
	@Override
	public int determineFinishTime()
	{
		// BUFFER finishes after one cycle; -1 marks an unknown operation.
		switch(getCurrentOperation())
		{
			case BUFFER:
				return 1;
			default:
				return -1;
		}
	}
	
	@Override
	public void determineResult(Port outport)
	{	// BUFFER passes the single operand on unchanged
		// The head of tokenList is the token being executed. Only its operation selects the
		// result.
		Token token = tokenList.getFirst();
		switch(token.getOperation())
		{
			case BUFFER:
			{
				// BUFFER reads exactly one operand, matching determineOperandNumber.
				int data = operands[0];
				
				// set the output
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				
				// queue output
				outport.queueOutput(outputData);
				break;
			}
		}
	}
	
	// ********************************************************************* STM: tracer
	@Override
	public List<Field> getStates() throws IllegalArgumentException, IllegalAccessException
	{
		// The tracer states are the constant fields of AddressUnit_const, not this unit's own
		// fields. Adding a constant there adds a traced state.
		return Arrays.asList(AddressUnit_const.class.getDeclaredFields());
	}
}
