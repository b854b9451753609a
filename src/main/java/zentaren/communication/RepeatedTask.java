package zentaren.communication;

/**
 * A task that is called back every <code>at</code>th tick
 */
public abstract class RepeatedTask implements zentaren.communication.Task {
	/**
	 * Counts down to the next run.
	 */
	private long next;
	private long at;
	private long offset;

	/**
	 * Create a recurrent freerunning task that runs every <code>at</code>th tick
	 * 
	 * @param at
	 *            the recurrence
	 * @throws IllegalArgumentException
	 *             in case <code>at</code> is smaller than (or equal to) zero
	 */
	public RepeatedTask(long at) throws IllegalArgumentException {
		this(at, 0);
	}

	/**
	 * Create a recurrent free running task that first runs at tick
	 * <code>offset+at</code> and then every <code>at</code>th tick
	 * 
	 * @param at
	 *            greater than 0, the number of cycles between runs
	 * @param offset
	 *            greater than or equal to 0, the additional delay in cycles
	 *            before the first run
	 * @throws IllegalArgumentException
	 * 
	 */
	public RepeatedTask(long at, long offset) throws IllegalArgumentException {
		// The period must be at least 1 and the offset must not be negative.
		if (at <= 0 || offset < 0) {
			throw new IllegalArgumentException(
					"Offset and Cycle must not be negative.");
		}
		this.at = at;
		this.offset = offset;
		// Example: at 125, offset 0 runs on the 125th tick call, then on every 125th after that.
		this.next = offset + at;
	}

	@Override
        public boolean tick(long ticks) {
            boolean run = false;
            // Decrements before testing, so a period of 1 runs on every tick.
            next--;
            if (next == 0) {
                    next = at;
                    run = true;
            }
            return run;
	}

	@Override
        public abstract void run(long ticks);

	@Override
	public void reset() {
		// Restores the initial delay, including the offset.
		next = offset+at;
	}
}
