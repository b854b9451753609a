/*
 * Names a processing element by its id string, which is both its natural order (plain String
 * comparison) and its printed form.
 */
package zentaren.debugger.model;

import java.io.Serializable;

public class ProcessingElement implements Serializable, Comparable<ProcessingElement> {

	private static final long serialVersionUID = 4170386598732491153L;

	private final String id;

	public ProcessingElement(final String id) {
		this.id = id;
	}

	@Override
	public int compareTo(final ProcessingElement other) {
		return id.compareTo(other.id);
	}

	@Override
	public String toString() {
		return id;
	}

}
