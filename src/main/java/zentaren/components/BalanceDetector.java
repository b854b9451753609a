package zentaren.components;

import zentaren.communication.Core;

/**
 *
 * This class parses byte-code and checks for substrings on which a byte-code
 * folding is possible. If that is the case, its <code>getLength()</code> method
 * returns the length of that substring. Otherwise, its <code>getLength()</code>
 * returns 1.
 */
public class BalanceDetector extends PatternFoldingJavaTokenMachine.PatternDetector
{
	/**
	 * Lowest folding type of a foldable instruction (changes the stack size by -4)
	 */
	public final static int FOLDING_TYPE_STACK_MIN = 96;

	/**
	 * Patterns belonging to this constant change the stack size by 0
	 */
	public final static int FOLDING_TYPE_STACK_BAL = 100;

	/**
	 * Highest folding type of a foldable instruction (changes the stack size by +4)
	 */
	public final static int FOLDING_TYPE_STACK_MAX = 104;

	/**
	 * Instructions with a folding type up to this constant end a folded
	 * byte-code sequence; their stack change is this constant subtracted
	 * from their folding type.
	 */
	public final static int FOLDING_TYPE_BREAK = 200;

	/**
	 * Sequences may contain at most this number of instructions
	 */
	private final int MAX_LENGTH;

	/**
	 * Sequences may only be folded if they leave at most this number of
	 * elements on the stack
	 */
	private final int MAX_POSITIVE_BALANCE;

	/**
	 * standard constructor
	 *
	 * @param	core	the core this byte-code folding detector belongs to
	 */
	public BalanceDetector(Core core)
	{
		super(core);

		// PATTERN_DETECTOR is split on whitespace. Field 0 is ignored, field 1 is the maximum
		// length and field 2 is the maximum positive balance. Fewer fields throw
		// ArrayIndexOutOfBoundsException, and non-numeric ones throw NumberFormatException.
		String[] patternDetectorArguments = ((String) core.cf().getv("PATTERN_DETECTOR")).split("\\s+");

		MAX_LENGTH = Integer.parseInt(patternDetectorArguments[1]);
		MAX_POSITIVE_BALANCE = Integer.parseInt(patternDetectorArguments[2]);
	}

