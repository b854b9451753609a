/*
 * Checked exception that carries a message when drawing the config graph fails.
 */
package zentaren.synth;

public class ConfigGraphException extends Exception {
	
	private static final long serialVersionUID = 43674113360096908L;

	public ConfigGraphException(String msg) {
		super(msg);
	}

	
}
