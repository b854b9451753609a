/**
 * Throws an exception, which the simulated processor does not support.
 */
public class Throws {
	public static void main(String[] args) {
		// Nothing catches it, so main ends here, after printing 1.
		System.out.println(1);
		throw new RuntimeException();
	}
}
