package zentaren.synth.model.datum;

import java.util.HashSet;
import java.util.Set;

import zentaren.application.DotNode;
import zentaren.synth.SynthData;
import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.PE;
import zentaren.synth.model.instruction.Instruction;
import zentaren.synth.scheduler.SchedNode;

/**
 * A node of the data-flow graph: a value an instruction reads or writes.
 */
public abstract class Datum extends DotNode implements Comparable<Datum>
{
	public enum AccessType { READ, WRITE }

	public enum Type { CONSTANT, LOCAL_VARIABLE, DYNAMIC_OBJECT, OPERAND_STACK }

	/**
	 * The counter is shared by all data, so did runs 1, 2, 3… in creation order. It also names the
	 * node "d" + did.
	 */
	private static int count = 0;

	private final int did;
	private final Number value;
	private final Instruction creator;
	private Datum reference;
	private SchedNode schednode;

	private boolean lReadingTokenCreated;
	private boolean aReadingTokenCreated;
	private boolean writingTokenCreated;

	public Datum(Number value, Instruction creator)
	{
		this(++count, value, creator);
	}

	private Datum(int did, Number value, Instruction creator)
	{
		super("d" + did);
		this.did = did;
		this.value = value;
		this.creator = creator;
		attr("label", getClass().getSimpleName() + " " + value);
	}

	public abstract AccessType accessType();

	public abstract Type type();

	/**
	 * Creates the port through which pe accesses this datum.
	 */
	public abstract CPort allocate(CGRA cgra, PE pe);

	/**
	 * @return the constant, or the index of a variable
	 */
	public Number value()
	{
		return value;
	}

	/**
	 * @return the key of this datum in the CGRA memory
	 */
	public Number tagged_value()
	{
		return value();
	}

	public Instruction creator()
	{
		return creator;
	}

	public int did()
	{
		return did;
	}

	/**
	 * Sets the datum holding the object this datum is accessed through.
	 */
	public void reference(Datum reference)
	{
		this.reference = reference;
	}

	/**
	 * @return the one schedule node of this datum
	 */
	public SchedNode schednode()
	{
		// The node is created on first use, and later calls return the same node.
		if(schednode == null)
		{
			schednode = new SchedNode(this);
		}
		return schednode;
	}

	public boolean isLType()
	{
		return type() == Type.LOCAL_VARIABLE;
	}

	public boolean isAType()
	{
		return type() == Type.DYNAMIC_OBJECT;
	}

	/**
	 * These hooks are no-ops by default. A subclass that needs tokens for the access overrides
	 * them.
	 */
	public void gen_lreader(SynthData data) { }

	public void gen_areader(SynthData data) { }

	public void gen_lwriter(SynthData data) { }

	public void gen_awriter(SynthData data) { }

	/**
	 * @return the objects to prefetch for reading (read) or writing
	 */
	public Set<Integer> gen_prefetch_list(SynthData data, boolean read)
	{
		// The default is a new empty set, so callers may add to it.
		return new HashSet<Integer>();
	}

	public Integer prefetch_len()
	{
		return 0;
	}

	public void gen_prefetch(SynthData data, Integer reference, boolean use_stack) { }

	/**
	 * These flags record whether tokens were already generated for this datum. This clears all
	 * three together.
	 */
	public void resetTokenCreated()
	{
		lReadingTokenCreated = false;
		aReadingTokenCreated = false;
		writingTokenCreated = false;
	}

	public boolean isLReadingTokenCreated()
	{
		return lReadingTokenCreated;
	}

	public void setLReadingTokenCreated(boolean created)
	{
		lReadingTokenCreated = created;
	}

	public boolean isAReadingTokenCreated()
	{
		return aReadingTokenCreated;
	}

	public void setAReadingTokenCreated(boolean created)
	{
		aReadingTokenCreated = created;
	}

	public boolean isWritingTokenCreated()
	{
		return writingTokenCreated;
	}

	public void setWritingTokenCreated(boolean created)
	{
		writingTokenCreated = created;
	}

	@Override
	public int compareTo(Datum d)
	{
		// Data order by creation, never by value.
		return Integer.compare(did, d.did);
	}
}
