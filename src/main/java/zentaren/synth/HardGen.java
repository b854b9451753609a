package zentaren.synth;

import java.util.Collection;

import zentaren.communication.Core;
import zentaren.communication.TokenSet;
import zentaren.components.NewSFU;
import zentaren.java.Method;

/**
 * Synthesizes the hottest loop of a method into a new functional unit and its token set.
 */
public class HardGen {

	/**
	 * The instructions decoded for the synthesis.
	 */
	public interface InstructionGraph {
		int getInstructionCount();
	}

	public static boolean SYNTHLOG = false;

	public HardGen(Core c, Method m, int classIndex) {
		throw new UnsupportedOperationException("HardGen: comes with issue [synth]");
	}

	public NewSFU generate() {
		throw new UnsupportedOperationException("HardGen.generate: comes with issue [synth]");
	}

	public TokenSet getTokenSet() {
		throw new UnsupportedOperationException("HardGen.getTokenSet: comes with issue [synth]");
	}

	/**
	 * @return the existing units of sub-loops that the new unit replaces
	 */
	public Collection<NewSFU> UnitsToRemove() {
		throw new UnsupportedOperationException("HardGen.UnitsToRemove: comes with issue [synth]");
	}

	public String dumpSynthesizedByteCode() {
		throw new UnsupportedOperationException("HardGen.dumpSynthesizedByteCode: comes with issue [synth]");
	}

	public InstructionGraph getigraph() {
		throw new UnsupportedOperationException("HardGen.getigraph: comes with issue [synth]");
	}
}
