/*
 * Simulates the local-variable memory as a functional unit: each token's operation decides how
 * many operands it waits for, how many cycles it takes (one for every listed operation) and what
 * determineResult does. Slot accesses are relative to the base register, and the address register
 * persists between tokens, so READ, WRITE and WRITEADDRESS set a position that INCREAD, INCWRITE,
 * DECWRITE, FASTREAD and FASTWRITE then reuse. BURSTREAD and BURSTWRITE span several calls in the
 * BURST state and move words starting at absolute index 0; BURSTREAD sizes its transfer from the
 * locals count FRAMESIZE stores.
 */
package zentaren.components;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;

public class LocalVarMemory extends Memory implements LocalVarMemory_const
{
	/**
	 * Number of locals last given by FRAMESIZE; BURSTREAD uses it to size its transfer.
	 */
	int currLocals;
	public LocalVarMemory(Core c, int chipSize, int priority, String name)
	{
		super(c, chipSize, priority, name);
	}

	@Override
	public int determineOperandNumber()
	{
		switch (getCurrentOperation()) {
			case READ:
			case WRITEBASE:
			case INCWRITE:
			case DECWRITE:
			case WRITEADDRESS:
			case FASTWRITE_3:
			case FASTWRITE_2:
			case FASTWRITE_1:
			case FASTWRITE_0:
			case FASTWRITE:
			case BURSTWRITE:
				return 1;
			case READBASE:
			case INCREAD:
			case READ_3:
			case READ_2:
			case READ_1:
			case READ_0:
			case FASTREAD:
			case BURSTREAD:
				return 0;
			case WRITE:
				return 2;				
			case FRAMESIZE:
				return 1;
			default : 
				IOManager.get().getf("stdio").println("No such operation in functional unit: " + name + " : "+getCurrentOperation());
				return -1;
		}
	}

	@Override
	public int determineFinishTime()
	{
		switch (getCurrentOperation()) {
			case READ:
			case WRITEBASE:
			case WRITE:
			case INCREAD:
			case DECWRITE:
			case FASTREAD:
			case FASTWRITE:
			case READ_0:
			case READ_1:
			case READ_2:
			case READ_3:
			case FASTWRITE_0:
			case FASTWRITE_1:
			case FASTWRITE_2:
			case FASTWRITE_3:
			case READBASE:
			case INCWRITE:
			case WRITEADDRESS:
			case FRAMESIZE:
				return 1;
			case BURSTREAD:
			case BURSTWRITE:
				// A burstcount of -1 tells determineResult that the next burst call starts a fresh
				// transfer.
				burstcount = -1;		
				return 1;
			default : return -1;
		}
	}

