package zentaren.synth.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of the static methods loaded, so that calls to known functions can become intrinsic operations.
 */
public class CGRAIntrinsics {

	/**
	 * "pkg/Cls.name(desc)" -> (classIndex<<8)|methodIndex, the operand of INVOKESTATIC_QUICK
	 */
	private static final Map<String, Integer> functions = new HashMap<String, Integer>();

	public static void registerFunction(String name, int id) {
		functions.put(name, id);
	}
}
