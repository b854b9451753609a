package zentaren.communication;

/**
 * Abstract root class for keeping a stack of signals in the Core
 */
public abstract class Signal{
	/**
	 * Name of the signal for logging and debugging
	 */
	private String name;
	
	/**
	 * Handling of the signal. Returns true to tick again, false to finish the tick and finally dismiss the signal after return.
	 * @return bool
	 */
	public abstract boolean run();
	
	/**
	 * The name is only used by toString, for logging and debugging.
	 */
	public Signal(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
}
