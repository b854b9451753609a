package zentaren.synth;

/**
 * Closed interval [lbound, ubound] of simulation ticks.
 */
public class GInterval {

	/**
	 * Both bounds belong to the interval: [3,5] covers 3, 4 and 5.
	 */
	public final long lbound, ubound;

	public GInterval(long lb, long ub) {
		lbound = lb;
		ubound = ub;
	}

	@Override
	public String toString() {
		return "[" + lbound + "," + ubound + "]";
	}
}
