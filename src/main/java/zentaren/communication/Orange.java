package zentaren.communication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * A resource synchronising class distributing cycles among Task objects
 */
public class Orange<T extends Task> {
	/**
	 * Starts at 0; the first tick() hands 1 to the tasks.
	 */
	private long ticks;
	private List<T> tasks = null; // List with registered tasks

	/**
	 * Constructor, where all members are defined.
	 */
	public Orange() {
		this.ticks = 0; // initialise clock to 0
		tasks = new ArrayList<>(); // initialise task list
	}
	
	/**
	 * Blacks the orange out for a given amount of ticks
	 * @param interval the number of ticks to black out
	 */
	public void blackout(long interval) {
		// Advances the clock without calling any task. Zero or negative intervals are ignored.
		if (interval > 0) this.ticks += interval;
	}
	
	/**
	 * Calls each known task's tick routine and, if ready, it's
	 * run routine.
	 * 
	 * @return the number of registered tasks
	 */
	public int tick() {
		// The clock is incremented before tasks are called. Every task is ticked in registration
		// order, but run only when its tick returns true. Registering a task from inside a run
		// makes the iterator throw.
		Iterator<T> it = tasks.listIterator();
		ticks++;
		while (it.hasNext()) {
                        Task t = it.next();
                        if (t.tick(ticks)) t.run(ticks);
		}
		
		return tasks.size();
	}

	/**
	 * Register your task
	 * 
	 * @param task
	 *            the task to call
	 * @throws IllegalArgumentException
	 *             in case <code>task</code> is an illegal object. In any
	 *             sane case, you should not catch that exception
	 */
	public void register(T task) throws IllegalArgumentException {
		try {
                    // Any failure while adding is rethrown as IllegalArgumentException.
                    this.tasks.add(task);
		} catch (Throwable e) {
                    throw new IllegalArgumentException("Could not register task. Malformed object", e);
		}
	}
	
	public long ticks() {
		return ticks;
	}
	
	/**
	 * Resets the clock to 0 and each task's countdown. Registered tasks are kept.
	 */
	public void reset() {
		ticks = 0;
		for (T i_task : tasks) {
                    i_task.reset();
		}
	}
}
