/**
 * Sums the first long of each row of an array of arrays; the low words of the longs have their sign bit set.
 */
public class LongRows {
	public static void main(String[] args) {
		long[][] rows = new long[10][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new long[1];
			rows[i][0] = 0x80000000L * (i + 1) - 1;
		}
		long sum = 0;
		int n = rows.length;
		for (int i = 0; i < n; i++) {
			sum += rows[i][0];
		}
		// The sum is 2^31 * 55 - 10 = 118111600630.
		System.out.println(sum);
	}
}