	// All accesses are relative to base; the addressed slot is base+address.
	@Override
	public void determineResult(Port outport)
	{
		Token token=tokenList.getFirst();
		outputData=null; //if data is sent as output in this simulation cycle, this line will be overwritten
		switch (token.getOperation()) {
		case READ:
			{
				// Keeps the offset in address, so a following INCREAD or FASTREAD continues from
				// this slot.
				address = operands[0];
 			 	 outputData = new DataPacket(
					token.incTag(),// increment the tag
					memory[base+address],
					token.getTargetFunctionalUnit(),
					token.getPort());
				outport.queueOutput(outputData);
			}
			  break;
		case READBASE:
		{
			  outputData = new DataPacket(
								token.incTag(),// increment the tag
								base,
								token.getTargetFunctionalUnit(),
								token.getPort());
			  outport.queueOutput(outputData);
		}
		  break;
		case WRITEBASE:
			// A new base also rewinds address to 0, so increment-style accesses restart at the
			// frame's first slot.
			base = operands[0];
			address = 0;
			break;   
		case WRITE:
			address = operands[0];
			memory[base + address] = operands[1];
			break;   
		case INCREAD:
			  address++;
			 	outputData = new DataPacket(
						token.incTag(),// increment the tag
						memory[base+address],
						token.getTargetFunctionalUnit(),
						token.getPort());
				outport.queueOutput(outputData);
			break;
		case INCWRITE:
			// The value to store arrives in operands[1]. address moves before the write, so after
			// a WRITE at offset 4 an INCWRITE stores at offset 5.
			address++;
			memory[base+address] = operands[1];
			break;
		case DECWRITE:
			address--;
			memory[base+address] = operands[1];
			break;
		case READ_3:
			{
			outputData =
			new DataPacket(
				token.incTag(),// increment the tag
				memory[base+3],
				token.getTargetFunctionalUnit(),
				token.getPort());

			outport.queueOutput(outputData);
			}
			break;
		case READ_2:
			{
			 outputData =
			new DataPacket(
				token.incTag(),// increment the tag
				memory[base+2],
				token.getTargetFunctionalUnit(),
				token.getPort());
			outport.queueOutput(outputData);
			}
			break;
		case READ_1:
			{
			outputData =
			new DataPacket(
				token.incTag(),// increment the tag
				memory[base+1],
				token.getTargetFunctionalUnit(),
				token.getPort());
			outport.queueOutput(outputData);
			}
			break;
		case READ_0:
			{
			outputData = new DataPacket(
				token.incTag(),// increment the tag
				memory[base+0],
				token.getTargetFunctionalUnit(),
				token.getPort());

			outport.queueOutput(outputData);
			}
			break;
		case FASTREAD:
			{
			outputData =
			new DataPacket(
				token.incTag(),// increment the tag
				memory[base+address],
				token.getTargetFunctionalUnit(),
				token.getPort());

			outport.queueOutput(outputData);
			}
			break;
		case WRITEADDRESS:
			address=operands[0];
			break;
		case FASTWRITE_3:
			memory[base+3]=operands[1];
			break;
		case FASTWRITE_2:
			memory[base+2]=operands[1];
			break;
		case FASTWRITE_1:
			memory[base+1]=operands[1];
			break;
		case FASTWRITE_0:
			memory[base+0]=operands[1];
			break;
		case FASTWRITE:
			memory[base+address]=operands[1];
			break;
		case BURSTREAD:
			   /*  First cycle sends the burst length, following cycles send the
			    *  memory words from address 0 one at a time, and the last one
			    *  sends the base.
			    **/
				if (burstcount==-1)
				{
					// For example, base 10 and currLocals 2 give a length of 13. The unit then
					// sends memory[0] to memory[11], one word per call, and once address reaches
					// 12 it sends base and returns to BUSY, 14 packets in all.
					state=State.BURST;
					burstcount = base + currLocals + 1;
					outputData = new DataPacket(
						token.incTag(),// increment the tag
						burstcount,
						token.getTargetFunctionalUnit(),
						token.getPort());
					outport.queueOutput(outputData);
					address = 0;
				}
				// A word can go out in the same call that sent the length; a full output buffer
				// only delays the next word to a later call.
				if (!outport.bufferFull()&&address<(burstcount-1))
				{
				  outputData = new DataPacket(
					token.incTag(),// increment the tag
							memory[address++],
					token.getTargetFunctionalUnit(),
					token.getPort());
				  outport.queueOutput(outputData);
				}
				if (address==(burstcount-1))
				{
					outputData = new DataPacket(
					token.incTag(),// increment the tag
					base,
					token.getTargetFunctionalUnit(),
					token.getPort());
					outport.queueOutput(outputData);
					state=State.BUSY;											
				}
			  break;
		case BURSTWRITE:
				// operands[1] is the word count; a count of zero skips the transfer and only sets
				// base to 0.
				if (operands[1]!=0)
				{
					if (burstcount==-1)
					{
						state=State.BURST;
						burstcount = operands[1];
						address = 0;
					}
					Port port = inports[1];
					if(port.bufferEntries()>0)
					{
						// Only a packet whose tag matches the current token is taken, one per
						// call; it is stored at memory[address++] and removed from the port.
						if(port.getBufferEntry(0).getTag()== token.getTag())
						{
							memory[address++]=port.getBufferEntry(0).getData();
							port.deleteDataPacket();
						}
					}
					if (address == burstcount)
					{
						// The last word received becomes the new base, which matches the order
						// BURSTREAD sends. With a count of 13, memory[0] to memory[12] are filled
						// and base becomes memory[12].
						base=memory[address-1];
						state=State.BUSY;
					}
				}
				else
				{
					base=0;
				}
			break;
		case FRAMESIZE:
			currLocals = operands[1];
			// Frame end as base plus locals plus one; base 10 with 2 locals answers 13, the same
			// value BURSTREAD sends as its length.
			int data = base + currLocals + 1;
			outputData =
				new DataPacket(
						token.incTag(),// increment the tag
						data,
						token.getTargetFunctionalUnit(),
						token.getPort());	
				outport.queueOutput(outputData);	  	
			break;
		}
		updateMemAccStatistic(token.getOperation());	 
	}

	  /**
	   * Counts one read or one write per call, by operation group. READBASE, WRITEBASE,
	   * WRITEADDRESS and FRAMESIZE are not counted, and a burst is counted once each time
	   * determineResult runs for it.
	   */
	  private void updateMemAccStatistic(int op)
	  {
		  switch(op)
		  {
		  	case READ:
		  	case INCREAD:
		  	case READ_0:
		  	case READ_1:
		  	case READ_2:
		  	case READ_3:
		  	case FASTREAD:
		  	case BURSTREAD:
		  	  incNumRead();
		  		break;
		  	case WRITE:
		  	case INCWRITE:
		  	case DECWRITE:
		  	case FASTWRITE_3:
		  	case FASTWRITE_2:
		  	case FASTWRITE_1:
		  	case FASTWRITE_0:
		  	case FASTWRITE:
		  	case BURSTWRITE:
		  		incNumWrite();
		  	break;
		  }
	  }
	  
	  @Override
	  public List<Field> getStates() throws IllegalArgumentException, IllegalAccessException
		{
			return Arrays.asList(LocalVarMemory_const.class.getDeclaredFields());
		}

}
