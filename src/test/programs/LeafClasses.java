/**
 * A class whose field the program reads first, and System: no code invokes a method of either, and
 * the class loader loads them one after the other.
 */
public class LeafClasses {
	static class Width {
		static int value = 6;
	}

	public static void main(String[] args) {
		// Reading value initializes Width first; the program prints 42.
		int w = Width.value;
		System.out.println(w * 7);
	}
}
