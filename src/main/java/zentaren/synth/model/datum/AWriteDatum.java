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
import zentaren.synth.hw.MemPort;
import zentaren.synth.hw.PE;
import zentaren.synth.model.instruction.Instruction;

/**
 * Array-reference write to a local. Like AReadDatum, it uses array memory and routes prefetch
 * through the object heap.
 */
public class AWriteDatum extends LWriteDatum
{
	private AWriteDatum() { super(0,null); }

	public AWriteDatum(Number index, Instruction creator)
	{
		super(index,creator);
	}
	
	@Override
	public Number tagged_value()
	{
		// Same tagging as the read side: index 3 gives 0x30000.
		return ((Integer)this.value()) << 16;
	}
	
	@Override
	public CPort allocate(CGRA cgra, PE pe)
	{
		MemPort pt;

		pt = cgra.mem().alloc_amem(this);
		// Under a branch, the write port is gated by the branch condition port and the
		// instruction's decision.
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
	 * Emits only if t_write accepts the tag with a fresh tag offset. The order is fixed: address
	 * read, write lock on the slot, then the SFU's 32-bit output is written into local memory at
	 * level 1.
	 */
	public void gen_lwriter(SynthData data)
	{
		// convert from the runtime index to a "static" index

		if(data.t_write((Integer)tagged_value(),data.tokenset().incTagOffset()))
		{
			// read address phase:

			// fuman.localVarMemory[creator.addr()] -> tagOffset
			// <value() == creator.addr()>

			data.tokenset().add(data.fuman.getLocalVarMemory(),
					((Integer)value()).intValue(),0,data.tokenset().getTagOffset());

			// write address phase:

			// fuman.localVarMemory[tagOffset] -> STACK.out()
			
			data.tokenset().add(data.fuman.getLocalVarMemory(),
								data.tokenset().getTagOffset(),LocalVarMemory.WRITE);

			// sfu.out -> fuman.localVarMemory[tagOffset]
			// NB.  not a GC memory pool

			data.tokenset().add(data.sfu(),data.tokenset().getTagOffset(),
					data.fuman.getLocalVarMemory(),1,NewSFU.OUT_DATA32,false);	//	write peek() to localVariableMemory[] LEVEL 1, 16 aligned
		}
	}
	
	@Override
	public Set<Integer> gen_prefetch_list(SynthData data, boolean read)
	{
		Set<Integer> r;
		Iterator<Integer> it;

			// Only aliases that pass a_read (or a_write when read is false) are kept. The iterator
			// removes the others during the walk.
			r = data.dg().resolve_aliases((Integer)(tagged_value()));
			// remove read addresses from the list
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
	 * reference >> 16 gives the local index, and its slot leads to the heap base used as the write
	 * address. With use_stack, the heap at the untagged value() is read and pushed on the operand
	 * stack. This heap read passes true, unlike the local reads.
	 */
	@Override
	public void gen_prefetch(SynthData data, Integer reference, boolean use_stack)
	{
		//				operand  ->	 object heap
		
		// fuman.localVariableMemory[] -> tagOffset
		// reference >> 16 == index aligning on word boundry;  NB.  tagOffset
		
		data.tokenset().add(data.fuman.getLocalVarMemory(),reference >> 16,
				0,data.tokenset().getTagOffset());
		
		// tagOffset == local variable value

		// fuman.localVarMemory[tagOffset] -> objectHeap
		
		data.tokenset().add(data.fuman.getLocalVarMemory(),data.tokenset().getTagOffset(),
				data.fuman.getObjectHeap(),0,LocalVarMemory.READ,false);

		// fuman.objectHeap[tagOffset] -> tagOffset
		
		data.tokenset().add(data.fuman.getObjectHeap(),data.tokenset().getTagOffset(),ObjectHeap.WRITEBASE);
		
		// tagOffset == heap address &  WRITE address
		
		if (use_stack)
		{
			//		heap  ->  operand stack

			//	fuman.objectHeap[value()] -> tagOffset
			
			data.tokenset().add(data.fuman.getObjectHeap(),
					((Integer)value()).intValue(),0,data.tokenset().getTagOffset());
			
			//	fuman.objectHeap[tagOffset] -> operandStack()
			
			data.tokenset().add(data.fuman.getObjectHeap(), data.tokenset().getTagOffset(),
					data.fuman.getOperandStack(), 1, ObjectHeap.READ,true);
			
			//	STACK PUSH: :+1
			//	NB. offset for pushing heap onto stack
			
			data.tokenset().add(data.fuman.getOperandStack(),data.tokenset().getTagOffset(),StackMemory.PUSH);
		}
	}
}
