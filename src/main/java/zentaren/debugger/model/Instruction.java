/*
 * Describes one scheduled operation: the processing element that runs it, the step it starts at
 * and how many steps it lasts, its label, an optional controlling instruction, its receive ports
 * and a single send port. All fields are mutable and start at their defaults, so step and duration
 * read 0 until set.
 */
package zentaren.debugger.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Instruction implements Serializable {

	private static final long serialVersionUID = -1328832963759583175L;

	private ProcessingElement processingElement;

	private String label;

	private int step;

	private int subRow;

	private int position;

	/**
	 * CGRAConfiguration.getSteps adds this to step to find where the instruction ends.
	 */
	private int duration;

	private boolean pseudo;

	private Instruction controller;

	private List<ReceivePort> receivePorts = new ArrayList<ReceivePort>();

	private SendPort sendPort;

	public ProcessingElement getProcessingElement() {
		return processingElement;
	}

	public void setProcessingElement(ProcessingElement processingElement) {
		this.processingElement = processingElement;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getSubRow() {
		return subRow;
	}

	public void setSubRow(int subRow) {
		this.subRow = subRow;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public boolean isPseudo() {
		return pseudo;
	}

	public void setPseudo(boolean pseudo) {
		this.pseudo = pseudo;
	}

	public Instruction getController() {
		return controller;
	}

	public void setController(Instruction controller) {
		this.controller = controller;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<ReceivePort> getReceivePorts() {
		return receivePorts;
	}

	public void addReceivePort(ReceivePort port) {
		receivePorts.add(port);
	}

	public SendPort getSendPort() {
		return sendPort;
	}

	public void setSendPort(SendPort sendPort) {
		this.sendPort = sendPort;
	}

	/**
	 * Prints the label followed by the duration, e.g. a label of add with duration 2 gives add(2);
	 * an unset label prints as null(0).
	 */
	@Override
	public String toString() {
		return label + "(" + duration + ")";
	}

}
