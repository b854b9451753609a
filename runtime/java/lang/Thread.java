package java.lang;

/**
 * Thread of the simulated programs; the class loader always loads it and
 * creates the main thread in the first static initializer. The native methods
 * are mapped by zentaren.components.CodeMemory_const.NATIVE_METHODS.
 */
public class Thread {

	public final static int MIN_PRIORITY = 1;
	public final static int NORM_PRIORITY = 5;
	public final static int MAX_PRIORITY = 10;

	/**
	 * Every new thread registers with NORM_PRIORITY (5); setPriority can change it later.
	 */
	public Thread() {
		register(NORM_PRIORITY);
	}

	public void run() {
	}

	private native void register(int priority);

	public native void start();

	public static native Thread currentThread();

	public final native int getPriority();

	public final native void setPriority(int newPriority);

	public static native void yield();

	public final native boolean isAlive();

	public static native void sleep(long millis) throws InterruptedException;

	/** waits until the thread has ended, looking every millisecond */
	public final void join() throws InterruptedException {
		// Polls instead of blocking: it sleeps 1 ms between checks, so join can return up to one
		// sleep after the thread has ended.
		while (isAlive())
			sleep(1);
	}

	public native void interrupt();

	private native boolean isInterrupted(boolean clearInterrupted);
}
