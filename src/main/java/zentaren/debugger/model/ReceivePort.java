/*
 * Port on the receiving side of an instruction that also keeps the Link feeding it; the link stays
 * null until set.
 */
package zentaren.debugger.model;

public class ReceivePort extends Port {

	private static final long serialVersionUID = -8389616204933159472L;

	private Link link;

	public ReceivePort(final Instruction instruction, final int port, final String portClass) {
		super(instruction, port, portClass);
	}

	
	public Link getLink() {
		return link;
	}

	public void setLink(final Link link) {
		this.link = link;
	}

}
