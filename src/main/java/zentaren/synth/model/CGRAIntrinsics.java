package zentaren.synth.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the static methods loaded, so that calls to known functions can become intrinsic operations.
 */
public class CGRAIntrinsics {

	/**
	 * (classIndex<<8)|methodIndex, the operand of INVOKESTATIC_QUICK -> "pkg/Cls.name(desc)" of the program loaded last
	 */
	private static final Map<Integer, String> functions = new HashMap<Integer, String>();

	/**
	 * The static methods that a CGRA can compute, in any class, by name and descriptor
	 */
	private static final Map<String, I> INTRINSICS = Map.of("sin(F)F", I.INTR_SIN, "cos(F)F", I.INTR_COS,
			"avrg(II)I", I.INTR_AVRG, "avrg(JJ)J", I.INTR_AVRG64, "colorY(III)I", I.INTR_COLOR_Y,
			"colorCb(III)I", I.INTR_COLOR_CB, "colorCr(III)I", I.INTR_COLOR_CR);

	public static void registerFunction(String name, int id) {
		// Static and shared by all graphs; a second name for the same id replaces the first.
		functions.put(id, name);
	}

	/**
	 * @return the intrinsic operation a call of the static method id becomes, or null if it has none
	 */
	public static I intrinsic(int id) {
		String name = functions.get(id);
		// The class part is cut at the last '.', so "pkg/Cls.avrg(II)I" gives INTR_AVRG for any
		// class; a name without '.' is looked up whole.
		return name == null ? null : INTRINSICS.get(name.substring(name.lastIndexOf('.') + 1));
	}
}
