/*
 * Holds the static schedule of one CGRA identified by an int id: processing elements, instructions
 * placed at steps, links from send to receive ports, loops, per-step mux counts and a byte-code
 * dump text. The add and set methods fill the collections, and the getters hand out the live lists
 * and map, so a caller that changes a returned list changes the configuration itself. getSteps
 * derives the schedule length from the instructions added so far.
 */
package zentaren.debugger.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CGRAConfiguration implements Serializable {

	private static final long serialVersionUID = 8148505805757680768L;

	private final int id;

	private final List<ProcessingElement> processingElements = new ArrayList<ProcessingElement>();

	private final List<Instruction> instructions = new ArrayList<Instruction>();

	/**
	 * Maps a step number to a mux count; a step that was never set has no entry here.
	 */
	private final Map<Integer, Integer> muxesPerStep = new HashMap<Integer, Integer>();

	private final List<Link> links = new ArrayList<Link>();

	private final List<Loop> loops = new ArrayList<Loop>();

	private String byteCodeDump;

	public CGRAConfiguration(final int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void addProcessingElement(final ProcessingElement processingElement) {
		processingElements.add(processingElement);
	}

	public List<ProcessingElement> getProcessingElements() {
		return processingElements;
	}

	public void addInstruction(final Instruction instruction) {
		instructions.add(instruction);
	}

	public List<Instruction> getInstructions() {
		return instructions;
	}

	public Map<Integer, Integer> getMuxesPerStep() {
		return muxesPerStep;
	}

	/**
	 * Unboxes the stored Integer, so asking for a step that was never set throws a
	 * NullPointerException rather than returning zero.
	 */
	public int getMuxesPerStep(final int step) {
		return muxesPerStep.get(step);
	}

	public void setMuxesPerStep(final int step, final int amount) {
		muxesPerStep.put(step, amount);
	}

	public void addLink(final Link connection) {
		links.add(connection);
	}

	public List<Link> getLinks() {
		return links;
	}

	public void addLoop(Loop loop) {
		loops.add(loop);
	}

	public List<Loop> getLoops() {
		return loops;
	}

	/**
	 * Number of steps needed until the last instruction has finished.
	 */
	public int getSteps() {
		// Takes the largest step plus duration: instructions at step 0 lasting 2 and at step 3
		// lasting 1 give 4; with no instructions the result is 0.
		int max = 0;
		for (Instruction instruction : instructions) {
			max = Math.max(max, instruction.getStep() + instruction.getDuration());
		}
		return max;
	}

	public String getByteCodeDump() {
		return byteCodeDump;
	}

	public void setByteCodeDump(final String byteCodeDump) {
		this.byteCodeDump = byteCodeDump;
	}

}
