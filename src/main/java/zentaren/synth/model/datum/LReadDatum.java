/*
 * Models a read of a local variable slot. Placement takes a local-memory port bound to the
 * processing element and marks it not local for slot indices above 255. The pre-read emits three
 * tokens that move the slot through the special function unit, but only for local addresses with
 * dependence-graph successors that t_read accepts.
 */
package zentaren.synth.model.datum;

import zentaren.components.LocalVarMemory;
import zentaren.components.NewSFU;
import zentaren.synth.SynthData;
import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.MemPort;
import zentaren.synth.hw.PE;
import zentaren.synth.model.instruction.Instruction;

public class LReadDatum extends Datum
{
	public LReadDatum(Number value, Instruction creator)
	{
		super(value,creator);
	}

	public AccessType accessType()
	{
		return AccessType.READ;
	}

	public Type type()
	{
		return Type.LOCAL_VARIABLE;
	}
	
	@Override
	public CPort allocate(CGRA cgra, PE pe)
	{
		MemPort pt;

		pt = cgra.mem().alloc_lmem(this);
		pt.pe(pe);
		// indices above 255 are not held locally
		if(this.value().intValue() > 0xff)
		{
			pt.setNotLocal();
		}
		return pt;
	}
	
	/**
	 * Shifts the slot index into the upper 16 bits: slot 3 becomes 3 << 16 = 196608, the key
	 * passed to t_read.
	 */
	public Number tagged_value()
	{
		return(((Integer)value()) << 16);
	}

	public void gen_lreader(SynthData data)
	{
		// only pre-read if we are local
		
		if(data.isLocal(creator().addr()))
		{
			// A null or empty successor set means nothing consumes this read, so no tokens are
			// emitted.
			if(data.dg().succs(this) != null)
			{
				if(data.dg().succs(this).size() != 0)
				{
					if(data.t_read((Integer)tagged_value(), data.tokenset().incTagOffset()))
					{
						// fuman.localVarMemory[creator.addr()] -> tagOffset
						// <value() == creator.addr()>
	
						data.tokenset().add(data.fuman.getLocalVarMemory(),
								((Integer)value()).intValue(),0,data.tokenset().getTagOffset());
	
						// fuman.localVariableMemory[tagOffset] -> sfu.out()
	
						data.tokenset().add(data.fuman.getLocalVarMemory(),
								data.tokenset().getTagOffset(),data.sfu(),0,
									LocalVarMemory.READ,false);
	
						//	write address phase
						// sfu.out -> fuman.localVarMemory[tagOffset]
	
						data.tokenset().add(data.sfu(),data.tokenset().getTagOffset(),NewSFU.IN_DATA32);
					}
				}
			}
		}
		else
		{
			// do nothing, the permanent wrapper has done what's required
		}
	}
	
	private LReadDatum()
	{
		super(0,null);
	}
}
