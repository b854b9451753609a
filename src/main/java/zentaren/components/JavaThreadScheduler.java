/*
 * Simulates Java thread scheduling for a token-driven machine, keeping each thread's state,
 * priority, lock counts and wait data in maps keyed by an integer thread id that is mapped from
 * the thread object's address. Callers register and start threads. Then monitorEnter, monitorExit,
 * wait, notify, sleep and terminate change thread states and set the shouldSwitchThread flag.
 * nextTick counts down the time slice and the waiting times, and schedule picks the
 * highest-priority RUNNABLE thread in the wait queue and makes it current. Priority inheritance
 * raises a monitor owner to the priority of a thread blocked on that monitor and restores it when
 * the monitor is released.
 */
package zentaren.components;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.Token;

public class JavaThreadScheduler {
	private TokenMachine tokenMachine;

	/**
	 * Like Thread.State, but waiting is split in two. Both waiting kinds sit in waitingTimeTable;
	 * an untimed wait stores 0 ticks, which counts down past 1 into negatives and so never
	 * expires.
	 */
	enum State {
		NEW,
		RUNNABLE,
		BLOCKED,
		TIMED_WAITING,
		UNTIMED_WAITING,
		TERMINATED
	}

	// thread id of current running thread
	private int currentThreadId = 0;
	// should switch thread
	private boolean shouldSwitchThread = false;

	// set should switch thread
	private void setSwitchThread() {
		this.shouldSwitchThread = true;
	}

	// next thread has been selected, switch not yet complete
	private boolean nextThreadIsReady = false;
	// thread id of next running thread
	private int nextThreadId;
	// programm is finished
	private boolean programmIsFinished = false;

	// thread id count
	private static int threadSeqNumber = 0;
	// counter of ticks of time slice (counts down to 0)
	private int timesliceCounter;

	public final static int MIN_PRIORITY = 1;
	public final static int NORM_PRIORITY = 5;
	public final static int MAX_PRIORITY = 10;

	// return next thread id
	private static int nextThreadId() {
		return ++threadSeqNumber;
	}

	/**
	 * The counter is static and shared by every scheduler instance, so constructing another
	 * scheduler restarts numbering for all of them.
	 */
	public static void resetStatic() {
		threadSeqNumber = 0;
	}

	// reset counter of ticks of time slice
	void resetTimesliceCounter() {
		// TIMESLICE is read from the configuration on every reset and cast, so that entry must
		// hold an Integer.
		timesliceCounter = (Integer) c.cf().getv("TIMESLICE");
	}

	// WaitQueue et.al.
	private Queue<Integer> waitQueue = new LinkedList<Integer>();
	/**
	 * Maps thread object address to thread id; addressTable is the reverse mapping.
	 */
	private Map<Integer, Integer> registeredThreads = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> addressTable = new HashMap<Integer, Integer>();
	private Map<Integer, Integer> priorityTable = new HashMap<Integer, Integer>();
	/**
	 * Per monitor owner: the monitor, mapped to the priority to restore on fully leaving it, in
	 * insertion order.
	 */
	private Map<Integer, Map<Integer, Integer>> inheritedPriorityTable = new HashMap<Integer, Map<Integer, Integer>>();
	private Map<Integer, State> stateTable = new HashMap<Integer, State>();
	private Map<Integer, Integer> classTable = new HashMap<Integer, Integer>();
	private Map<Integer, Long> waitingTimeTable = new HashMap<Integer, Long>();
	/**
	 * Monitor a thread is blocked or waiting on; sleep stores -1 here, and reset removes that
	 * entry.
	 */
	private Map<Integer, Integer> blockingObjectTable = new HashMap<Integer, Integer>();
	private Set<Integer> interruptedThreads = new HashSet<Integer>();
	/**
	 * Per thread: each entered monitor mapped to its re-entry count. LinkedHashMap keeps entry
	 * order, which inheritPriority compares.
	 */
	private Map<Integer, Map<Integer, Integer>> monitorTable = new HashMap<Integer, Map<Integer, Integer>>();
	/**
	 * Monitor mapped to owner id; 0 after release, so containsKey alone does not mean the monitor
	 * is held.
	 */
	private Map<Integer, Integer> monitorOwningThreads = new HashMap<Integer, Integer>();
	private Core c;

