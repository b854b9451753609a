/*
 * Groups the memory element states seen behind one memory entity in a step snapshot, together with
 * the port ids that reach it. parent is only a back-reference; equals and hashCode use the element
 * list, the entity id and the port id list, each compared in order, so the same elements added in
 * a different order make two ports unequal.
 */
package zentaren.debugger.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class MemoryPortState implements Serializable {

	private static final long serialVersionUID = -8696872572717645084L;

	private final CGRAStepState parent;

	private final List<MemoryElementState> memoryElementStates = new LinkedList<MemoryElementState>();

	private List<Integer> portIds = new LinkedList<Integer>();

	private String memoryEntityId;

	public MemoryPortState(final CGRAStepState parent) {
		this.parent = parent;
	}

	/**
	 * Any count other than exactly one is treated as MME, including zero, so an uninitialized port
	 * also reports true here.
	 */
	public boolean isMME() {
		return memoryElementStates.size() != 1;
	}

	public boolean isUninitialized() {
		return memoryElementStates.size() == 0;
	}

	public List<MemoryElementState> getMemoryElementStates() {
		return memoryElementStates;
	}

	public void addMemoryElementState(final MemoryElementState meState) {
		memoryElementStates.add(meState);
	}

	/**
	 * Returns the live list of every port id added, in insertion order.
	 */
	public List<Integer> getPortId() {
		return portIds;
	}

	public void addPortId(final int portId) {
		portIds.add(portId);
	}

	public String getMemoryEntityId() {
		return memoryEntityId;
	}

	public void setMemoryEntityId(final String memoryEntityId) {
		this.memoryEntityId = memoryEntityId;
	}

	public CGRAStepState getParent() {
		return parent;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// List.hashCode combines each element's hash, so this follows MemoryElementState.hashCode
		// for every element in order.
		result = prime * result + ((memoryElementStates == null) ? 0 : memoryElementStates.hashCode());
		result = prime * result + ((memoryEntityId == null) ? 0 : memoryEntityId.hashCode());
		result = prime * result + ((portIds == null) ? 0 : portIds.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MemoryPortState other = (MemoryPortState) obj;
		if (memoryElementStates == null) {
			if (other.memoryElementStates != null)
				return false;
		} else if (!memoryElementStates.equals(other.memoryElementStates))
			return false;
		if (memoryEntityId == null) {
			if (other.memoryEntityId != null)
				return false;
		} else if (!memoryEntityId.equals(other.memoryEntityId))
			return false;
		if (portIds == null) {
			if (other.portIds != null)
				return false;
		} else if (!portIds.equals(other.portIds))
			return false;
		return true;
	}
}
