/*
 * Simulates a heap memory unit that serves object and array operations arriving as tokens,
 * allocating by moving free forward and never reclaiming space. determineOperandNumber tells how
 * many operands an operation waits for, determineFinishTime gives its latency and resets the burst
 * counter, and determineResult carries the operation out, queuing any result on the output port
 * with the token's incremented tag. Most reads and writes work relative to the shared base and
 * address registers, so an operation that sets base (WRITEBASE, NEW, NEWARRAY, ARRAYLENGTH,
 * ELEMENTBASE, ALLOC) must come before them. Multi-dimensional arrays are built by
 * MULTIARRAY_INIT, one SETDIM per dimension, then MULTIARRAY and optionally a fill operation, all
 * sharing the dimension-walk fields.
 */
package zentaren.components;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;
import zentaren.communication.output.Output;

/**
 * Heap of objects and arrays: a bump allocator over the memory words, no garbage collection.
 * A reference is the word address of element/field 0, [ref-1] holds the length or size.
 */
public class ObjectHeap extends Memory implements ObjectHeap_const {

	// next free word
	int free = 0;
	// state of the multi-dimensional array creation
	int lastdimbase, dimentries, classindex, curdim, overhead, thisdimbase;
	/**
	 * Together with the fields above: dims holds the dimension sizes with dims[0] the outermost
	 * length, lastdimbase is the first word of the most recently built dimension region,
	 * dimentries its element count and overhead its number of length headers, so a region spans
	 * dimentries + overhead words.
	 */
	int[] dims;
	// refs of the long/double arrays
	Set<Integer> wideArrays = new HashSet<>();

	public ObjectHeap(Core c, int chipSize, int priority, String name) {
		super(c, chipSize, priority, name);
	}

	@Override
	public int determineOperandNumber() {
		// The count need not match the operand index used; NEW waits for one operand and reads it
		// from operands[1]. An unknown operation prints a message and yields -1.
		switch (getCurrentOperation()) {
		case INCREAD:
		case MULTIARRAY:
		case FASTREAD:
			return 0;
		case WRITEBASE:
		case NEW:
		case READ:
		case INCWRITE:
		case SETDIM:
		case MULTIARRAY_FILL_OBJECTS:
		case ARRAYLENGTH:
		case READ_WIDE:
		case NEWARRAY:
		case NEWARRAY_WIDE:
		case ARRAYLOAD:
		case FASTWRITE:
		case ALLOC:
		case BGET:
		case CGET:
			return 1;
		case WRITE:
		case MULTIARRAY_INIT:
		case MULTIARRAY_FILL:
		case WRITE_WIDE:
		case ARRAYSTORE:
		case ARRAYWORDS:
		case ELEMENTBASE:
		case BPUT:
		case CPUT:
			return 2;
		default:
			IOManager.get().getf("stdio")
					.println("No such operation in functional unit: " + getCurrentOperation() + "/" + name);
			return -1;
		}
	}

	@Override
	public int determineFinishTime() {
		switch (getCurrentOperation()) {
		case WRITEBASE:
		case NEW:
		case READ:
		case INCREAD:
		case WRITE:
		case MULTIARRAY_INIT:
		case MULTIARRAY:
		case INCWRITE:
		case SETDIM:
		case FASTREAD:
		case MULTIARRAY_FILL_OBJECTS:
		case ARRAYLENGTH:
		case MULTIARRAY_FILL:
		case READ_WIDE:
		case WRITE_WIDE:
		case NEWARRAY:
		case ARRAYSTORE:
		case ARRAYLOAD:
		case FASTWRITE:
		case ALLOC:
		case NEWARRAY_WIDE:
		case ARRAYWORDS:
		case ELEMENTBASE:
			return 1;
		// Burst operations also reset burstcount to -1, which determineResult takes as the sign
		// that a burst is starting and must read the array header first.
		case BGET:
		case BPUT:
		case CGET:
		case CPUT:
			burstcount = -1;
			return 1;
		default:
			return -1;
		}
	}