	public JavaThreadScheduler(Core c, TokenMachine tm) {
		this.c = c;
		this.tokenMachine = tm;
		this.timesliceCounter = (Integer) c.cf().getv("TIMESLICE");
		resetStatic(); // the main thread of each machine is thread 1
	}

	/**
	 * The first thread registered while none is current becomes current and RUNNABLE at once,
	 * without start; later threads stay NEW until start. Example: registering the main thread
	 * gives id 1 and current id 1.
	 */
	public void register(int threadObject, int threadClass, int priority) {
		int newId = nextThreadId();

		registeredThreads.put(threadObject, newId);
		 addressTable.put(newId, threadObject);
		priorityTable.put(newId, priority);
		 stateTable.put(newId, State.NEW);
		classTable.put(newId, threadClass);

		if (currentThreadId == 0 && registeredThreads.size() == 1) {
			currentThreadId = newId;
			stateTable.put(newId, State.RUNNABLE);
		}
	}

	/**
	 * An unregistered threadObject makes the lookup return null, and unboxing it throws
	 * NullPointerException.
	 */
	public void start(int threadObject) {
		int tid = registeredThreads.get(threadObject);

		if (!stateTable.get(tid).equals(State.NEW)) {
			throw new IllegalThreadStateException(
				"Threadstate is not NEW!");
		}
		stateTable.put(tid, State.RUNNABLE);
		// The thread runs only once schedule picks it from the queue.
		waitQueue.add(tid);
	}

	/**
	 * Acquires when the monitor is unowned, released (owner 0) or already held by the current
	 * thread, which then re-enters. A thread that blocks is not granted the monitor here; schedule
	 * calls monitorEnter again through blockingObjectTable when that thread is switched back in.
	 */
	public void monitorEnter(int monitorObject) {
		// if the monitor is owned by another thread, block current thread
		if (monitorOwningThreads.containsKey(monitorObject) &&
			monitorOwningThreads.get(monitorObject) != 0 &&
			monitorOwningThreads.get(monitorObject) != currentThreadId) {
			// Priority inheritance
			inheritPriority(monitorObject);
			// block current thread
			block(monitorObject);
		} else {
			monitorOwningThreads.put(monitorObject, currentThreadId);
			incLockCount(monitorObject);
		}
	}

	/**
	 * Example: entering monitor A twice gives {A:2}; each monitorExit takes one count back off.
	 */
	private void incLockCount(int monitorObject) {
		if (!monitorTable.containsKey(currentThreadId)) {
			Map<Integer, Integer> monitors = new LinkedHashMap<Integer, Integer>();
			monitors.put(monitorObject, 1);
			monitorTable.put(currentThreadId, monitors);
		} else {
			Map<Integer, Integer> monitors =
				monitorTable.get(currentThreadId);
			if (!monitors.containsKey(monitorObject)) {
				monitors.put(monitorObject, 1);
			} else {
				monitors.put(monitorObject, monitors.get(monitorObject) + 1);
			}
		}
	}

	// Priority inheritance
	private void inheritPriority(int monitorObject) {
		int owningThreadId = monitorOwningThreads.get(monitorObject);
		int originalPriority = priorityTable.get(owningThreadId);
		int inheritedPriortiy = priorityTable.get(currentThreadId);

		if (inheritedPriortiy > originalPriority) {
			if (inheritedPriorityTable.containsKey(owningThreadId)) {
				Map<Integer, Integer> originalPriorities =
					inheritedPriorityTable.get(owningThreadId);
				Integer[] monitors =
					originalPriorities.keySet().toArray(new Integer[0]);
				List<Integer> monitorEnteredOrder = Arrays.asList(
					monitorTable.get(owningThreadId).keySet().toArray(new Integer[0]));

				// i tracks the position of m so the records from m onward can be removed.
				int i = 0;
				for (Integer m : monitors) {
					if (monitorEnteredOrder.indexOf(monitorObject) <=
					    monitorEnteredOrder.indexOf(m)) {
						int p = originalPriorities.get(m);
						// Drops m and every later record; the saved priority now belongs to the
						// earlier-entered monitorObject.
						for (int j = i; j < monitors.length; j++) {
							originalPriorities.remove(monitors[j]);
						}
						originalPriorities.put(monitorObject, p);
						break;
					} else if (i == monitors.length - 1) {
						// No recorded monitor was entered after monitorObject, so the owner's
						// current priority is appended as the value to restore.
						originalPriorities.put(monitorObject, originalPriority);
						break;
					}
					i++;
				}
			} else {
				Map<Integer, Integer> originalPriorities = new LinkedHashMap<Integer, Integer>();
				originalPriorities.put(monitorObject, originalPriority);
				inheritedPriorityTable.put(owningThreadId, originalPriorities);
			}

			// raise the owner's priority to the inherited one
			setPriority(addressTable.get(owningThreadId), inheritedPriortiy);
		}
	}

