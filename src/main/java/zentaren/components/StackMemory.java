/*
 * Simulates a stack-memory unit that runs the operation codes of StackMemory_const on a word
 * array. The inherited memory, base and address fields hold the stack: base is the frame start and
 * address is the offset of the top entry, so a push pre-increments address and writes memory[base
 * + address]. determineOperandNumber and determineFinishTime classify the current operation by
 * operand count and cycle cost. determineResult applies the token at the head of tokenList, may
 * queue a packet on the given port, and records access counts. Burst operations stream the whole
 * stack image out or back in over several calls while in the BURST state.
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

public class StackMemory extends Memory implements StackMemory_const {

	/**
	 * Two-word holding register: BUFFERITOS and BUFFERLTOS pop into it, and PUSHIBUFFER and
	 * PUSHLBUFFER push it back; buffer[0] holds the word that was on top.
	 */
	int[] buffer;

	public StackMemory(Core c, int chipSize, int priority, String name) {
		super(c, chipSize, priority, name);
		buffer = new int[2];
	}

	/**
	 * Returns 1 for WRITEADDRESS, BURSTWRITE and PUSH, 0 for the other known codes, and -1 after
	 * printing a message for an unknown code.
	 */
	@Override
	public int determineOperandNumber() {
		int lengthOfOperands = -1;
		switch (getCurrentOperation()) {
		case POP2_BC:
		case POP_BC:
		case READTTOS:
		case READSTOS:
		case READFTOS:
		case READADDRESS:
		case BUFFERITOS:
		case BUFFERLTOS:
		case DPUSH_0:
		case DPUSH_1:
		case LPUSH_0:
		case LPUSH_1:
		case FPUSH_0:
		case FPUSH_1:
		case FPUSH_2:
		case APUSH_NULL:
		case IPUSH_3:
		case IPUSH_4:
		case IPUSH_5:
		case IPUSH_M1:
		case IPUSH_0:
		case IPUSH_1:
		case IPUSH_2:
		case PUSHIBUFFER:
		case PUSHLBUFFER:
		case POP:
		case DUP2:
		case DUP2_X1:
		case DUP2_X2:
		case DUP_X1:
		case DUP_X2:
		case DUP:
		case SWAP:
		case FRAMESIZE:
		case BURSTREAD:
			lengthOfOperands = 0;
			break;
		case WRITEADDRESS:
		case BURSTWRITE:
		case PUSH:
			lengthOfOperands = 1;
			break;
		default:
			IOManager.get().getf("stdio")
					.println("No such operation in functional unit: " + getCurrentOperation() + "/" + name);
		}
		return lengthOfOperands;
	}

	/**
	 * Cycle cost runs from 1 for single-word steps up to 6 for DUP2_X2, and is -1 for an unknown
	 * code. For the burst codes it also resets burstcount to -1, which determineResult uses to
	 * spot the first step of a new burst.
	 */
	@Override
	public int determineFinishTime() {
		int finishWork = -1;
		switch (getCurrentOperation()) {
		case POP_BC:
		case POP2_BC:
		case POP:
		case PUSH:
		case WRITEADDRESS:
		case READADDRESS:
		case BUFFERITOS:
		case PUSHIBUFFER:
		case IPUSH_0:
		case IPUSH_1:
		case IPUSH_2:
		case IPUSH_3:
		case IPUSH_4:
		case IPUSH_5:
		case IPUSH_M1:
		case FPUSH_0:
		case FPUSH_1:
		case FPUSH_2:
		case APUSH_NULL:
		case FRAMESIZE:
			finishWork = 1;
			break;
		case READTTOS:
		case READSTOS:
		case READFTOS:
		case BUFFERLTOS:
		case PUSHLBUFFER:
		case DPUSH_0:
		case DPUSH_1:
		case LPUSH_0:
		case LPUSH_1:
		case DUP:
		case DUP2:
			finishWork = 2;
			break;
		case DUP_X1:
		case SWAP:
			finishWork = 3;
			break;
		case DUP_X2:
			finishWork = 4;
			break;
		case DUP2_X1:
			finishWork = 5;
			break;
		case DUP2_X2:
			finishWork = 6;
			break;
		case BURSTREAD:
		case BURSTWRITE:
			finishWork = 1;
			burstcount = -1;
		}
		return finishWork;
	}

	@Override
	public void determineResult(Port outport) {
		Token deq = tokenList.getFirst();
		outputData = null;

		switch (deq.getOperation()) {
		// The first step sends the image length base + address + 2 and makes address an absolute
		// index from 0. Later steps send memory[0], memory[1], and so on, one word per call while
		// the port has room, and the base goes last. Example: base 10 and address 3 send 15, then
		// memory[0..13], then 10.
		case BURSTREAD:
			if (burstcount == -1) {
				state = State.BURST;
				burstcount = base + address + 2;
				outputData = new DataPacket(deq.incTag(), burstcount, deq.getTargetFunctionalUnit(), deq.getPort());
				outport.queueOutput(outputData);
				address = 0;
			}
			if (!outport.bufferFull()) {
				outputData = new DataPacket(deq.incTag(), memory[address++], deq.getTargetFunctionalUnit(),
						deq.getPort());
				outport.queueOutput(outputData);
			}
			if (address == burstcount - 1) {
				outputData = new DataPacket(deq.incTag(), base, deq.getTargetFunctionalUnit(), deq.getPort());
				outport.queueOutput(outputData);
				state = State.BUSY;
			}
			break;
		case BURSTWRITE:
			// A nonzero count fills memory from index 0 with packets from inports[1] whose tag
			// matches this token, one per call. A zero count just empties the stack.
			if (operands[1] != 0) {
				if (burstcount == -1) {
					state = State.BURST;
					burstcount = operands[1];
					address = 0;
				}
				Port instreamport = inports[1];
				if (instreamport.bufferEntries() > 0 && instreamport.getBufferEntry(0).getTag() == deq.getTag()) {
					memory[address++] = instreamport.getBufferEntry(0).getData();
					instreamport.deleteDataPacket();
				}
				// The last word received is the saved base, and the top offset is rebuilt from it.
				// Example: 15 words ending in 10 give address 15 - 10 - 2 = 3, which undoes the
				// BURSTREAD example.
				if (address == burstcount) {
					base = memory[address - 1];
					address = burstcount - base - 2;
					state = State.BUSY;
				}
			} else {
				address = 0;
				base = 0;
			}
			break;
		case DPUSH_1: {
			// The high 32 bits go first, so the low word of a two-word value ends on top; LPUSH,
			// BUFFERLTOS and PUSHLBUFFER keep the same order.
			long bits = Double.doubleToLongBits(1.0);
			memory[base + ++address] = (int) (bits >> 32);
			memory[base + ++address] = (int) bits;
			break;
		}
		case DPUSH_0: {
			memory[base + ++address] = 0;
			memory[base + ++address] = 0;
			break;
		}
		case FPUSH_2: {
			memory[base + ++address] = Float.floatToIntBits(2.0f);
			break;
		}
		case FPUSH_1: {
			memory[base + ++address] = Float.floatToIntBits(1.0f);
			break;
		}
		case FPUSH_0: {
			memory[base + ++address] = Float.floatToIntBits(0.0f);
			break;
		}
		case LPUSH_1: {
			memory[base + ++address] = 0;
			memory[base + ++address] = 1;
			break;
		}
		case LPUSH_0: {
			memory[base + ++address] = 0;
			memory[base + ++address] = 0;
			break;
		}
		case IPUSH_0: {
			memory[base + ++address] = 0;
			break;
		}
		case IPUSH_M1: {
			memory[base + ++address] = -1;
			break;
		}
		case IPUSH_1: {
			memory[base + ++address] = 1;
			break;
		}
		case IPUSH_2: {
			memory[base + ++address] = 2;
			break;
		}
		case IPUSH_3: {
			memory[base + ++address] = 3;
			break;
		}
		case IPUSH_4: {
			memory[base + ++address] = 4;
			break;
		}
		case IPUSH_5: {
			memory[base + ++address] = 5;
			break;
		}
		case APUSH_NULL: {
			// push null
			memory[base + ++address] = -1;
			break;
		}
		case FRAMESIZE: {
			// Same count that BURSTREAD sends first: words from memory[0] through the top entry,
			// plus one.
			int val = base + address + 2;
			outputData = new DataPacket(deq.incTag(), val, deq.getTargetFunctionalUnit(), deq.getPort());
			outport.queueOutput(outputData);
			break;
		}
		case PUSH:
			memory[base + ++address] = operands[1];
			break;
		case POP: {
			// Post-decrement reads the old top before the pointer drops.
			int val = memory[base + address--];
			outputData = new DataPacket(deq.incTag(), val, deq.getTargetFunctionalUnit(), deq.getPort());
			outport.queueOutput(outputData);
			break;
		}
		case PUSHIBUFFER:
			address++;
			memory[base + address] = buffer[0];
			break;
		case PUSHLBUFFER:
			address++;
			memory[base + address] = buffer[1];
			address++;
			memory[base + address] = buffer[0];
			break;
		case BUFFERITOS:
			buffer[0] = memory[base + address--];
			break;
		case BUFFERLTOS:
			buffer[0] = memory[base + address--];
			buffer[1] = memory[base + address--];
			break;
		case READTTOS: {
			// Removes the third entry from the top and shifts the two above it down before sending
			// it, so a b c with c on top becomes b c and a is sent. READSTOS and READFTOS do the
			// same for the second and fourth entry.
			int val = memory[base + address - 2];
			memory[base + address - 2] = memory[base + address - 1];
			memory[base + address - 1] = memory[base + address];
			address--;
			outputData = new DataPacket(deq.incTag(), val, deq.getTargetFunctionalUnit(), deq.getPort());
			outport.queueOutput(outputData);
			break;
		}
		case READSTOS: {
			int val = memory[base + address - 1];
			memory[base + address - 1] = memory[base + address];
			address--;
			outputData = new DataPacket(deq.incTag(), val, deq.getTargetFunctionalUnit(), deq.getPort());
			outport.queueOutput(outputData);
			break;
		}
		case READFTOS: {
			int val = memory[base + address - 3];
			memory[base + address - 3] = memory[base + address - 2];
			memory[base + address - 2] = memory[base + address - 1];
			memory[base + address - 1] = memory[base + address];
			address--;
			outputData = new DataPacket(deq.incTag(), val, deq.getTargetFunctionalUnit(), deq.getPort());
			outport.queueOutput(outputData);
			break;
		}
		// Sends the offset relative to base, not an absolute index.
		case READADDRESS: {
			int val = address;
			outputData = new DataPacket(deq.incTag(), val, deq.getTargetFunctionalUnit(), deq.getPort());
			outport.queueOutput(outputData);
			break;
		}
		case WRITEADDRESS:
			address = operands[0];
			break;
		case POP2_BC:
			address -= 2;
			break;
		case POP_BC:
			address--;
			break;
		case DUP: {
			memory[base + address + 1] = memory[base + address];
			address++;
			break;
		}
		case DUP2: {
			memory[base + address + 2] = memory[base + address];
			memory[base + address + 1] = memory[base + address - 1];
			address += 2;
			break;
		}
		case DUP2_X1: {
			// The two top words are copied above the stack first, so the later writes can read
			// them back: v3 v2 v1 with v1 on top becomes v2 v1 v3 v2 v1. DUP2_X2, DUP_X1 and
			// DUP_X2 rely on the same write order.
			memory[base + address + 2] = memory[base + address];
			memory[base + address + 1] = memory[base + address - 1];
			memory[base + address] = memory[base + address - 2];
			memory[base + address - 1] = memory[base + address + 2];
			memory[base + address - 2] = memory[base + address + 1];
			address += 2;
			break;
		}
		case DUP2_X2: {
			memory[base + address + 2] = memory[base + address];
			memory[base + address + 1] = memory[base + address - 1];
			memory[base + address] = memory[base + address - 2];
			memory[base + address - 1] = memory[base + address - 3];
			memory[base + address - 2] = memory[base + address + 2];
			memory[base + address - 3] = memory[base + address + 1];
			address += 2;
			break;
		}
		case DUP_X1: {
			memory[base + address + 1] = memory[base + address];
			memory[base + address] = memory[base + address - 1];
			memory[base + address - 1] = memory[base + address + 1];
			address++;
			break;
		}
		case DUP_X2: {
			memory[base + address + 1] = memory[base + address];
			memory[base + address] = memory[base + address - 1];
			memory[base + address - 1] = memory[base + address - 2];
			memory[base + address - 2] = memory[base + address + 1];
			address++;
			break;
		}
		case SWAP: {
			int helpReg = memory[base + address];
			memory[base + address] = memory[base + address - 1];
			memory[base + address - 1] = helpReg;
			break;
		}
		default:
			break;
		}

		updateMemAccStatistic(deq.getOperation());
	}

	/**
	 * Adds each operation's reads and writes to the inherited counters. A code missing here
	 * throws, so every new operation code must be classified here too.
	 */
	private void updateMemAccStatistic(int operation) {
		switch (operation) {
		case BURSTREAD:
		case BUFFERITOS:
		case POP:
			incNumRead();
			break;
		case LPUSH_0:
		case LPUSH_1:
		case DPUSH_0:
		case DPUSH_1:
		case PUSHLBUFFER:
			incNumWrite(2);
			break;
		case FRAMESIZE:
		case POP2_BC:
		case POP_BC:
		case WRITEADDRESS:
		case READADDRESS:
			break;
		case PUSHIBUFFER:
		case FPUSH_0:
		case FPUSH_1:
		case FPUSH_2:
		case IPUSH_0:
		case IPUSH_1:
		case IPUSH_2:
		case IPUSH_3:
		case IPUSH_4:
		case IPUSH_5:
		case IPUSH_M1:
		case APUSH_NULL:
		case PUSH:
		case BURSTWRITE:
			incNumWrite();
			break;
		case READSTOS:
			incNumRead(2);
			incNumWrite();
			break;
		case READTTOS:
			incNumRead(3);
			incNumWrite(2);
			break;
		case SWAP:
		case DUP2:
			incNumRead(2);
			incNumWrite(2);
			break;
		case DUP_X1:
			incNumRead(3);
			incNumWrite(3);
			break;
		case BUFFERLTOS:
			incNumRead(2);
			break;
		case DUP2_X1:
			incNumRead(5);
			incNumWrite(5);
			break;
		case DUP_X2:
			incNumRead(4);
			incNumWrite(4);
			break;
		case DUP:
			incNumRead();
			incNumWrite();
			break;
		case READFTOS:
			incNumRead(4);
			incNumWrite(3);
			break;
		case DUP2_X2:
			incNumRead(6);
			incNumWrite(6);
			break;
		default:
			throw new RuntimeException("operation not classified: " + operation);
		}
	}

	/**
	 * Reflection yields every constant declared in StackMemory_const, that is, all operation
	 * codes.
	 */
	@Override
	public List<Field> getStates() throws IllegalArgumentException, IllegalAccessException {
		return Arrays.asList(StackMemory_const.class.getDeclaredFields());
	}

}
