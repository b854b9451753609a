/**
 * Indexes past the end of an array.
 */
public class OutOfBounds {
	public static void main(String[] args) {
		int[] a = new int[3];
		// i reaches 3, past the end, so the print below never runs.
		for (int i = 0; i <= a.length; i++) a[i] = i;
		System.out.println(a[0]);
	}
}
