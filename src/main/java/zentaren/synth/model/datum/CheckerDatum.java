/*
 * Treats a checker as a stack-write datum whose placement builds a new checker port. The port is
 * gated on the branch condition's port when the creating instruction lies under a branch point,
 * then bound to the processing element.
 */
package zentaren.synth.model.datum;

import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.CheckerPort;
import zentaren.synth.hw.PE;
import zentaren.synth.model.instruction.Instruction;

public class CheckerDatum extends SWriteDatum
{
	public CheckerDatum(Number value, Instruction creator)
	{
		super(value,creator);
	}

	@Override
	public CPort allocate(CGRA cgra, PE pe)
	{
		CheckerPort pt;

		pt = new CheckerPort();
		if(this.creator().branchpoint() != null)
		{
			Datum branchifdatum;

			branchifdatum = creator().branchpoint().ifdatum();
			pt.write_control(cgra.get_port(branchifdatum.schednode()),creator().decision());
		}

		pt.pe(pe);
		return pt;
	}
}
