package zentaren.communication;

import zentaren.components.FunctionalUnit;

/**
 * An instruction for one functional unit: the operation, the tag of the data it works on,
 * and where its result goes (tagged with tag+increment).
 */
public class Token {
	/**
	 * Tag of the data the operation works on; the result is tagged tag+increment (see incTag()).
	 */
	private long tag;
	private int operation;
	private int increment;
	/**
	 * The two-argument constructor leaves this null, with port Port.UNSPECIFIED and increment 0.
	 */
	private FunctionalUnit target;
	private int port;

	/**
	 * A token without a result receiver
	 */
	public Token(long tag, int operation) {
		this(tag, operation, 0, null, Port.UNSPECIFIED);
	}

	public Token(long tag, int operation, int increment, FunctionalUnit target, int port) {
		this.tag = tag;
		this.operation = operation;
		this.increment = increment;
		this.target = target;
		this.port = port;
	}

	public long getTag() {
		return tag;
	}

	public int getOperation() {
		return operation;
	}

	public int getIncrement() {
		return increment;
	}

	/**
	 * @return the tag of the results, the token itself is left unchanged
	 */
	public long incTag() {
		// Example: tag 40 with increment 3 gives 43; with increment 0 the result keeps the tag 40.
		return tag + increment;
	}

	public FunctionalUnit getTargetFunctionalUnit() {
		return target;
	}

	public int getPort() {
		return port;
	}

	/**
	 * @return the predicate the token waits for; tokens are never predicated (0)
	 */
	public int getConditional() {
		return 0;
	}
}
