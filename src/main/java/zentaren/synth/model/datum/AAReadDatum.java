/*
 * Models an array read whose address comes from a reference datum plus an index datum, and reports
 * itself as a read of a dynamic object. Placement takes a narrow array-memory port, ties it to the
 * branch condition when needed, and binds it to the processing element.
 */
package zentaren.synth.model.datum;

import zentaren.synth.hw.AMemPort;
import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.PE;
import zentaren.synth.model.instruction.Instruction;

public class AAReadDatum extends Datum implements Indexed  // array read
{
	private AAReadDatum()
	{
		super(0,null);
	}
	
	public AAReadDatum(Datum reference, Datum index, Number value, Instruction creator)
	{
		super(value,creator);
		this.index = index;
		reference(reference);
		wide = false;
	}

	@Override
	public AccessType accessType()
	{
		return AccessType.READ;
	}

	@Override
	public Type type()
	{
		return Type.DYNAMIC_OBJECT;
	}

	@Override
	public Datum index()
	{
		return index;
	}
	
	@Override
	public CPort allocate(CGRA cgra, PE pe)
	{
		AMemPort pt;

		pt = cgra.mem().amem_port(wide);

		// how do we specify the length?

		if(this.creator().branchpoint() != null)
		{
			Datum branchifdatum;

			branchifdatum = creator().branchpoint().ifdatum();
			// When the creating instruction sits under a branch point, the port is gated on the
			// port scheduled for that branch's if-datum, using the creator's decision.
			pt.write_control(cgra.get_port(branchifdatum.schednode()),creator().decision());
		}

		pt.pe(pe);
		return pt;
	}
	
	private Datum index;
	protected boolean wide;
}