	/**
	 * Runs only when the current thread fully leaves monitorObject. The empty map is dropped so
	 * getOriginalPriority reports -1 for this thread.
	 */
	private void recoveryPriority(int monitorObject) {
		if (inheritedPriorityTable.containsKey(currentThreadId)) {
			Map<Integer, Integer> originalPriorities =
				inheritedPriorityTable.get(currentThreadId);

			if (originalPriorities.containsKey(monitorObject)) {
				setPriority(addressTable.get(currentThreadId),
					    originalPriorities.remove(monitorObject));
				if (originalPriorities.isEmpty()) {
					inheritedPriorityTable.remove(currentThreadId);
				}
			}
		}
	}

	/**
	 * Precondition: the current thread holds monitorObject; otherwise unboxing a missing entry
	 * throws NullPointerException. Only the last exit restores priority and releases ownership.
	 */
	public void monitorExit(int monitorObject) {
		Map<Integer, Integer> monitors =
			monitorTable.get(currentThreadId);
		int lc = monitors.get(monitorObject);

		if (lc > 1) {
			monitors.put(monitorObject, lc - 1);
		} else if (lc == 1) {
			monitors.remove(monitorObject);

			// Priority inheritance
			recoveryPriority(monitorObject);
			// release monitor
			release(monitorObject);
		}
	}

	/**
	 * Called by schedule after the switch. The entry is removed first, so a renewed block records
	 * it again through block.
	 */
	private void monitorEnter() {
		if (blockingObjectTable.containsKey(currentThreadId)) {
			monitorEnter(blockingObjectTable.remove(currentThreadId));
		}
	}

	/**
	 * The thread stays in waitQueue as BLOCKED, and the selectors skip it until release makes it
	 * RUNNABLE.
	 */
	private void block(int monitorObject) {
		stateTable.put(currentThreadId, State.BLOCKED);
		blockingObjectTable.put(currentThreadId, monitorObject);
		waitQueue.add(currentThreadId);
		setSwitchThread();
	}

	/**
	 * Wakes at most one thread, the highest-priority one blocked on this monitor. It does not take
	 * ownership here; it re-enters through schedule, and blocks again if another thread took the
	 * monitor first.
	 */
	private void release(int monitorObject) {
		monitorOwningThreads.put(monitorObject, 0);
		int releasedThreadId = selectNextThread(monitorObject, false);
		if (releasedThreadId != -1) {
			stateTable.put(releasedThreadId, State.RUNNABLE);
		}
	}

	/**
	 * Returns the highest-priority RUNNABLE id in waitQueue, or -1 if there is none. The
	 * containsValue check skips the loop when no thread at all is RUNNABLE.
	 */
	private int selectNextThread() {
		int result = -1;
		if (stateTable.containsValue(State.RUNNABLE))
		for (Integer tid : waitQueue) {
			if (stateTable.get(tid).equals(State.RUNNABLE)) {
				if (result == -1) {
					result = tid;
				} else if (priorityTable.get(tid) > priorityTable.get(result)) {
					result = tid;
				}
			}
		}
		return result;
	}