	@Override
	public void determineResult(Port outport) {
		// Only the first queued token is served; outputData is cleared so it stays null for
		// operations that produce nothing.
		Token token = tokenList.getFirst();
		outputData = null;
		int i;

		switch (token.getOperation()) {
		case WRITEBASE:
			base = operands[0];
			// address restarts at 0, so a following INCREAD or INCWRITE reaches field 1 and
			// FASTREAD or FASTWRITE field 0.
			address = 0;
			break;
		case NEW:
			// With free = 10 and size 3 the header goes to word 10, the ref is 11 and free becomes
			// 14; lastdimbase and dimentries are pointed at this block too.
			base = free + 1;
			free = free + operands[1] + 1;
			memory[base - 1] = operands[1]; // size header
			lastdimbase = base - 1;
			dimentries = operands[1];
			outputData = new DataPacket(token.incTag(), base, token.getTargetFunctionalUnit(), token.getPort());
			outport.queueOutput(outputData);
			break;
		case READ:
			// READ only sets address and then shares the FASTREAD path, which reads base plus
			// address without a bounds check.
			address = operands[0];
			// fall through
		case FASTREAD:
			outputData = new DataPacket(token.incTag(), memory[base + address], token.getTargetFunctionalUnit(),
					token.getPort());
			outport.queueOutput(outputData);
			break;
		case INCREAD:
			// Pre-increment, so the word after the last one accessed is read, as for the low word
			// after READ_WIDE.
			address++;
			outputData = new DataPacket(token.incTag(), memory[base + address], token.getTargetFunctionalUnit(),
					token.getPort());
			outport.queueOutput(outputData);
			break;
		case WRITE:
			address = operands[0];
			memory[base + address] = operands[1];
			break;
		case MULTIARRAY_INIT:
			classindex = operands[0];
			dims = new int[operands[1]];
			curdim = operands[1] - 1;
			break;
		case SETDIM:
			// SETDIM fills dims from the highest index downward, so the last SETDIM call sets
			// dims[0], the length of the outermost array.
			dims[curdim--] = operands[1];
			break;
		case MULTIARRAY: {
			// main array with length header and zeroed entries
			base = free;
			// base is the header word here, not the ref; the ref base+1 is sent out before any
			// sub-array is laid out.
			outputData = new DataPacket(token.incTag(), base + 1, token.getTargetFunctionalUnit(), token.getPort());
			outport.queueOutput(outputData);
			free += dims[0] + 1;
			memory[base] = dims[0];
			for (i = base + 1; i < free; i++) {
				memory[i] = 0;
			}
			lastdimbase = base;
			dimentries = dims[0];
			overhead = 1;

			// sub-arrays of every further dimension; the arrays of one dimension lie one after the other,
			// so every word of the previous dimension that is no length header gets a sub-array
			boolean wide = classindex == -7 || classindex == -11; // double, long
			// For long/double element types the last dimension is left to the wide block below,
			// since its sub-arrays need two words per element.
			int autodims = wide ? dims.length - 1 : dims.length;
			for (int dimindex = 1; dimindex < autodims; dimindex++) {
				thisdimbase = free;
				for (i = 0; i < dimentries + overhead; i++) {
					// Each sub-array of the previous dimension is dims[dimindex-1] + 1 words long,
					// so multiples of that are length headers and are skipped. With dims {2,3}
					// from free 0, the main array takes words 0-2, i = 1 and 2 get sub-arrays with
					// headers at 3 and 7, entries 1 and 2 become refs 4 and 8, and free ends at
					// 11.
					if (i % (dims[dimindex - 1] + 1) != 0) {
						memory[free] = dims[dimindex];
						memory[lastdimbase + i] = free + 1;
						free = free + dims[dimindex] + 1;
					}
				}
				lastdimbase = thisdimbase;
				// The new region holds dimentries elements and one header per sub-array; for {2,3}
				// that is 6 and 2, the 8 words 3-10.
				dimentries *= dims[dimindex];
				overhead *= dims[dimindex - 1];
			}

			// last dimension of long/double: 2 words per element
			if (wide) {
				for (i = 0; i < dimentries + overhead; i++) {
					if (i % (dims[dims.length - 2] + 1) != 0) {
						memory[free] = dims[dims.length - 1];
						memory[lastdimbase + i] = free + 1;
						// Each wide sub-array ref is recorded so that words and ELEMENTBASE later
						// scale its indexes by two.
						wideArrays.add(free + 1);
						free += dims[dims.length - 1] * 2 + 1;
					}
				}
			}
			break;
		}
		case INCWRITE:
			address++;
			memory[base + address] = operands[1];
			break;
		case MULTIARRAY_FILL_OBJECTS:
			for (i = 0; i < dimentries + overhead; i++) {
				// Each leaf of the last region gets a block of operands[1] words whose first word
				// holds classindex; unlike the sub-array refs, the stored ref points at that first
				// word itself.
				if (i % (dims[dims.length - 1] + 1) != 0) {
					memory[free] = classindex;
					memory[lastdimbase + i] = free;
					free += operands[1];
				}
			}
			break;
		case ARRAYLENGTH:
			base = operands[1];
			// Any ref of 0 or below counts as null: the NullPointerException is reported through
			// Output and no length is queued, while base is still overwritten.
			if (operands[1] > 0) {
				outputData = new DataPacket(token.incTag(), memory[base - 1], token.getTargetFunctionalUnit(),
						token.getPort());
				outport.queueOutput(outputData);
			} else {
				Output.newNullPointerException(base, 0, c.fuman().getTokenMachine().getCurrentClassName(),
						c.fuman().getTokenMachine().getCurrentMethodName());
			}
			break;
		case MULTIARRAY_FILL:
			// Same walk as MULTIARRAY_FILL_OBJECTS, but each block's first word gets operands[0]
			// instead of the class index.
			for (i = 1; i < dimentries + overhead; i++) {
				if (i % (dims[dims.length - 1] + 1) != 0) { // not the length word of a sub-array
					memory[free] = operands[0];
					memory[lastdimbase + i] = free;
					free += operands[1];
				}
			}
			break;
		case READ_WIDE:
			// Wide arrays keep two words per element, so index 3 maps to address 6 and the bound
			// is twice the length header.
			address = operands[0] * 2;
			if (address < 0 || address >= memory[base - 1] * 2) {
				Output.newArrayIndexOutOfBoundsException(base, memory[base - 1] * 2, address,
						c.fuman().getTokenMachine().getCurrentClassName(),
						c.fuman().getTokenMachine().getCurrentMethodName());
			}
			outputData = new DataPacket(token.incTag(), memory[base + address], token.getTargetFunctionalUnit(),
					token.getPort());
			outport.queueOutput(outputData);
			break;
		case WRITE_WIDE:
			address = operands[0] * 2;
			if (address < memory[base - 1] * 2 && address >= 0) {
				memory[base + address] = operands[1];
			} else {
				Output.newArrayIndexOutOfBoundsException(base, memory[base - 1] * 2, address,
						c.fuman().getTokenMachine().getCurrentClassName(),
						c.fuman().getTokenMachine().getCurrentMethodName());
			}
			break;
		case NEWARRAY_WIDE:
			// The ref that NEWARRAY will hand out is recorded before falling through.
			wideArrays.add(free + 1);
			// fall through
		case NEWARRAY:
			base = free + 1;
			// Both kinds reserve 2 * length words after the header, of which ARRAYSTORE and
			// ARRAYLOAD reach the first length: free = 20 and length 4 give header 20, ref 21,
			// zeroed words 21-28 and free 29.
			free = free + 2 * operands[1] + 1;
			memory[base - 1] = operands[1]; // length header
			for (i = base; i < free; i++) {
				memory[i] = 0;
			}
			outputData = new DataPacket(token.incTag(), base, token.getTargetFunctionalUnit(), token.getPort());
			outport.queueOutput(outputData);
			break;
		case ARRAYSTORE:
			address = operands[0];
			// The index is relative to the base set by an earlier operation such as WRITEBASE or
			// ARRAYLENGTH and is checked against the length in the word before it.
			if (address < memory[base - 1] && address >= 0) {
				memory[base + address] = operands[1];
			} else {
				Output.newArrayIndexOutOfBoundsException(base, memory[base - 1], address,
						c.fuman().getTokenMachine().getCurrentClassName(),
						c.fuman().getTokenMachine().getCurrentMethodName());
			}
			break;
		case ARRAYLOAD:
			address = operands[0];
			if (address < 0 || address >= memory[base - 1]) {
				Output.newArrayIndexOutOfBoundsException(base, memory[base - 1], address,
						c.fuman().getTokenMachine().getCurrentClassName(),
						c.fuman().getTokenMachine().getCurrentMethodName());
			}
			outputData = new DataPacket(token.incTag(), memory[base + address], token.getTargetFunctionalUnit(),
					token.getPort());
			outport.queueOutput(outputData);
			break;
		case FASTWRITE:
			memory[base + address] = operands[1];
			break;
		case ARRAYWORDS:
			outputData = new DataPacket(token.incTag(), words(operands[0], operands[1]), token.getTargetFunctionalUnit(),
					token.getPort());
			outport.queueOutput(outputData);
			break;
		case ELEMENTBASE:
			// Moves base onto the element itself: in a wide array with ref 21, index 3 gives base
			// 27; address restarts at 0 for the following fast or incrementing accesses.
			base = operands[0] + words(operands[0], operands[1]);
			address = 0;
			break;
		case ALLOC:
			// A raw block with no header, so it starts at free itself and the returned address has
			// no size word in front.
			base = free;
			address = 0;
			free = free + operands[1];
			outputData = new DataPacket(token.incTag(), base, token.getTargetFunctionalUnit(), token.getPort());
			outport.queueOutput(outputData);
			break;
		case BGET:
		case CGET:
			// first the length, then one word per tick
			if (burstcount == -1) {
				state = State.BURST;
				base = operands[0];
				burstcount = memory[base - 1];
				if (token.getOperation() == CGET) burstcount *= 2;
				address = 0;
				outputData = new DataPacket(token.incTag(), memory[base - 1], token.getTargetFunctionalUnit(),
						token.getPort());
				outport.queueOutput(outputData);
			}
			if (!outport.bufferFull() && address < burstcount) {
				outputData = new DataPacket(token.incTag(), memory[base + address++], token.getTargetFunctionalUnit(),
						token.getPort());
				outport.queueOutput(outputData);
			}
			if (address >= burstcount) {
				state = State.BUSY;
			}
			break;
		case BPUT:
		case CPUT:
			// the first word came as operand, the others follow on inport 1 with the same tag
			if (burstcount == -1) {
				state = State.BURST;
				base = operands[0];
				burstcount = memory[base - 1];
				if (token.getOperation() == CPUT) burstcount *= 2;
				memory[base] = operands[1];
				address = 1;
			}
			Port port = inports[1];
			if (address < burstcount && port.bufferEntries() > 0 && port.getBufferEntry(0).getTag() == token.getTag()) {
				memory[base + address++] = port.getBufferEntry(0).getData();
				port.deleteDataPacket();
			}
			if (address >= burstcount) {
				state = State.BUSY;
			}
			break;
		default:
			break;
		}

		// Counted once per call, so a burst adds one count per call, not per word.
		updateMemAccStatistic(token.getOperation());
	}

