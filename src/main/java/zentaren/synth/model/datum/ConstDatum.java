/*
 * Represents a constant operand: it reports write access and constant type, and on placement
 * builds a new constant port holding its value, bound to the given processing element.
 */
package zentaren.synth.model.datum;

import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.ConstPort;
import zentaren.synth.hw.PE;
import zentaren.synth.model.instruction.Instruction;

public class ConstDatum extends Datum
{
	public ConstDatum(Number value, Instruction creator)
	{
		super(value,creator);
	}

	@Override
	public AccessType accessType()
	{
		return AccessType.WRITE;
	}

	@Override
	public Type type()
	{
		return Type.CONSTANT;
	}
	
	@Override
	public CPort allocate(CGRA cgra, PE pe)
	{
		ConstPort pt;
		
		pt = new ConstPort(value());

		pt.pe(pe);
		return pt;
	}

	private ConstDatum()
	{
		super(0,null);
	}
}