	/**
	 * waiting=true picks among threads waiting, timed or untimed, on monitorObject, for notify.
	 * false picks among threads BLOCKED on it, for release. Ties go to the earlier-queued thread.
	 */
	private int selectNextThread(int monitorObject, boolean waiting) {
		int result = -1;
		if (waiting) {
			if (stateTable.containsValue(State.TIMED_WAITING) ||
			    stateTable.containsValue(State.UNTIMED_WAITING))
			for (Integer tid : waitQueue) {
				if ((stateTable.get(tid).equals(State.TIMED_WAITING) ||
				     stateTable.get(tid).equals(State.UNTIMED_WAITING)) &&
				    blockingObjectTable.get(tid) == monitorObject) {
					if (result == -1) {
						result = tid;
					} else if (priorityTable.get(tid) > priorityTable.get(result)) {
						result = tid;
					}
				}
			}
		} else {
			if (stateTable.containsValue(State.BLOCKED))
			for (Integer tid : waitQueue) {
				if (stateTable.get(tid).equals(State.BLOCKED) &&
				    blockingObjectTable.get(tid) == monitorObject) {
					if (result == -1) {
						result = tid;
					} else if (priorityTable.get(tid) > priorityTable.get(result)) {
						result = tid;
					}
				}
			}
		}
		return result;
	}

	public void wait(int monitorObject, long waitTime, boolean releaseMonitor) {
		// A pending interrupt is consumed and reported before any state changes.
		if (interruptedThreads.remove(currentThreadId)) {
			throw new RuntimeException(
				"Here should be InterruptedException in the Future. Current thread : " +
				currentThreadId +
				" is already interrupted!");
		}

		// check the owner of the monitor, if not there, terminate this method
		if (releaseMonitor &&
		    monitorOwningThreads.get(monitorObject) != currentThreadId) {
			throw new IllegalMonitorStateException(
				"Thread does not own monitor before call of wait");
		}

		if (waitTime > 0) {
			stateTable.put(currentThreadId, State.TIMED_WAITING);
		} else if (waitTime == 0) {
			stateTable.put(currentThreadId, State.UNTIMED_WAITING);
		} else {
			throw new IllegalArgumentException("timeout value is negative");
		}

		// Example: 2 ms with FREQUENCY 1 gives 2 * 1 * 1000 = 2000 ticks; 0 stays 0.
		waitTime = changeToTickCount(waitTime);

		waitingTimeTable.put(currentThreadId, waitTime);
		// Kept after wake-up, so schedule re-enters this monitor when the thread runs again.
		blockingObjectTable.put(currentThreadId, monitorObject);

		// release monitor with all priority recovery of the owner
		if (releaseMonitor) {
			// The state is set to waiting first, so release, which picks only BLOCKED threads,
			// cannot pick the current thread.
			monitorExit(monitorObject);
			release(monitorObject);
		}

		waitQueue.add(currentThreadId);
		setSwitchThread();
	}

	private long changeToTickCount(long milliseconds) {
		return milliseconds * ((Integer) c.cf().getv("FREQUENCY")) * 1000;
	}

	public void sleep(long sleepTime) {
		// a sleep of no time returns at once; wait would take 0 for a wait without end
		if (sleepTime != 0)
			this.wait(-1, sleepTime, false);
	}

	/**
	 * Returns the woken id, or -1 when no thread waits on monitorObject. The woken thread is only
	 * made RUNNABLE; it keeps its blocking monitor and re-enters it when scheduled.
	 */
	public int notify(int monitorObject) {
		if (monitorOwningThreads.get(monitorObject) != currentThreadId) {
			throw new IllegalMonitorStateException(
				"Thread does not own monitor before call of notify");
		}

		int wakedThreadId = this.selectNextThread(monitorObject, true);

		if (wakedThreadId != -1) {
			waitingTimeTable.remove(wakedThreadId);
			stateTable.put(wakedThreadId, State.RUNNABLE);
		}
		return wakedThreadId;
	}

	public void notifyAll(int monitorObject) {
		int wakedThreadId = 0;

		if (monitorOwningThreads.get(monitorObject) != currentThreadId) {
			throw new IllegalMonitorStateException(
				"Thread does not own monitor before call of notifyAll");
		}

		// Each notify removes one waiter from the waiting states, so the loop ends when notify
		// finds none and returns -1.
		while (wakedThreadId != -1) {
			wakedThreadId = this.notify(monitorObject);
		}
	}

