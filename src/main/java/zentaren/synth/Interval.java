package zentaren.synth;

import java.util.Comparator;
import java.util.Objects;

/**
 * Closed integer interval [lbound, ubound] of schedule slots, states or bytecode addresses.
 */
public class Interval {

	/**
	 * Orders by upper bound, then by descending lower bound, so that an inner interval comes before an outer one ending at the same point.
	 */
	public static class UBComp implements Comparator<Interval> {
		@Override
		public int compare(Interval a, Interval b) {
			int c = a.ubound.compareTo(b.ubound);
			return c != 0 ? c : b.lbound.compareTo(a.lbound);
		}
	}

	public static class LBComp implements Comparator<Interval> {
		@Override
		public int compare(Interval a, Interval b) {
			// Equal lower bounds put the shorter one first: [2,4] before [2,9].
			int c = a.lbound.compareTo(b.lbound);
			return c != 0 ? c : a.ubound.compareTo(b.ubound);
		}
	}

	/**
	 * Must not be null: the comparisons unbox them.
	 */
	public final Integer lbound, ubound;

	public Interval(Integer lb, Integer ub) {
		lbound = lb;
		ubound = ub;
	}

	public boolean contains(Integer v) {
		return lbound <= v && v <= ubound;
	}

	public Interval enclosing(Interval i) {
		return new Interval(Math.min(lbound, i.lbound), Math.max(ubound, i.ubound));
	}

	/**
	 * @return ubound-lbound, so 0 for a single slot
	 */
	public int length() {
		return ubound - lbound;
	}

	public Interval shift(Integer d) {
		return new Interval(lbound + d, ubound + d);
	}

	public Interval align_lbound(Integer lb) {
		// Keeps the length: [3,5].align_lbound(10) is [10,12].
		return new Interval(lb, lb + length());
	}

	public Interval align_ubound(Integer ub) {
		return new Interval(ub - length(), ub);
	}

	/**
	 * @return true if this lies entirely after i
	 */
	public boolean gt(Interval i) {
		return lbound > i.ubound;
	}

	/**
	 * @return true if this and i do not overlap
	 */
	public boolean independent(Interval i) {
		// Bounds are included, so [3,5] and [5,7] overlap.
		return ubound < i.lbound || lbound > i.ubound;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Interval)) return false;
		Interval i = (Interval) o;
		// equals, not ==, since Integer values outside the small cached range are distinct
		// objects.
		return lbound.equals(i.lbound) && ubound.equals(i.ubound);
	}

	@Override
	public int hashCode() {
		return Objects.hash(lbound, ubound);
	}

	@Override
	public String toString() {
		return "[" + lbound + "," + ubound + "]";
	}
}
