package zentaren.synth.model.datum;

import zentaren.components.LocalVarMemory;
import zentaren.components.NewSFU;
import zentaren.synth.SynthData;
import zentaren.synth.model.instruction.Instruction;

/**
 * 64-bit local read. The value moves as two words through the SFU.
 */
public class LRead64Datum extends LReadDatum
{
	public LRead64Datum(Number value, Instruction creator)
	{
		super(value,creator);
	}
	
	private LRead64Datum()
	{
		super(0,null);
	}

	/**
	 * Emits only for local addresses whose dependence graph has at least one successor; null and
	 * empty successor sets emit nothing. A READ is followed by an INCREAD so both words reach the
	 * SFU, whose result returns as IN_DATA64. Non-local reads emit nothing here.
	 */
	public void gen_lreader(SynthData data)
	{
		if(data.isLocal(this.creator().addr()))
		{
			if(data.dg().succs(this) != null)
			{
				if(data.dg().succs(this).size() != 0)
				{
					if(data.t_read((Integer)(this.value()) << 16,data.tokenset().incTagOffset()))
					{
						//	read address phase
						
						//	fuman.localVarMemory[creator.addr()] -> tagOffset
						
						data.tokenset().add(data.fuman.getLocalVarMemory(),
								((Integer)this.value()).intValue(),0,data.tokenset().getTagOffset());
						
						//	fuman.localVarMemory[tagOffet] -> sfu.temp0()
						
						data.tokenset().add(data.fuman.getLocalVarMemory(),data.tokenset().getTagOffset(),
								data.sfu(),0,LocalVarMemory.READ,false);
						
							//	NOTE SYSTEM READ S-FU WORD -> S-FU QUAD
							
						//	fuman.localVariableMemory[tagOffset] -> sfu.out()

						data.tokenset().add(data.fuman.getLocalVarMemory(),
								data.tokenset().getTagOffset(),data.sfu(),0,LocalVarMemory.INCREAD,false);	//	set for a 4-word quad
						
						//	write address phase

						// sfu.out -> fuman.localVarMemory[tagOffset]
						data.tokenset().add(data.sfu(),data.tokenset().getTagOffset(),NewSFU.IN_DATA64);
					}
				}
			}
		}
		else
		{
			// do nothing, the permanent wrapper has done what's required
		}
	}
}
