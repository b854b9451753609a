package zentaren.communication;

import java.io.PrintStream;

import zentaren.components.FunctionalUnit;
import zentaren.components.StackMemory;

/**
 * The token set of one folded bytecode sequence, recorded by the pattern folding token machine
 */
public class StackFoldingTokenSet extends TokenSet {
	private int instRegOffset;
	private boolean extInstRegOffset;

	/**
	 * records one token as the token machine would have buffered it
	 */
	public void add(FunctionalUnit fu, zentaren.communication.Token t) {
		tokens.add(new Token(fu, t.getTag(), t.getOperation(), t.getIncrement(), t.getTargetFunctionalUnit(), t.getPort()));
	}

	public void setTagOffset(int tagOffset) {
		this.tagOffset = tagOffset;
	}

	public void setInstRegOffset(int instRegOffset) {
		this.instRegOffset = instRegOffset;
	}

	public int getInstRegOffset() {
		return instRegOffset;
	}

	public void setExtInstRegOffset(boolean extInstRegOffset) {
		this.extInstRegOffset = extInstRegOffset;
	}

	public boolean getExtInstRegOffset() {
		return extInstRegOffset;
	}

	// the folding itself comes with issue [folding]: until then the set is replayed as recorded
	public void printAsGraph(PrintStream ps, String name, int index) {
	}

	public void applyFolding(StackMemory opStack) {
	}

	public int countStackOperations() {
		return 0;
	}
}
