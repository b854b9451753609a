/**
 * Exercises the bytecode groups of the simulated processor; prints only primitives and char arrays.
 */
public class Features {
	interface Shape {
		int area();
	}

	static class Rect implements Shape {
		int w, h;
		Rect(int w, int h) { this.w = w; this.h = h; }
		public int area() { return w * h; }
		int scale() { return 1; }
	}

	static class Box extends Rect {
		int d;
		long weight;
		/**
		 * 1L << 33 is 8589934592, beyond the int range, so weight needs a long field.
		 */
		Box(int w, int h, int d) { super(w, h); this.d = d; weight = 1L << 33; }
		public int area() { return 2 * (w * h + h * d + w * d); }
		int scale() { return d; }
	}

	static int counter;
	static long big = 5000000000L;
	static double ratio = 0.25;

	static int fib(int n) { return n < 2 ? n : fib(n - 1) + fib(n - 2); }

	/**
	 * Keys 0 to 3 are dense, so javac emits a tableswitch; the sparse keys of lookup give a
	 * lookupswitch.
	 */
	static int table(int k) {
		switch (k) {
		case 0: return 10;
		case 1: return 11;
		case 2: return 12;
		case 3: return 13;
		default: return -1;
		}
	}

	static int lookup(int k) {
		switch (k) {
		case -100: return 1;
		case 7: return 2;
		case 1000: return 3;
		default: return 0;
		}
	}

	public static void main(String[] args) {
		int a = 1234567, b = -89;
		// Integer division truncates toward zero: 1234567 / -89 is -13871, and the remainder keeps
		// the dividend's sign, 48.
		System.out.println(a / b);
		System.out.println(a % b);
		System.out.println(a * b);
		System.out.println(a >> 3);
		// -89 is 0xffffffa7, so the unsigned shift by 28 leaves 15.
		System.out.println(b >>> 28);
		System.out.println(a << 5);
		System.out.println((a & 0xff) | (b ^ 0x0f));
		System.out.println(-a);
		long x = 123456789012L, y = -987654321L;
		System.out.println(x * y);
		System.out.println(x / y);
		System.out.println(x % y);
		System.out.println(x - y);
		System.out.println((x >> 7) ^ (y << 3) | (x >>> 60));
		System.out.println(x < y);
		float f = 3.75f, g = -0.5f;
		System.out.println(f * g + f / g - f % 2.0f);
		System.out.println(f > g);
		double d = 2.5, e = 1.0e-3;
		System.out.println(d * e - d / e + (-d));
		System.out.println(d < e);
		System.out.println((int) d + (long) f + (float) a + (double) x);
		// (byte) 300 is 44 and (short) 70000 is 4464, and the char adds as 65, which prints 4573.
		System.out.println((byte) 300 + (short) 70000 + (char) 65);
		// 3.99e10 is beyond the int range, so the cast saturates to 2147483647.
		System.out.println((int) 3.99e10);
		System.out.println((long) -2.5f);

		int[] v = new int[5];
		for (int i = 0; i < v.length; i++) v[i] = i * i;
		long[] w = new long[3];
		w[2] = big + v[4];
		double[] dd = {1.5, 2.5};
		int[][] m = new int[3][4];
		m[2][3] = 7;
		m[1] = v;
		double[][] md = new double[2][2];
		md[1][0] = dd[1] * 2;
		// m[1] is v after the assignment, so this prints 9 + 7 + 16 = 32.
		System.out.println(v[3] + m[2][3] + m[1][4]);
		System.out.println(w[2] + w[0]);
		System.out.println(md[1][0] + md[0][1]);
		System.out.println(m.length + m[0].length);

		Box bx = new Box(2, 3, 4);
		Shape[] shapes = {new Rect(2, 3), bx};
		int total = 0;
		for (int i = 0; i < shapes.length; i++) total += shapes[i].area();
		// 6 for the Rect and 2 * (6 + 12 + 8) = 52 for the Box give 58.
		System.out.println(total);
		System.out.println(bx.w + bx.h + bx.d + bx.scale() + bx.weight);
		Rect r = bx;
		// The call dispatches on the runtime class, so it prints the Box's 4.
		System.out.println(r.scale());
		System.out.println(shapes[0] == shapes[1]);

		counter += 3;
		counter++;
		big = big * 2;
		ratio = ratio * 4;
		System.out.println(counter);
		System.out.println(big);
		System.out.println(ratio);
		System.out.println(fib(12));
		// Keys -1 to 4 print -1, 10, 11, 12, 13, -1 with no separators.
		for (int k = -1; k < 5; k++) System.out.print(table(k));
		System.out.println();
		System.out.print(lookup(7));
		System.out.print(lookup(-100));
		System.out.print(lookup(1000));
		System.out.println(lookup(3));

		char[] hello = {'h', 'e', 'l', 'l', 'o'};
		// The char[] overloads of print and println write the characters, giving "hello hello".
		System.out.print(hello);
		System.out.print(' ');
		System.out.println(hello);
		System.out.println('z');
		System.out.println(true);
	}
}
