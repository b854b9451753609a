/**
 * Example application for the simulator (see examples/sum.cfg): sums an int
 * array into a long and prints a few other computations. Only primitives are
 * printed, as string constants are not supported by the simulated machine.
 */
public class Sum {

	/**
	 * The product wraps silently on int overflow; 9 * 9 = 81 is well within range.
	 */
	static int square(int x) {
		return x * x;
	}

	public static void main(String[] args) {
		int[] values = new int[10];
		for (int i = 0; i < values.length; i++) {
			values[i] = i + 1;
		}

		// The sum is a long so that adding many ints does not wrap at 2^31; here 1 + 2 + ... + 10
		// = 55.
		long sum = 0;
		int n = values.length;
		for (int i = 0; i < n; i++) {
			sum += values[i];
		}
		System.out.println(sum);		// 55

		int product = values[5] * values[6];
		System.out.println(product);		// 42
		System.out.println(product / values[4]);	// 8

		// The cast makes the division floating point: 55 / 10.0 = 5.5, where long division would
		// give 5.
		double mean = (double) sum / values.length;
		System.out.println(mean);		// 5.5
		float half = values[2] / 2.0f;
		System.out.println(half);		// 1.5

		System.out.println(square(values[8]));	// 81
	}
}
