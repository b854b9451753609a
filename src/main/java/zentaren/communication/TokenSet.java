package zentaren.communication;

import java.util.ArrayList;
import java.util.List;

import zentaren.components.FunctionalUnit;

/**
 * A recorded set of tokens and constants with tags relative to the tag it is replayed at
 */
public class TokenSet {
	/**
	 * A recorded token for one functional unit
	 */
	public class Token {
		private FunctionalUnit fu;
		private long tag;
		private int op;
		private int increment;
		private FunctionalUnit target;
		private int port;

		public Token(FunctionalUnit fu, long tag, int op, int increment, FunctionalUnit target, int port) {
			this.fu = fu;
			this.tag = tag;
			this.op = op;
			this.increment = increment;
			this.target = target;
			this.port = port;
		}

		public FunctionalUnit getFunctionalUnit() {
			return fu;
		}

		/**
		 * @return a new token with the recorded tag moved by base
		 */
		public zentaren.communication.Token getTokenWithTag(int base) {
			// The recorded tag is relative: recorded tag 2 replayed at base 100 gives 102.
			// Increment, target and port are passed on as recorded, and every call builds a fresh
			// Token.
			return new zentaren.communication.Token(tag + base, op, increment, target, port);
		}
	}

	/**
	 * A recorded constant sent to a port of a functional unit
	 */
	public class Constant {
		private FunctionalUnit fu;
		private int value;
		private int port;
		private long tag;

		public Constant(FunctionalUnit fu, int value, int port, long tag) {
			this.fu = fu;
			this.value = value;
			this.port = port;
			this.tag = tag;
		}

		public long getTag() {
			return tag;
		}

		public FunctionalUnit getFunctionalUnit() {
			return fu;
		}

		public int getPort() {
			return port;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * getTokens and getConstants return these lists themselves, so a caller that changes them
	 * changes this set.
	 */
	protected List<Token> tokens = new ArrayList<Token>();
	protected List<Constant> constants = new ArrayList<Constant>();
	protected int tagOffset = 0;

	/**
	 * adds a constant
	 */
	public void add(FunctionalUnit fu, int value, int port, long tag) {
		constants.add(new Constant(fu, value, port, tag));
	}

	/**
	 * adds a token whose result goes to port of target, with the tag incremented if increment is set
	 */
	public void add(FunctionalUnit fu, int tag, FunctionalUnit target, int port, int op, boolean increment) {
		// Only increments 0 and 1 can be recorded here: the result goes to the same tag or to the
		// next one.
		tokens.add(new Token(fu, tag, op, increment ? 1 : 0, target, port));
	}

	/**
	 * adds a token without a result receiver
	 */
	public void add(FunctionalUnit fu, int tag, int op) {
		tokens.add(new Token(fu, tag, op, 0, null, Port.UNSPECIFIED));
	}

	public List<Token> getTokens() {
		return tokens;
	}

	public List<Constant> getConstants() {
		return constants;
	}

	public int getTagOffset() {
		return tagOffset;
	}

	public int incTagOffset() {
		// Pre-increment: starting from 0, the first call returns 1.
		return ++tagOffset;
	}
}
