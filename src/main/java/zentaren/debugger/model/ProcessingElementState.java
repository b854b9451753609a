/*
 * Holds what one processing element showed at a step: its label, the label of the running
 * instruction, the receive port states and the send port state. The receive list is the list last
 * passed to setReceivePorts, stored as given, and is null until that call.
 */
package zentaren.debugger.model;

import java.io.Serializable;
import java.util.List;

public class ProcessingElementState implements Serializable {

	private static final long serialVersionUID = 8158563786740231290L;

	private final CGRAStepState parent;

	private String peLabel;

	private String instructionLabel;

	private List<PortState> receivePortStates;

	private PortState sendPortState;

	public ProcessingElementState(final CGRAStepState parent) {
		this.parent = parent;
	}

	public String getPeLabel() {
		return peLabel;
	}

	public void setPeLabel(final String peLabel) {
		this.peLabel = peLabel;
	}

	public String getInstructionLabel() {
		return instructionLabel;
	}

	public void setInstructionLabel(String instructionLabel) {
		this.instructionLabel = instructionLabel;
	}

	public List<PortState> getReceivePorts() {
		return receivePortStates;
	}

	public void setReceivePorts(List<PortState> receivePort) {
		this.receivePortStates = receivePort;
	}

	public PortState getSendPortState() {
		return sendPortState;
	}

	public void setSendPortState(PortState sendPortState) {
		this.sendPortState = sendPortState;
	}

	public CGRAStepState getParent() {
		return parent;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(peLabel + "\n");
		// Skips the receive lines when the list is null; an unset send port prints as sendnull,
		// while a set one gives lines like receive#1 = 5 (0).
		if (receivePortStates != null) {
			for (PortState receivePort:this.receivePortStates) {
				sb.append("receive" + receivePort + "\n");
			}
		}
		sb.append("send" + sendPortState + "\n");
		return sb.toString();
	}

}
