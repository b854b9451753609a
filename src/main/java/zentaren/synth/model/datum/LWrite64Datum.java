package zentaren.synth.model.datum;

import zentaren.components.LocalVarMemory;
import zentaren.components.NewSFU;
import zentaren.synth.SynthData;
import zentaren.synth.model.instruction.Instruction;

/**
 * 64-bit local write. Both the pre-read and the write move two words.
 */
public class LWrite64Datum extends LWriteDatum
{
	public LWrite64Datum(Number index, Instruction creator)
	{
		super(index,creator);
	}
	
	public LWrite64Datum(Number index, Instruction creator, Datum source)
	{
		super(index,creator,source);
	}
	
	private LWrite64Datum() { super(0,null); }

	/**
	 * Unlike LRead64Datum, this pre-read does not check for successors. It runs for any local
	 * address accepted by t_read.
	 */
	@Override
	public void gen_lreader(SynthData data)
	{
		// only pre-read if we are local
		
		if(data.isLocal(creator().addr()))
		{
			if(data.t_read(((Integer)value()) << 16, data.tokenset().incTagOffset()))
			{
				// fuman.localVarMemory[creator.addr()] -> tagOffset
				// <value() == creator.addr()>

				data.tokenset().add(data.fuman.getLocalVarMemory(),
						((Integer)value()).intValue(),0,data.tokenset().getTagOffset());

				// fuman.localVariableMemory[tagOffset] -> sfu.out()

				data.tokenset().add(data.fuman.getLocalVarMemory(),
						data.tokenset().getTagOffset(),data.sfu(),0,
						LocalVarMemory.READ,false);

				// Second word of the pair, read by INCREAD at the same tag offset as the READ
				// above.
				data.tokenset().add(data.fuman.getLocalVarMemory(),
						data.tokenset().getTagOffset(),data.sfu(),0,
						LocalVarMemory.INCREAD,false);
			
				//	write address phase
				// sfu.out -> fuman.localVarMemory[tagOffset]

				data.tokenset().add(data.sfu(),
							data.tokenset().getTagOffset(),NewSFU.IN_DATA64);
			}
		}
	}

	/**
	 * Write order: address read, write lock, the SFU's 64-bit output into local memory at level 1,
	 * then INCWRITE. Non-local addresses emit nothing.
	 */
	@Override
	public void gen_lwriter(SynthData data)
	{
		if(data.isLocal(creator().addr()))
		{
			if(data.t_write(((Integer)value()) << 16, data.tokenset().incTagOffset()))
			{
				// read address phase:

				// fuman.localVarMemory[creator.addr()] -> tagOffset
				// <value() == creator.addr()>

				data.tokenset().add(data.fuman.getLocalVarMemory(),
						((Integer)value()).intValue(),0,data.tokenset().getTagOffset());

				// write address phase:

				// fuman.localVarMemory[tagOffset] -> STACK.out()

				data.tokenset().add(data.fuman.getLocalVarMemory(),
						data.tokenset().getTagOffset(), LocalVarMemory.WRITE);	// write_lock()

				// sfu.out -> fuman.localVarMemory[tagOffset]
				// NB.  not a GC memory pool

				data.tokenset().add(data.sfu(),data.tokenset().getTagOffset(),
						data.fuman.getLocalVarMemory(),1,NewSFU.OUT_DATA64,false);	//	write peek() to localVariableMemory[] LEVEL 1, 32 aligned
				
				// Uses incTagOffset() instead of getTagOffset(), so this step gets a new tag
				// offset rather than the one shared by the steps above.
				data.tokenset().add(data.fuman.getLocalVarMemory(),
						data.tokenset().incTagOffset(),LocalVarMemory.INCWRITE);
			}
		}
		else
		{
			// do nothing, the permanent wrapper has done what's required
		}
	}
}
