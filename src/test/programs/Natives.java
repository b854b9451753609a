/**
 * The natives and the opcodes that Features does not reach; compiles against the runtime library only
 * (its Object.clone throws no checked exception).
 */
public class Natives {
	/**
	 * Exercises clone, identity hashes, arraycopy on int, long and nested arrays, instanceof,
	 * multi-dimensional allocation, chained stores and comparisons, printing each result. Point is
	 * Cloneable, so clone in copy returns a second object with the same fields.
	 */
	static class Point implements Cloneable {
		int x;
		long y;
		Point next;
		Point(int x, long y) { this.x = x; this.y = y; }
		Point copy() { return (Point) clone(); }
	}

	public static void main(String[] args) {
		Point p = new Point(3, 1L << 40);
		Point q = p.copy();
		System.out.println(q.x + q.y);
		System.out.println(q != p);
		System.out.println(p.hashCode() == System.identityHashCode(p));
		System.out.println(System.currentTimeMillis() > 0);

		int[] a = {1, 2, 3, 4, 5};
		int[] b = new int[5];
		System.arraycopy(a, 1, b, 0, 4);
		// b gets 2, 3, 4, 5 and b[4] stays 0, so this prints 2 + 50 + 0 = 52.
		System.out.println(b[0] + b[3] * 10 + b[4] * 100);
		long[] lc = {1L << 40, 5, -7};
		long[] ld = new long[4];
		System.arraycopy(lc, 1, ld, 2, 2);
		// Only ld[2] and ld[3] receive 5 and -7, so this prints 0 + 50 - 700 = -650.
		System.out.println(ld[1] + ld[2] * 10 + ld[3] * 100);

		Object o = p;
		System.out.println(o instanceof Point);
		System.out.println(o instanceof Cloneable);
		System.out.println(p.next == null);
		p.next = q;
		System.out.println(p.next != null);

		Point[][][] cube = new Point[2][3][4];
		cube[1][2][3] = p;
		long[][] grid = new long[3][2];
		grid[2][1] = -7L;
		System.arraycopy(grid[2], 1, grid[0], 0, 1);
		System.out.println(cube[1][2][3].x + cube.length + cube[1].length + cube[1][2].length);
		System.out.println(grid[2][1] + grid[0][0]);

		long[] la = new long[2];
		long lv;
		la[1] = lv = 9L;
		int[] ia = new int[2];
		int iv;
		// ia[1]++ yields 0 and leaves ia[1] at 1, so the next print is 9 + 9 + 0 + 0 + 1 = 19.
		ia[0] = iv = ia[1]++;
		System.out.println(la[1] + lv + ia[0] + iv + ia[1]);

		long l1 = 5L, l2 = 7L;
		float f1 = 1.5f;
		double d1 = -2.0;
		if (l1 < l2) System.out.println(1);
		if (f1 > 1.0f) System.out.println(2);
		if (d1 <= -2.0) System.out.println(3);
		byte by = (byte) 200;
		// 200 wraps to -56.
		System.out.println(by);
	}
}
