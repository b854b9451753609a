package zentaren.application;

/**
 * A token of a parser: its type and the text it was read from.
 */
public class PToken<T> {
	private T type;
	private String value;

	public PToken(T type) {
		// A token without text gets the empty string, never null.
		this(type, "");
	}

	public PToken(T type, String value) {
		this.type = type;
		this.value = value;
	}

	public T type() { return type; }

	public String value() { return value; }
}
