package zentaren.synth;

/**
 * Thrown when a bytecode sequence cannot be synthesized, either for a reason given as message or because of an unsupported bytecode.
 */
public class SequenceNotSynthesizeableException extends RuntimeException {

	private static final long serialVersionUID = -3196851027754309213L;

	private final int unknownByteCode;

	private final String unknownByteCodeName;

	private final int posOfUnknownByteCode;

	public SequenceNotSynthesizeableException(String message) {
		super(message);
		// -1 and null mark the message form; the getters return them there.
		unknownByteCode = -1;
		unknownByteCodeName = null;
		posOfUnknownByteCode = -1;
	}

	/**
	 * For an unsupported bytecode; getMessage() then returns null.
	 */
	public SequenceNotSynthesizeableException(int byteCode, String name, int pos) {
		unknownByteCode = byteCode;
		unknownByteCodeName = name;
		posOfUnknownByteCode = pos;
	}

	public int getUnknownByteCode() {
		return unknownByteCode;
	}

	public String getUnknownByteCodeName() {
		return unknownByteCodeName;
	}

	public int getPosOfUnknownByteCode() {
		return posOfUnknownByteCode;
	}
}