	/**
	 * Called once per tick, and always returns false. Preemption queues the current thread only
	 * when the slice is used up, a thread is current, the first token in the machine's token list
	 * is a DECODE_NEXT or DECODE_JUMP operation, and no switch is already pending. The counter
	 * keeps falling below 0 until reset.
	 */
	public boolean nextTick(long tick) {
		timesliceCounter--;
		if (timesliceCounter <= 0 && currentThreadId != 0 &&
		    !tokenMachine.tokenList.isEmpty() &&
		    isIncread(tokenMachine.tokenList.getFirst()) &&
		    !shouldSwitchThread()) {
			waitQueue.add(currentThreadId);
			this.setSwitchThread();
		}
		cleanWaitingThreads();

		return false;
	}

	private void cleanWaitingThreads() {
		// clean waiting threads waittime
		Integer[] wts = waitingTimeTable.keySet().toArray(new Integer[0]);
		for (Integer tid : wts) {
			// Example: a stored 3 becomes 2, then 1, and the third tick removes it and makes the
			// thread RUNNABLE.
			if (waitingTimeTable.get(tid) == 1) {
				waitingTimeTable.remove(tid);
				stateTable.put(tid, State.RUNNABLE);
			} else {
				waitingTimeTable.put(tid, waitingTimeTable.get(tid) - 1);
			}
		}
	}

	private boolean isIncread(Token t) {
		return t.getOperation() == TokenGenerator_const.DECODE_NEXT || t.getOperation() == TokenGenerator_const.DECODE_JUMP;
	}

	public void interrupt(int threadObject) {
		int tid = registeredThreads.get(threadObject);
		State tstate = stateTable.get(tid);

		// RUNNABLE or BLOCKED threads only get the flag, which wait or isInterrupted later reads.
		// A waiting thread is woken at once and a RuntimeException goes to the caller. NEW and
		// TERMINATED threads are ignored.
		switch (tstate) {
			case RUNNABLE:
			case BLOCKED:
				interruptedThreads.add(tid);
				break;
			case TIMED_WAITING:
			case UNTIMED_WAITING:
				waitingInterrupt(tid);
				throw new RuntimeException(
					"Here should be InterruptedException in the Future. " +
					"Waiting thread : " + tid +
					" is interrupted!");
			case NEW:
			case TERMINATED:
			default:
		}
	}

	/**
	 * Bypasses selectNextThread: the interrupted thread becomes next, the current thread is
	 * queued, and the remaining waiting time is dropped.
	 */
	private void waitingInterrupt(int tid) {
		setSwitchThread();
		nextThreadId = tid;
		nextThreadIsReady = true;
		waitQueue.remove(nextThreadId);
		waitQueue.add(currentThreadId);
		stateTable.put(tid, State.RUNNABLE);
		waitingTimeTable.remove(tid);
	}

	/**
	 * A value of 1 clears the flag as it is read; the result is 1 or 0.
	 */
	public int isInterrupted(int threadObject, int ClearInterrupted) {
		int tid = registeredThreads.get(threadObject);
		return ClearInterrupted == 1 ?
		       (interruptedThreads.remove(tid) ? 1 : 0) :
		       (interruptedThreads.contains(tid) ? 1 : 0);
	}

	public void yield() {
		// Example: TIMESLICE 100 and 5 ticks left gives 0.05, inside the window, so the yield is
		// considered. With 50 ticks left the ratio is 0.5, and the yield is ignored.
		float divide = (float)timesliceCounter / (Integer)c.cf().getv("TIMESLICE");

		if (divide <= 0.1 && divide >= 0.01) {
			int ntid = selectNextThread();
			if (ntid != -1) {
				int priority = priorityTable.get(ntid);
				// The candidate must have priority at least equal to the current thread's, so a
				// yield never hands over to a lower priority.
				if (priority >= priorityTable.get(currentThreadId)) {
					this.setSwitchThread();
					nextThreadId = ntid;
					nextThreadIsReady = true;
					waitQueue.remove(nextThreadId);
					waitQueue.add(currentThreadId);
				}
			}
		}
	}

