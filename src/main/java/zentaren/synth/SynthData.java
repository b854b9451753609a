package zentaren.synth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zentaren.communication.FunctionalUnitManager;
import zentaren.communication.TokenSet;
import zentaren.components.NewSFU;
import zentaren.synth.model.DataGraph;

/**
 * Token bookkeeping while the token set of one synthesized functional unit is generated.
 */
public class SynthData {

	/**
	 * Where a loop decides whether it goes on: at its head (while, for) or at its foot (do-while)
	 */
	public enum LoopType { HEAD_CONTROLLED, FOOT_CONTROLLED }

	public final FunctionalUnitManager fuman;

	private final NewSFU sfu;

	private final DataGraph dg;

	private final Interval addr;

	private final TokenSet tokenset = new TokenSet();

	/**
	 * tag (relative to the PROCESS token) -> tagged local variable
	 */
	private final Map<Long, Integer> tokens = new HashMap<Long, Integer>();

	/**
	 * A variable that is read and also written is in both sets and gets two tags.
	 */
	private final Set<Integer> reads = new HashSet<Integer>(), writes = new HashSet<Integer>();

	private final Set<Integer> areads = new HashSet<Integer>(), awrites = new HashSet<Integer>();

	/**
	 * @param addr the bytecode addresses whose local variables this token set transfers
	 */
	public SynthData(FunctionalUnitManager fuman, NewSFU sfu, DataGraph dg, Interval addr) {
		this.fuman = fuman;
		this.sfu = sfu;
		this.dg = dg;
		this.addr = addr;
	}

	public TokenSet tokenset() {
		return tokenset;
	}

	public NewSFU sfu() {
		return sfu;
	}

	public DataGraph dg() {
		return dg;
	}

	/**
	 * @return tag (relative to the PROCESS token) -> the tagged local variable it transfers
	 */
	public Map<Long, Integer> tokens() {
		return tokens;
	}

	/**
	 * @return true if the instruction at addr is handled by this token set, false if an enclosing wrapper handles it
	 */
	public boolean isLocal(int addr) {
		// Bounds included: the instruction at the last address is local.
		return this.addr.contains(addr);
	}

	/**
	 * Records that var is read into the unit with tag.
	 * @return true the first time var is read, when the reading tokens must be emitted
	 */
	public boolean t_read(Integer var, long tag) {
		return record(reads, var, tag);
	}

	/**
	 * Records that var is written back from the unit with tag.
	 * @return true the first time var is written, when the writing tokens must be emitted
	 */
	public boolean t_write(Integer var, long tag) {
		return record(writes, var, tag);
	}

	private boolean record(Set<Integer> vars, Integer var, long tag) {
		// Only the first tag of a variable is kept in tokens; later ones are ignored.
		if (!vars.add(var)) return false;
		tokens.put(tag, var);
		return true;
	}

	/**
	 * @return true the first time the object ref is prefetched for reading
	 */
	public boolean a_read(Integer ref) {
		// Objects are tracked apart for reading and writing, so one object is prefetched once for
		// each.
		return areads.add(ref);
	}

	/**
	 * @return true the first time the object ref is prefetched for writing
	 */
	public boolean a_write(Integer ref) {
		return awrites.add(ref);
	}
}
