/*
 * Keeps a saved context frame per thread in the inherited memory array and moves frames as
 * length-prefixed blocks. aliveThreads maps a thread id to its frame base, and each frame is
 * preceded by a header word giving its capacity. Frames freed by CLEAN, or left behind by a move,
 * wait in releasedThreadFrames and are reused before new space is taken at free. A write runs
 * INCFRAMESIZE per block, then INITWRITE, then one BURSTWRITE per block; INITREAD selects a frame,
 * and each BURSTREAD sends its next block.
 */
package zentaren.components;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;

public class ThreadContextMemory extends Memory implements ThreadContextMemory_const {
	private Map<Integer, Integer> aliveThreads;
	private Set<Integer> releasedThreadFrames;
	/**
	 * Each INCFRAMESIZE adds a block length plus one for the length word that BURSTWRITE stores.
	 */
	private int threadFrameSize = 7; // initialization of a new frame has size 7
	private int inThreadId;
	private int outThreadId;
	private int terminatedThreadId;
	/**
	 * First word never handed out; new frames are carved upward from here.
	 */
	private int free = 0;

	public ThreadContextMemory(Core c, int chipSize, int priority, String name) {
		super(c, chipSize, priority, name);
		aliveThreads = new HashMap<>();
		releasedThreadFrames = new HashSet<>();
	}

	@Override
	public int determineOperandNumber() {
		int lengthOfOperands = -1;
		switch (getCurrentOperation()) {
		case BURSTREAD:
			lengthOfOperands = 0;
			break;

		case INCFRAMESIZE:
		case INITWRITE:
		case INITREAD:
		case BURSTWRITE:
		case CLEAN:
			lengthOfOperands = 1;
			break;
		default:
			IOManager.get().getf("stdio")
					.println("No such operation in functional unit: " + name + " : " + getCurrentOperation());
		}
		return lengthOfOperands;
	}

	@Override
	public int determineFinishTime() {
		int finishWork = -1;
		switch (getCurrentOperation()) {
		case INITREAD:
			finishWork = 1;
			break;
		case CLEAN:
			finishWork = 2;
			break;
		case INCFRAMESIZE:
			finishWork = 1;
			break;
		case INITWRITE:
			finishWork = 3;
			break;
		// A burstcount of -1 marks the next determineResult call as a burst's first step.
		case BURSTWRITE:
		case BURSTREAD:
			finishWork = 1;
			burstcount = -1;
			break;

		}
		return finishWork;
	}

	@Override
	public void determineResult(Port outport) {
		Token deq = tokenList.getFirst();
		outputData = null;

		switch (deq.getOperation()) {
		case BURSTREAD: {
			// A base of -1 means INITREAD found no frame, and a single 0 is sent as the length.
			// Otherwise the stored length goes first, then one word per call. After the last word,
			// base moves past the block for the next read: a length of 3 ends with address 4.
			if (base != -1) {
				if (burstcount == -1) {
					state = State.BURST;
					burstcount = memory[base + address++];
					outputData = new DataPacket(deq.incTag(), burstcount, deq.getTargetFunctionalUnit(), deq.getPort());
					outport.queueOutput(outputData);
				}
				if (!outport.bufferFull() && address <= burstcount) {
					outputData = new DataPacket(deq.incTag(), memory[base + address++], deq.getTargetFunctionalUnit(),
							deq.getPort());
					outport.queueOutput(outputData);
				}
				if (address == burstcount + 1) {
					base += address;
					address = 0;
					state = State.BUSY;
				}
			} else {
				outputData = new DataPacket(deq.incTag(), 0, deq.getTargetFunctionalUnit(), deq.getPort());
				outport.queueOutput(outputData);
			}
			break;
		}
		// Stores the length first, then one matching-tag packet per call. After length + 1 words,
		// base moves past the block so that the next burst appends; aliveThreads still holds the
		// frame start.
		case BURSTWRITE:
			if (burstcount == -1) {
				state = State.BURST;
				burstcount = operands[1];
				memory[base + address++] = burstcount;
			}
			Port instreamport = inports[1];
			if (instreamport.bufferEntries() > 0 && instreamport.getBufferEntry(0).getTag() == deq.getTag()) {
				memory[base + address++] = instreamport.getBufferEntry(0).getData();
				instreamport.deleteDataPacket();
			}
			if (address == burstcount + 1) {
				base += address;
				address = 0;
				state = State.BUSY;
			}
			break;
		case INCFRAMESIZE:
			threadFrameSize += operands[1] + 1;
			break;
		case INITWRITE: {
			initWrite();
			break;
		}
		case INITREAD:
			address = 0;
			outThreadId = operands[1];
			base = aliveThreads.containsKey(outThreadId) ? aliveThreads.get(outThreadId) : -1;
			break;
		case CLEAN: {
			terminatedThreadId = operands[1];
			if (aliveThreads.containsKey(terminatedThreadId))
				releasedThreadFrames.add(aliveThreads.remove(terminatedThreadId));
			break;
		}
		default:
			break;
		}
		updateMemAccStatistic();
	}

	private void initWrite() {
		address = 0;
		inThreadId = operands[1];
		if (aliveThreads.containsKey(inThreadId)) {
			base = aliveThreads.get(inThreadId);
			// memory[base - 1] is the header. The old base is released only after the search, so a
			// too-small frame cannot be picked for itself.
			if (threadFrameSize > memory[base - 1]) {
				base = searchReleasedFrames();
				if (base == -1) {
					base = generateNewFrame();
				}
				releasedThreadFrames.add(aliveThreads.get(inThreadId));
				aliveThreads.put(inThreadId, base);
			}
		} else {
			base = searchReleasedFrames();
			if (base == -1) {
				base = generateNewFrame();
			}
			aliveThreads.put(inThreadId, base);

		}
		threadFrameSize = 7;
	}

	private int searchReleasedFrames() {
		for (Integer fb : releasedThreadFrames) {
			// Returns as soon as fb is removed, so iteration never resumes over the changed set.
			if (threadFrameSize <= memory[fb - 1]) {
				releasedThreadFrames.remove(fb);
				return fb;
			}
		}
		return -1;
	}

	private int generateNewFrame() {
		// Example: free 0 and size 7 give header memory[0] = 14, base 1, and free 15.
		int newFrameBase = free + 1;
		memory[free] = 2 * threadFrameSize;// frame size stored in the header
		free += 2 * threadFrameSize + 1;// add header
		return newFrameBase;
	}

	private void printCurrentContent() {
		IOFacility iof = IOManager.get().getf("stdio");
		iof.printf("free:" + free + ", used frames:");
		if (!aliveThreads.isEmpty()) {
			for (Integer id : aliveThreads.keySet()) {
				iof.printf("(Thread#" + id + ",base:" + aliveThreads.get(id) + ",size:"
						+ memory[aliveThreads.get(id) - 1] + ")" + ",");
			}
		} else
			iof.printf("--, ");
		iof.printf("released frames:");
		if (!releasedThreadFrames.isEmpty()) {
			for (Integer fb : releasedThreadFrames)
				iof.printf("(-----,base:" + fb + ",size:" + memory[fb - 1] + ")" + ",");
		} else
			iof.printf("--");
		iof.println("\n");
	}

	@Override
	public List<Field> getStates() throws IllegalArgumentException, IllegalAccessException {
		return Arrays.asList(ThreadContextMemory_const.class.getDeclaredFields());
	}

}
