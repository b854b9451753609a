package zentaren.synth.model.datum;

import java.util.Iterator;
import java.util.Set;

import zentaren.components.LocalVarMemory;
import zentaren.components.NewSFU;
import zentaren.components.ObjectHeap;
import zentaren.components.StackMemory;
import zentaren.synth.SynthData;
import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.PE;
import zentaren.synth.model.instruction.Instruction;

/**
 * Array-reference read of a local. It allocates on array memory instead of local memory, and its
 * prefetch goes through the object heap.
 */
public class AReadDatum extends LReadDatum
{
	public AReadDatum(Number value, Instruction creator)
	{
		super(value,creator);
	}

	@Override
	public CPort allocate(CGRA cgra, PE pe)
	{
		CPort pt;

		pt = cgra.mem().alloc_amem(this);
		pt.pe(pe);
		return pt;
	}
	
	private AReadDatum()
	{
		super(0,null);
	}
	
	@Override
	public Number tagged_value()
	{
		// Tag puts the local index in the upper 16 bits. For example, index 3 gives 0x30000.
		// value() must hold an Integer.
		return ((Integer)value()) << 16;
	}

	/**
	 * Nothing is emitted unless t_read accepts the tag with a fresh tag offset. The local's slot
	 * is then read into the SFU, and the SFU's 32-bit result is written back at that same tag
	 * offset.
	 */
	@Override
	public void gen_lreader(SynthData data)
	{
		// convert from the runtime index to a "static" index

		if(data.t_read((Integer)tagged_value(),data.tokenset().incTagOffset()))
		{
			//	read address phase
			
			//	fuman.localVarMemory[creator.addr()] -> tagOffset
			
			data.tokenset().add(data.fuman.getLocalVarMemory(),
					((Integer)value()).intValue(),0,data.tokenset().getTagOffset());
			
			//	fuman.localVarMemory[tagOffet] -> sfu.temp0()
			
			data.tokenset().add(data.fuman.getLocalVarMemory(),data.tokenset().getTagOffset(),
					data.sfu(),0,LocalVarMemory.READ,false);
			
			//	write address phase
			
			// sfu.out() -> fuman.localVarMemory [tagOffset]
			
			data.tokenset().add(data.sfu(),data.tokenset().getTagOffset(),NewSFU.IN_DATA32);
		}
	}

	@Override
	public Set<Integer> gen_prefetch_list(SynthData data, boolean read)
	{
		Set<Integer> r;
		Iterator<Integer> it;

		// Aliases that fail a_read (or a_write when read is false) are dropped. Removal goes
		// through the iterator so the loop can keep walking the set.
		r = data.dg().resolve_aliases((Integer)(this.tagged_value()));
		// remove addresses from the list
		it = r.iterator();
		while(it.hasNext())
		{
			Integer ref;
			
			ref = it.next();
			if(read)
			{
				if(!data.a_read(ref))
				{
					it.remove();
				}
			}
			else
			{
				if(!data.a_write(ref))
				{
					it.remove();
				}
			}
		}
		return(r);
	}

	@Override
	public Integer prefetch_len()
	{
		return(0);
	}

	/**
	 * reference is a tagged address, so reference >> 16 recovers the local index (0x30000 gives
	 * 3). Steps run in order: the local slot, then the object heap base, at one tag offset. With
	 * use_stack the local is read again and pushed onto the operand stack afterwards.
	 */
	@Override
	public void gen_prefetch(SynthData data, Integer reference, boolean use_stack)
	{
		// fuman.localVariableMemory[] -> tagOffset
		// reference >> 16 == index aligning on word boundary;  NB.  tagOffset
		
		data.tokenset().add(data.fuman.getLocalVarMemory(),
				reference >> 16,0,data.tokenset().getTagOffset());
		
		// fuman.localVariableMemory[tagOffset] -> fuman.objectHeap() -> tagOffset
		
		data.tokenset().add(data.fuman.getLocalVarMemory(),data.tokenset().getTagOffset(),
				data.fuman.getObjectHeap(),0,LocalVarMemory.READ,false);
		
		// fuman.objectHeap[tagOffset[ -> tagOffset
		
		data.tokenset().add(data.fuman.getObjectHeap(),data.tokenset().getTagOffset(),ObjectHeap.WRITEBASE);
		
		// tagOffset == local var offset
		
		if(use_stack)
		{
			//	push the local onto the operand stack
			
			//			 local(index) ->  operand stack
			
			//	fuman.localVarMemory[] -> tagOffset
			// reference >> 16 == index aligning on word boundry;  NB.  tagOffset
				
			data.tokenset().add(data.fuman.getLocalVarMemory(),
					reference >> 16,0,data.tokenset().getTagOffset());
				
			// tagOffset == local var value
			
			// fuman.localVarMemory[tagOffset] -> fuman.operandStack().push() -> 0
			
			data.tokenset().add(data.fuman.getLocalVarMemory(),data.tokenset().getTagOffset(),
					data.fuman.getOperandStack(),1,LocalVarMemory.READ,false);
			
			// fuman.operandStackMemory[0] -> fuman.operandStackMemory[tagOffset] -> [tagOffset] +1
			// +1 for STACK PUSH
			
			data.tokenset().add(data.fuman.getOperandStack(),data.tokenset().getTagOffset(),StackMemory.PUSH);
		}
	}
}
