/*
 * Snapshot of one CGRA at one point in a run, tied to a cgraId, carrying both its place in the
 * configuration schedule and its chronological step count. Processing element and memory port
 * states are appended in the order they are added and returned as the live lists.
 */
package zentaren.debugger.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class CGRAStepState implements Serializable {

	private static final long serialVersionUID = -1683225885731212217L;

	private final int cgraId;

	/**
	 * Both step counters stay 0 until set; toString shows them as, for example, (config: 3 chrono:
	 * 10).
	 */
	private int configurationStep;

	private int chronologicalStep;

	private List<ProcessingElementState> peStates = new LinkedList<ProcessingElementState>();

	private List<MemoryPortState> mpStates = new LinkedList<MemoryPortState>();

	public CGRAStepState(final int cgraId) {
		this.cgraId = cgraId;
	}

	public int getCgraId() {
		return cgraId;
	}

	public int getConfigurationStep() {
		return configurationStep;
	}

	public void setConfigurationStep(final int configurationStep) {
		this.configurationStep = configurationStep;
	}

	public int getChronologicalStep() {
		return chronologicalStep;
	}

	public void setChronologicalStep(final int chronologicalStep) {
		this.chronologicalStep = chronologicalStep;
	}

	public List<ProcessingElementState> getProcessingelementStates() {
		return peStates;
	}

	public void addProcessingElementState(final ProcessingElementState peState) {
		peStates.add(peState);
	}
	public List<MemoryPortState> getMpStates() {
		return mpStates;
	}

	public void addMpState(final MemoryPortState mpState) {
		mpStates.add(mpState);
	}

	@Override
	public String toString() {
		return "(config: " + configurationStep + " chrono: " + chronologicalStep + ")";
	}

}
