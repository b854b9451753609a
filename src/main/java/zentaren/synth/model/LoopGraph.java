package zentaren.synth.model;

/**
 * The loops of a bytecode window and their nesting.
 */
public class LoopGraph {

	/**
	 * A loop spanning the bytecode addresses [start_addr, stop_addr].
	 */
	public static class Loop {
		public int start_addr, stop_addr;

		public boolean contains(int addr) {
			return start_addr <= addr && addr <= stop_addr;
		}
	}
}
