package zentaren.synth.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import zentaren.synth.model.instruction.Instruction;

/**
 * The loops of a bytecode window and their nesting.
 */
public class LoopGraph {

	/**
	 * A loop spanning the bytecode addresses [start_addr, stop_addr].
	 */
	public static class Loop {
		public int start_addr, stop_addr;

		public Loop(int start_addr, int stop_addr) {
			this.start_addr = start_addr;
			this.stop_addr = stop_addr;
		}

		public boolean contains(int addr) {
			return start_addr <= addr && addr <= stop_addr;
		}

		@Override
		public String toString() {
			return start_addr + "-" + stop_addr;
		}
	}

	/**
	 * innermost first
	 */
	private final List<Loop> loops = new ArrayList<Loop>();

	/**
	 * Finds the loops of code: each backward branch closes one, from its target to itself.
	 */
	public LoopGraph(List<Instruction> code, byte[] bytes) {
		for (Instruction ins : code) {
			// A branch is backward when its target is at or before its own address, which includes
			// a branch to itself.
			if (branch(ins.i()) && target(bytes, ins) <= ins.addr()) {
				loops.add(new Loop(target(bytes, ins), ins.addr()));
			}
		}
		// Loops are sorted by span, shortest first, so an inner loop comes before any loop
		// enclosing it. The sort is stable, so equal spans keep their order of discovery.
		loops.sort(Comparator.comparingInt(l -> l.stop_addr - l.start_addr));
	}

	/**
	 * @return the loops, an inner loop before the loops enclosing it
	 */
	public List<Loop> loops() {
		return loops;
	}

	/**
	 * @return the innermost loop containing addr, or null
	 */
	public Loop loop(int addr) {
		for (Loop l : loops) {
			if (l.contains(addr)) return l;
		}
		return null;
	}

	/**
	 * @return the innermost loop enclosing l, or null for an outermost loop
	 */
	public Loop outer(Loop l) {
		for (Loop o : loops) {
			// Because of the sort, the first other loop spanning both ends of l is the innermost
			// one enclosing it.
			if (o != l && o.contains(l.start_addr) && o.contains(l.stop_addr)) return o;
		}
		return null;
	}

	/**
	 * @return true for the conditional branches and goto
	 */
	public static boolean branch(I i) {
		// This relies on the enum order from IFEQ to GOTO.
		return i.compareTo(I.IFEQ) >= 0 && i.compareTo(I.GOTO) <= 0;
	}

	/**
	 * @return the address the branch ins jumps to
	 */
	public static int target(byte[] bytes, Instruction ins) {
		// The offset is a signed big-endian 16-bit value in the two bytes after the opcode,
		// counted from the branch's own address. For example, 0xFF 0xF6 is -10, so a branch at 20
		// jumps to 10.
		return ins.addr() + (short) (((bytes[ins.addr() + 1] & 0xFF) << 8) | (bytes[ins.addr() + 2] & 0xFF));
	}
}