	/**
	 * The words of count elements of the array ref: 2 each in a long/double array
	 */
	private int words(int ref, int count) {
		// Only refs registered by NEWARRAY_WIDE or a wide MULTIARRAY count as wide; any other
		// value, an element base included, leaves count unchanged.
		return wideArrays.contains(ref) ? 2 * count : count;
	}

	/**
	 * WRITEBASE, MULTIARRAY_INIT, SETDIM, ALLOC, ARRAYWORDS and ELEMENTBASE count as neither read
	 * nor write.
	 */
	private void updateMemAccStatistic(int operation) {
		switch (operation) {
		case READ:
		case INCREAD:
		case FASTREAD:
		case ARRAYLENGTH:
		case READ_WIDE:
		case ARRAYLOAD:
		case BGET:
		case CGET:
			incNumRead();
			break;
		case NEW:
		case WRITE:
		case MULTIARRAY:
		case INCWRITE:
		case MULTIARRAY_FILL_OBJECTS:
		case MULTIARRAY_FILL:
		case WRITE_WIDE:
		case NEWARRAY:
		case NEWARRAY_WIDE:
		case ARRAYSTORE:
		case FASTWRITE:
		case BPUT:
		case CPUT:
			incNumWrite();
			break;
		default:
			break;
		}
	}

	/**
	 * Direct read for the synthesized units
	 */
	public Number dmaGet(int base, int offset) {
		// Reads the word at base + offset directly, with no bounds or null check and outside the
		// token path and the read statistics.
		return memory[base + offset];
	}

	/**
	 * Direct write for the synthesized units
	 */
	public void dmaSet(int base, int index, Number value) {
		// Stores value.intValue(), so a Double 2.7 is stored as 2 and a Long keeps only its low 32
		// bits.
		memory[base + index] = value.intValue();
	}

	@Override
	public SimpleFU getHigherThroughputVersion() {
		return new ObjectHeap_pipe(c, 250, 15, "pipelined objectheap");
	}

	/**
	 * Reports the operation constants of ObjectHeap_const, not the fields of this instance.
	 */
	@Override
	public List<Field> getStates() throws IllegalArgumentException, IllegalAccessException {
		return Arrays.asList(ObjectHeap_const.class.getDeclaredFields());
	}

}
