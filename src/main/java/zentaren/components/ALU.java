/*
 * Base for arithmetic units that sizes the operand buffer to one slot per input port.
 */
package zentaren.components;

import zentaren.communication.Core;

public abstract class ALU extends SimpleFU
{

	public ALU(Core core, int chipSize, int priority, String name, int numInports, int numOutports) 
	{
		super(core, chipSize, priority, name, numInports, numOutports);
		operands = new int[inports.length];
	}
}
