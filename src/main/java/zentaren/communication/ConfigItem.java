/*
 * Holds one typed configuration value next to its default, both parsed from the same text by the
 * subclass.
 */
package zentaren.communication;

public abstract class ConfigItem<T> {

	protected T c_value;

	protected T std_value;

	public ConfigItem(String v) {
		value(v);
		std_value = c_value;
	}

	public abstract void value(String v);

	public abstract boolean is_std();

	public T value() {
		return c_value;
	}

	public T std_value() {
		return std_value;
	}
}
