package java.io;

/**
 * Output of the simulated programs to the IO unit. The native methods are
 * mapped by zentaren.components.CodeMemory_const.NATIVE_METHODS.
 */
public class PrintStream {

	public native void print(boolean b);

	public native void print(char c);

	public native void print(char[] s);

	public native void print(double d);

	public native void print(float f);

	public native void print(int i);

	public native void print(long l);

	/**
	 * Each print and println overload maps to its own native method.
	 */
	public native void println();

	public native void println(boolean x);

	public native void println(char x);

	public native void println(char[] x);

	public native void println(double x);

	public native void println(float x);

	public native void println(int x);

	public native void println(long x);

	/**
	 * Kept so that println(String) calls compile; the simulated machine has no string constants to
	 * pass to it.
	 */
	public native void println(String x);
}
