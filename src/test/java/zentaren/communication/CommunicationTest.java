/*
 * Halts the Sum example after one tick, disconnects every port from the first parallel bus
 * structure, resumes, and checks that the program still prints all of its output.
 */
package zentaren.communication;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import zentaren.application.Shell;
import zentaren.components.BusStructure;

/**
 * The buses that carry the packets between the functional units.
 */
public class CommunicationTest {
	@Test(timeout = 120000)
	public void theBusesAfterOneWithoutPortsStillCarryThePackets() {
		Core c = Shell.start();
		Shell.run("config config examples/sum.cfg", "io deactivate", "io activate appio", "break step activate", "run");
		BusStructure first = c.busman().getParallelBusStructures().get(0);
		// Iterates over a copy, so disconnecting cannot change the list being walked.
		for (Port p : new ArrayList<Port>(first.getConnectedPorts()))
			c.alc().disconnect(first, p);
		assertEquals("55\n42\n8\n5.5\n1.5\n81\n", Shell.run("break step count 20000", "run"));
	}
}
