/** Two nested loops that the CGRA of examples/sum.cgra runs: the sum of a matrix, by rows (a local variable of a reference written in the loop) */
public class Nested {
	public static void main(String[] args) {
		int[][] m = new int[6][12];
		int rows = m.length, cols = m[0].length;
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < cols; j++)
				m[i][j] = i * j - 3;
		long sum = 0;
		// Each pass sums i * j - 3 over the 6 by 12 matrix, 990 - 216 = 774, so three passes give
		// 2322.
		for (int k = 0; k < 3; k++)
			for (int i = 0; i < rows; i++) {
				int[] row = m[i];
				for (int j = 0; j < cols; j++)
					sum += row[j];
			}
		System.out.println(sum);
	}
}
