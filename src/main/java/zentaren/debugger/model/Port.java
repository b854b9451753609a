/*
 * Describes one port of an instruction by number and a port class string, optionally tied to a
 * memory element id or a raw constant value. A port can control other ports and counts as a
 * controller as soon as one controlled port is added.
 */
package zentaren.debugger.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Port implements Serializable {

	private static final long serialVersionUID = 173347492302036823L;

	private final Instruction instruction;

	private final int port;

	private final String portClass;

	private String memoryElementId;

	/**
	 * Typed as Number so any boxed numeric type can be stored.
	 */
	private Number rawConstantValue;

	private List<Port> controlledPorts = new ArrayList<Port>();

	public Port(final Instruction instruction, final int port, final String portClass) {
		this.instruction = instruction;
		this.port = port;
		this.portClass = portClass;
	}

	public Instruction getInstruction() {
		return instruction;
	}

	public int getPort() {
		return port;
	}

	public String getPortClass() {
		return portClass;
	}

	public String getMemoryElementId() {
		return memoryElementId;
	}

	public void setMemoryElementId(final String memoryElementId) {
		this.memoryElementId = memoryElementId;
	}

	public Number getRawConstantValue() {
		return rawConstantValue;
	}

	public void setRawConstantValue(final Number rawConstantValue) {
		this.rawConstantValue = rawConstantValue;
	}

	public List<Port> getControlledPorts() {
		return controlledPorts;
	}

	public void addControlledPort(final Port controlledPort) {
		controlledPorts.add(controlledPort);
	}

	public boolean isController() {
		return !controlledPorts.isEmpty();
	}

	/**
	 * Prints the port number alone, e.g. 2, or with the memory element id appended, e.g. 2 (m1).
	 */
	@Override
	public String toString() {
		if (memoryElementId == null) {
			return Integer.toString(port);
		} else {
			return Integer.toString(port) + " (" + memoryElementId + ")";
		}
	}

}
