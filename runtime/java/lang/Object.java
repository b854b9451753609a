package java.lang;

/**
 * Root of the class hierarchy of the simulated programs. The native methods
 * are mapped by zentaren.components.CodeMemory_const.NATIVE_METHODS.
 */
public class Object {

	public Object() {
	}

	public final native void wait(long timeout) throws InterruptedException;

	/**
	 * Delegates with timeout 0, which on the JVM means waiting until notified.
	 */
	public final void wait() throws InterruptedException {
		wait(0);
	}

	public final native void notify();

	public final native void notifyAll();

	protected native Object clone();

	public native int hashCode();
}
