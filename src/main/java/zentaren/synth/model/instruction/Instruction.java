package zentaren.synth.model.instruction;

import zentaren.application.DotNode;
import zentaren.synth.model.I;
import zentaren.synth.model.datum.Datum;

/**
 * One decoded instruction of the synthesized bytecode window.
 */
public class Instruction extends DotNode
{
	/**
	 * The counter is shared by all instructions, so node names run i1_, i2_… in creation order.
	 */
	private static int count = 0;

	private final I i;
	private final int addr;
	private Instruction branchpoint;
	private Datum ifdatum;
	private boolean decision;
	private boolean loopcontroller;

	public Instruction(I i, int addr)
	{
		super("i" + (++count) + "_");
		this.i = i;
		this.addr = addr;
		attr("label", addr + ": " + i);
	}

	public I i()
	{
		return i;
	}

	/**
	 * @return the bytecode address
	 */
	public int addr()
	{
		return addr;
	}

	/**
	 * @return the branch this instruction depends on, or null if it always executes
	 */
	public Instruction branchpoint()
	{
		return branchpoint;
	}

	/**
	 * @return the datum holding the condition of this branch
	 */
	public Datum ifdatum()
	{
		return ifdatum;
	}

	/**
	 * @return the outcome of branchpoint() this instruction executes on
	 */
	public boolean decision()
	{
		return decision;
	}

	/**
	 * Makes this instruction execute only on the outcome decision of branchpoint
	 */
	public void branchpoint(Instruction branchpoint, boolean decision)
	{
		// decision has meaning only while branchpoint is not null.
		this.branchpoint = branchpoint;
		this.decision = decision;
	}

	/**
	 * Makes this instruction the branch whose condition ifdatum holds; loopcontroller if it decides whether its loop goes on
	 */
	public void condition(Datum ifdatum, boolean loopcontroller)
	{
		// LWriteDatum.allocate reads ifdatum through a dependent instruction's branchpoint().
		this.ifdatum = ifdatum;
		this.loopcontroller = loopcontroller;
	}

	/**
	 * @return true for the compare that closes a loop
	 */
	public boolean loopcontroller()
	{
		return loopcontroller;
	}
}
