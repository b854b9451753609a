/*
 * Records one port's observed id, bits and type inside a processing element snapshot; bits and
 * type are boxed and stay null until set.
 */
package zentaren.debugger.model;

import java.io.Serializable;

public class PortState implements Serializable  {

	private static final long serialVersionUID = 9130508905597559846L;

	private final ProcessingElementState parent;

	private int id;

	private Long bits;

	private Integer type;

	public PortState(final ProcessingElementState parent) {
		this.parent = parent;
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public Long getBits() {
		return bits;
	}

	public void setBits(final Long bits) {
		this.bits = bits;
	}

	public Integer getType() {
		return type;
	}

	public void setType(final Integer type) {
		this.type = type;
	}

	public ProcessingElementState getParent() {
		return parent;
	}

	@Override
	public String toString() {
		// %d prints null for a null argument, so an unset port shows as #4 = null (null).
		return String.format("#%d = %d (%s)", id, bits, type);
	}

}
