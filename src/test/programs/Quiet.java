/**
 * Computes without printing, for a circuit without an IO unit.
 */
public class Quiet {
	static double result;

	public static void main(String[] args) {
		double[] re = new double[8];
		for (int i = 0; i < re.length; i++) re[i] = i * 0.5;
		double s = 0;
		for (int i = 0; i < re.length; i++) s += re[i] * re[re.length - 1 - i];
		// Nothing is printed; the result, 14.0, stays in this static field.
		result = s;
	}
}
