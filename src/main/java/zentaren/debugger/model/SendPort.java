/*
 * A Port subclass that collects the Link objects handed to addLink, in call order, without
 * checking for duplicates.
 */
package zentaren.debugger.model;

import java.util.ArrayList;
import java.util.List;

public class SendPort extends Port {

	private static final long serialVersionUID = -2316920479251078874L;

	private List<Link> links = new ArrayList<Link>();

	public SendPort(final Instruction instruction, final int port, final String portClass) {
		super(instruction, port, portClass);
	}

	public void addLink(final Link link) {
		links.add(link);
	}

}
