package java.lang;

import java.io.PrintStream;

/**
 * System of the simulated programs. The native methods are mapped by
 * zentaren.components.CodeMemory_const.NATIVE_METHODS.
 */
public final class System {

	/**
	 * Created by the static initializer, so System.out can be used as soon as System is loaded.
	 */
	public static PrintStream out = new PrintStream();

	private System() {
	}

	public static native int identityHashCode(Object x);

	public static native long currentTimeMillis();

	public static native void arraycopy(Object src, int srcPos, Object dest, int destPos, int length);
}
