/** A loop calling avrg(II)I, an intrinsic of the CGRA of examples/sum.cgra */
public class Intrinsic {
	static int avrg(int a, int b) {
		return (a + b) / 2;
	}

	public static void main(String[] args) {
		int[] a = new int[40], b = new int[40];
		for (int i = 0; i < a.length; i++) {
			a[i] = i * 3;
			b[i] = 100 - i;
		}
		int n = a.length;
		long s = 0;
		for (int i = 0; i < n; i++)
			s += avrg(a[i], b[i]);
		System.out.println(s);
	}
}
