/** A loop calling a small static and a virtual method, which synthesis inlines */
public class Inline {
	long total;

	static long widen(int x) {
		return x;
	}

	long add(long a, long b) {
		return a + b;
	}

	public static void main(String[] args) {
		int[] values = new int[40];
		for (int i = 0; i < values.length; i++)
			values[i] = i - 7;
		Inline acc = new Inline();
		int n = values.length;
		long s = 0;
		// This sums i - 7 for i from 0 to 39: 780 - 280 = 500.
		for (int i = 0; i < n; i++)
			s = acc.add(s, widen(values[i]));
		System.out.println(s);
	}
}