	/*
	 * The folding type is 100 plus the stack change for foldable instructions,
	 * 200 plus the stack change for instructions ending a sequence and 0 for
	 * instructions that must not be folded. The cases use signed byte values.
	 */
	@Override
	protected int getFoldingTypeOf(byte codebyte)
	{
		// The folding type is 100 plus the stack change for foldable instructions, so 99 means -1
		// and 102 means +2. A sequence-ending instruction returns 200 plus its change, so 198
		// means -2. A zero means the instruction is never folded.
		switch(codebyte)
		{
		case -128:
		case -126:
		case 96:
		case 98:
		case 100:
		case 102:
		case 104:
		case 106:
		case 108:
		case 110:
		case 112:
		case 114:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
			return 99;

		case -127:
		case -125:
		case 97:
		case 99:
		case 101:
		case 103:
		case 105:
		case 107:
		case 109:
		case 111:
		case 113:
		case 115:
		case 127:
			return 98;

		case -124:
		case -66:
			return 100;

		case -123:
		case -121:
		case -116:
		case -115:
			return 101;

		case -122:
		case -118:
		case -117:
		case -113:
			return 100;

		case -120:
		case -119:
		case -114:
		case -112:
			return 99;

		case -111:
		case -110:
		case -109:
			return 100;

		case -108:
		case -105:
		case -104:
			return 97;

		case -107:
		case -106:
			return 99;

		// sequence ends here
		case -103:
		case -102:
		case -101:
		case -100:
		case -99:
		case -98:
		case -58:
			return 199;

		case -97:
		case -96:
		case -95:
		case -94:
		case -93:
		case -92:
		case -91:
		case -90:
			return 198;

		case -89:
		case -88:
		case -87:
		case -56:
		case -55:
			return 200;

		// not foldable
		case -84:
		case -83:
		case -82:
		case -81:
		case -80:
		case -79:
		case -12:
		case -11:
		case -10:
			return 0;

		case -71:
		case -42:
		case -41:
		case -40:
		case -39:
		case -8:
		case -7:
		case -6:
		case -5:
			return 0;

		case -62:
		case -61:
		case -9:
		case -4:
		case -3:
		case -2:
		case -1:
			return 0;

		case -54:
		case -53:
		case 18:
		case 19:
			return 101;

		case -52:
		case 20:
			return 102;

		case -51:
		case -50:
			return 100;

		case -49:
		case -19:
			return 98;

		case -48:
			return 101;

		case -47:
			return 97;

		case -46:
		case -29:
			return 101;

		case -45:
		case -28:
			return 99;

		case -44:
			return 102;

		case -43:
			return 98;

		case -38:
			return 101;

		case -37:
		case -36:
		case -35:
		case -34:
			return 100;

		case -33:
		case -32:
			return 0;

		case 0:
			return 100;

		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 11:
		case 12:
		case 13:
			return 101;

		case 9:
		case 10:
		case 14:
		case 15:
			return 102;

		case 16:
			return 101;

		case 17:
			return 101;

		case 21:
		case 23:
		case 25:
			return 101;

		case 22:
		case 24:
			return 102;

		case 26:
		case 27:
		case 28:
		case 29:
		case 34:
		case 35:
		case 36:
		case 37:
		case 42:
		case 43:
		case 44:
		case 45:
			return 101;

		case 30:
		case 31:
		case 32:
		case 33:
		case 38:
		case 39:
		case 40:
		case 41:
			return 102;

		case 46:
		case 48:
		case 50:
		case 51:
		case 52:
		case 53:
			return 99;

		case 47:
		case 49:
			return 100;

		case 54:
		case 56:
		case 58:
			return 99;

		case 55:
		case 57:
			return 98;

		case 59:
		case 60:
		case 61:
		case 62:
		case 67:
		case 68:
		case 69:
		case 70:
		case 75:
		case 76:
		case 77:
		case 78:
			return 99;

		case 63:
		case 64:
		case 65:
		case 66:
		case 71:
		case 72:
		case 73:
		case 74:
			return 98;

		case 79:
		case 81:
		case 83:
		case 84:
		case 85:
		case 86:
			return 97;

		case 80:
		case 82:
			return 96;

		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
			return 0;

		case 116:
		case 117:
		case 118:
		case 119:
			return 100;

		default:
			return 0; // do not fold unknown instructions
		}
	}

	@Override
	protected void detectSequenceType()
	{
		int balance = 0;
		int l = 0;

		// instFoldingType must hold at least MAX_LENGTH entries, since up to that many are read.
		while (l < MAX_LENGTH)
		{
			final int ft = instFoldingType[l];

			// An unfoldable instruction stops the scan without being counted.
			if (ft == FOLDING_TYPE_NONE) /* unsupported byte-code */
				break;

			++l;

			if (FOLDING_TYPE_STACK_MIN <= ft && ft <= FOLDING_TYPE_STACK_MAX)
				balance += (ft - FOLDING_TYPE_STACK_BAL);

			else
			if (ft <= FOLDING_TYPE_BREAK)
			{
				// An ending instruction is counted and always closes the sequence.
				balance += (ft - FOLDING_TYPE_BREAK);
				break;
			}

			// A sequence grows only while it leaves values on the stack. For folding types 101,
			// 101, 98 the balance goes 1, 2, 0, which gives length 3. A first instruction of type
			// 100 gives balance 0 and length 1.
			if (balance <= 0)
				break;
		}

		// If the first instruction is unfoldable, or the scan stops with more than
		// MAX_POSITIVE_BALANCE values left, nothing is folded. The length then falls back to a
		// single instruction.
		if (l == 0 || balance > MAX_POSITIVE_BALANCE)
			l = 1;

		length = l;
	}
}
