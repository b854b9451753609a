/*
 * Immutable triple of a start, an end and a control port id, fixed by the constructor and only
 * read afterwards.
 */
package zentaren.debugger.model;

import java.io.Serializable;

public class Loop implements Serializable {

	private static final long serialVersionUID = -1801261144870465964L;
	
	private final int start;
	private final int end;
	private final int controlPortId;
	
	public Loop(final int start, final int end, final int controlPortId) {
		this.start = start;
		this.end = end;
		this.controlPortId = controlPortId;
	}
	
	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public int getControlPortId() {
		return controlPortId;
	}
	
}