	public int isAlive(int threadObject) {
		int tid = registeredThreads.get(threadObject);
		State tstate = stateTable.get(tid);

		// BLOCKED and both waiting states count as alive, just like RUNNABLE.
		return (tstate.equals(State.NEW) || tstate.equals(State.TERMINATED)) ? 0 : 1;
	}

	public void terminate() {
		stateTable.put(currentThreadId, State.TERMINATED);

		// Exactly one held monitor is exited once, keyed by the thread's own object address; more
		// than one throws.
		if (monitorTable.containsKey(currentThreadId) &&
		    !monitorTable.get(currentThreadId).isEmpty()) {
			if (monitorTable.get(currentThreadId).size() > 1) {
				throw new RuntimeException("monitor stack is not empty");
			} else if (monitorTable.get(currentThreadId).size() == 1) {
				monitorExit(getThread(currentThreadId));
			}
		}

		// NEW threads do not keep the program running; only BLOCKED, RUNNABLE or waiting threads
		// do.
		programmIsFinished = !stateTable.containsValue(State.BLOCKED) &&
				     !stateTable.containsValue(State.RUNNABLE) &&
				     !stateTable.containsValue(State.TIMED_WAITING) &&
				     !stateTable.containsValue(State.UNTIMED_WAITING);

		if (!programmIsFinished) {
			this.setSwitchThread();
		} else {
			tokenMachine.setProgrammIsFinished();
		}
	}

	/**
	 * A next thread already chosen by yield or interrupt is kept; otherwise the best RUNNABLE
	 * thread is taken from the queue, and if there is none, nothing changes.
	 */
	public void schedule() {
		if (!nextThreadIsReady) {
			int ntid = selectNextThread();
			if (ntid != -1) {
				nextThreadId = ntid;
				nextThreadIsReady = true;
				waitQueue.remove(nextThreadId);
			}
		}

		if (nextThreadIsReady) {
			// Same thread chosen: only the slice and flags are reset, and nextThreadIsReady stays
			// false.
			if (currentThreadId == nextThreadId) {
				this.reset();
				return;
			} else {
				this.reset();
				// enter the original monitor
				monitorEnter();
				// if not blocked again on that monitor
				if (!this.shouldSwitchThread()) {
					nextThreadIsReady = true;
				}
			}
		}
	}

	private void reset() {
		resetTimesliceCounter();
		this.nextThreadIsReady = false;
		this.shouldSwitchThread = false;
		this.currentThreadId = nextThreadId;
		// The -1 sleep marker must go before the monitorEnter in schedule, or that call would try
		// to enter monitor -1.
		if (blockingObjectTable.containsKey(nextThreadId) &&
		    blockingObjectTable.get(nextThreadId) == -1) {
			blockingObjectTable.remove(nextThreadId);
		}
	}

	public boolean programmIsFinished() {
		return programmIsFinished;
	}

	public boolean shouldSwitchThread() {
		return shouldSwitchThread;
	}

	public boolean nextThreadIsReady() {
		return nextThreadIsReady;
	}

	public int getNextThreadId() {
		// Reading the id consumes the readiness flag, so call it once per switch.
		nextThreadIsReady = false;
		return nextThreadId;
	}

	public int getPriority(int threadObject) {
		// NORM_PRIORITY is returned only before any registration; after that an unknown object
		// throws on unboxing.
		if (!registeredThreads.isEmpty()) {
			int tid = registeredThreads.get(threadObject);
			return priorityTable.get(tid);
		} else {
			return NORM_PRIORITY;
		}
	}

	/**
	 * Takes the object address, not the id; the value is stored as given, with no check against
	 * MIN_PRIORITY or MAX_PRIORITY.
	 */
	public void setPriority(int threadObject, int newPriority) {
		int tid = registeredThreads.get(threadObject);

		priorityTable.put(tid, newPriority);
	}

	// the program has started threads besides the main thread
	public boolean threadsStarted() {
		// The first thread is RUNNABLE from register, and TERMINATED also counts here, so more
		// than one means another thread has left NEW.
		int started = 0;
		for (State s : stateTable.values())
			if (s != State.NEW)
				started++;
		return started > 1;
	}

