package zentaren.synth.model.datum;

import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.PE;
import zentaren.synth.model.instruction.Instruction;

/**
 * A value an instruction leaves on the operand stack: the result of a processing element.
 */
public class SWriteDatum extends Datum
{
	public SWriteDatum(Number value, Instruction creator)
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
		return Type.OPERAND_STACK;
	}

	@Override
	public CPort allocate(CGRA cgra, PE pe)
	{
		CPort pt;

		// An operand-stack value takes no memory, only a plain port owned by pe. cgra is not used.
		pt = new CPort();
		pt.pe(pe);
		return pt;
	}
}
