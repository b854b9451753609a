/** Loops tested at their end that store into an int array and a long array, on the CGRA */
public class HwArrayStores {
	public static void main(String[] args) {
		int n = 40;
		int[] a = new int[n];
		int i = 0;
		// The body runs before the first test, so n must be at least 1.
		do {
			a[i] = i;
			i++;
		} while (i < n);
		long[] b = new long[n];
		long v = -100;
		i = 0;
		do {
			b[i] = v + i;
			i++;
		} while (i < n);
		System.out.println(a[3]);
		System.out.println(a[39]);
		System.out.println(b[20]);
		System.out.println(b[39]);
	}
}
