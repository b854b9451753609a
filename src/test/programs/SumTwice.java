/**
 * Does the work of examples/Sum.java twice.
 */
public class SumTwice {
	public static void main(String[] args) {
		// Sum's static fields are not reset between calls, so the second call sees what the first
		// left.
		Sum.main(args);
		Sum.main(args);
	}
}
