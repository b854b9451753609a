/*
 * Represents a write to a local variable in the data-flow graph. Its memory key is the variable
 * index shifted into the upper 16 bits. allocate takes a port in local memory, and if the creating
 * instruction is predicated, it gates that port on the branch condition. gen_lreader and
 * gen_lwriter add routing tokens between the local-variable memory and the SFU, but only for
 * addresses the data marks as local.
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

/**
 * A write to a local variable.
 */
public class LWriteDatum extends Datum
{
	public LWriteDatum(Number index, Instruction creator)
	{
		this(index,creator,null);
	}

	public LWriteDatum(Number index, Instruction creator, Datum source)
	{
		super(index,creator);
		this.source = source;
	}

	@Override
	public AccessType accessType()
	{
		return AccessType.WRITE;
	}

	@Override
	public Type type()
	{
		return Type.LOCAL_VARIABLE;
	}

	@Override
	public Number tagged_value()
	{
		// value() must be an Integer, or the cast throws. Index 3 gives 196608, and index 32768
		// moves into the sign bit and gives Integer.MIN_VALUE.
		return ((Integer)value()) << 16;
	}

	@Override
	public CPort allocate(CGRA cgra, PE pe)
	{
		MemPort pt;

		pt = cgra.mem().alloc_lmem(this);
		// A predicated write gets the port of the branch's condition datum plus the outcome it
		// depends on. For this, condition() must already have been called on the branch, because
		// otherwise ifdatum() is null. An unconditional write gets no write control.
		if(this.creator().branchpoint() != null)
		{
			Datum branchifdatum;

			branchifdatum = creator().branchpoint().ifdatum();
			pt.write_control(cgra.get_port(branchifdatum.schednode()),creator().decision());
		}

		pt.pe(pe);
		return pt;
	}

	/**
	 * Reads the variable in first, so that it is written back unchanged if the loop does not write it
	 */
	@Override
	public void gen_lreader(SynthData data)
	{
		if(data.isLocal(creator().addr()))
		{
			// incTagOffset is evaluated as an argument, so the tag offset moves forward even when
			// t_read returns false.
			if(data.t_read((Integer)tagged_value(), data.tokenset().incTagOffset()))
			{
				// fuman.localVarMemory[creator.addr()] -> tagOffset

				data.tokenset().add(data.fuman.getLocalVarMemory(),
						((Integer)value()).intValue(),0,data.tokenset().getTagOffset());

				// fuman.localVariableMemory[tagOffset] -> sfu.out()

				data.tokenset().add(data.fuman.getLocalVarMemory(),
						data.tokenset().getTagOffset(),data.sfu(),0,
						LocalVarMemory.READ,false);

				// sfu.out -> fuman.localVarMemory[tagOffset]

				data.tokenset().add(data.sfu(),data.tokenset().getTagOffset(),NewSFU.IN_DATA32);
			}
		}
	}

	@Override
	public void gen_lwriter(SynthData data)
	{
		if(data.isLocal(creator().addr()))
		{
			// As in gen_lreader, the tag offset moves forward before t_write decides.
			if(data.t_write((Integer)tagged_value(), data.tokenset().incTagOffset()))
			{
				// fuman.localVarMemory[creator.addr()] -> tagOffset

				data.tokenset().add(data.fuman.getLocalVarMemory(),
						((Integer)value()).intValue(),0,data.tokenset().getTagOffset());

				// fuman.localVarMemory[tagOffset] <- port 1

				data.tokenset().add(data.fuman.getLocalVarMemory(),
						data.tokenset().getTagOffset(), LocalVarMemory.WRITE);

				// sfu.out -> fuman.localVarMemory[tagOffset]

				data.tokenset().add(data.sfu(),data.tokenset().getTagOffset(),
						data.fuman.getLocalVarMemory(),1,NewSFU.OUT_DATA32,false);
			}
		}
		else
		{
			// do nothing, the permanent wrapper has done what's required
		}
	}

	private final Datum source;
}
