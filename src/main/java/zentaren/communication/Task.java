package zentaren.communication;

/**
 * Something the clock (Orange) calls back on its ticks
 */
public interface Task {
	/**
	 * Called on every tick
	 * @return true if the task runs on this tick
	 */
	public boolean tick(long ticks);

	/**
	 * The task's work, on the ticks it runs
	 */
	public void run(long ticks);

	/**
	 * Start over
	 */
	public void reset();
}