	public void printState() {
		IOFacility iof = IOManager.get().getf("runtimestats");
		iof.println("\n-------------------------------------------------------------------------------------------------");
		iof.printf("%-5s %-10s %5s %10s %20s %10s %15s %15s  %-15s\n",
			   "ID", "Address", "Class", "Priority", "State", "Waittime", "Interrupted", "Blockedmonitor", "Enteredmonitor");
		iof.printf("%-5s %-10s %5s %10s %20s %10s %15s %15s  %-15s\n",
			   "--", "-------", "-----", "--------", "-----", "--------", "-----------", "--------------", "--------------");
		// Entered monitors print as @monitor(lockCount,savedPriority), with "-" when no priority
		// is saved.
		for (Integer tid : addressTable.keySet()) {
			String em = "";
			if (monitorTable.containsKey(tid) && !monitorTable.get(tid).isEmpty()) {
				Map<Integer, Integer> enteredMonitors =
					monitorTable.get(tid);
				for (Integer m : enteredMonitors.keySet()) {
					int lockCount = enteredMonitors.get(m);
					int originalPriority =
						getOriginalPriority(tid, m);
					em += "@" + m + "(" + lockCount + "," +
					      (originalPriority != -1 ? originalPriority : "-") + "),";
				}
			} else {
				em = "-";
			}
			iof.printf("%-5s %-10s %5s %10s %20s %10s %15s %15s  %s\n",
				   "#" + tid,
				   "@" + addressTable.get(tid),
				   classTable.get(tid),
				   priorityTable.get(tid),
				   stateTable.get(tid),
				   waitingTimeTable.containsKey(tid) ? waitingTimeTable.get(tid) : "-",
				   interruptedThreads.contains(tid) ? "true" : "false",
				   blockingObjectTable.containsKey(tid) ? "@" + blockingObjectTable.get(tid) : "-",
				   em);
		}
		iof.println("-------------------------------------------------------------------------------------------------");
		iof.printf("%-10s %-5s\n","Monitor", "Owner");
		iof.printf("%-10s %-5s\n","-------", "-----");
		// Groups monitors by owner; a released monitor shows owner 0 without the # prefix.
		for (Integer tid : new HashSet<Integer>(monitorOwningThreads.values())) {
			for (Integer m : monitorOwningThreads.keySet()) {
				if (tid.equals(monitorOwningThreads.get(m)))
					iof.printf("%-10s %-5s\n", "@" + m, (monitorOwningThreads.get(m) != 0 ? "#" : "") + monitorOwningThreads.get(m));
			}
			iof.println("----------------");
		}
		iof.println("-----------------------------------------Wait-Queue----------------------------------------------");
		Iterator<Integer> i = waitQueue.iterator();
		while (i.hasNext()) {
			iof.printf("#" + i.next() + (i.hasNext() ? "," : ""));
		}
		iof.println("\n-------------------------------------------------------------------------------------------------");
		iof.printf("%-20s %-5d %20s %-5s %15s %-5s %15s %-5s\n",
			   "Remained Timeslice:", timesliceCounter,
			   "Totally Used Slices:", (double)c.cw().ticks() / (Integer)c.cf().getv("TIMESLICE"),
			   "Current Thread:", "#" + currentThreadId,
			   "Next Thread:", "#" + nextThreadId);
		iof.println("-------------------------------------------------------------------------------------------------");
	}

	private int getOriginalPriority(int threadId, int monitorObject) {
		// -1 means no priority is saved for this thread and monitor.
		int p = -1;

		if (inheritedPriorityTable.containsKey(threadId)) {
			Map<Integer, Integer> originalPriorities =
				inheritedPriorityTable.get(threadId);
			if (originalPriorities.containsKey(monitorObject)) {
				p = originalPriorities.get(monitorObject);
			}
		}
		return p;
	}

	public int getThread(int threadId) {
		// -1 only when no thread is registered; an unknown id in a non-empty table throws on
		// unboxing.
		return addressTable.isEmpty() ? -1 : addressTable.get(threadId);
	}

	public int getClassIndex(int threadId) {
		return classTable.get(threadId);
	}
}
