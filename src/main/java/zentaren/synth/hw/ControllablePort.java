/*
 * Lets a port expose the port whose value governs it, as CheckerPort does.
 */
package zentaren.synth.hw;

public interface ControllablePort {
	
	public CPort getControl();
	
}
