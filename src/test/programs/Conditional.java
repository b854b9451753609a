/** A loop with if-else and if: conditional code the loop branch and its own branch guard */
public class Conditional {
	public static void main(String[] args) {
		int[] a = new int[40];
		// The values run from -5 to 5, and they are 0 where (i * 7) % 11 is 5, so every branch is
		// taken at some point.
		for (int i = 0; i < a.length; i++) a[i] = (i * 7) % 11 - 5;
		int n = a.length;
		long pos = 0, neg = 0;
		int cnt = 0;
		for (int i = 0; i < n; i++) {
			if (a[i] > 0) pos += a[i];
			else neg += a[i];
			if (a[i] == 0) cnt++;
		}
		System.out.println(pos);
		System.out.println(neg);
		System.out.println(cnt);
	}
}
