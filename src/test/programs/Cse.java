/** A loop computing the same subexpression twice */
public class Cse {
	public static void main(String[] args) {
		int n = 40;
		long s = 0;
		for (int i = 0; i < n; i++)
			s += (long) i + (long) i;
		System.out.println(s);
	}
}
