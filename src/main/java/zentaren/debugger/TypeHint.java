package zentaren.debugger;

import java.util.EnumMap;

import zentaren.synth.model.I;

/* This class keeps a mapping between instructions and their input and output
 * types. The ZentaRen engine does no type checking. This meta information is
 * used to visualize values appropriate to their respective types. If an
 * instruction is missing from this mapping, an exception will be thrown by
 * 'getInTypes'. If 'getOutType' does not find a matching instruction, it
 * returns '0'. All registered types are > 0.
 */
public final class TypeHint {
	/**
	 * Input type codes per instruction, in the order given at registration; an instruction
	 * registered without inputs still gets the one-element array [1] from the shorthand overloads.
	 */
	private final EnumMap<I, Integer[]> inMapping;
	/**
	 * Output type code per instruction; the shorthand overloads store 1 when no output code is
	 * given.
	 */
	private final EnumMap<I, Integer> outMapping;
	/**
	 * Shared instance, null until the first getInstance call.
	 */
	private static TypeHint instance = null;

	/**
	 * Private so that getInstance is the only way to get an object; both maps stay empty until
	 * init runs.
	 */
	private TypeHint() {
		inMapping = new EnumMap<I, Integer[]>(I.class);
		outMapping = new EnumMap<I, Integer>(I.class);
	}

	public static TypeHint getInstance() {
		// The first call builds the instance and fills it; later calls return the same object
		// without running init again.
		if (instance == null) {
			instance = new TypeHint();
			instance.init();
		}
		return instance;
	}

	/**
	 * Each put replaces any earlier entry for the same instruction, so calling init again rewrites
	 * the same values rather than adding to them.
	 */
	public void init() {
		registerTypeHint(I.NOP);
		// A bare int argument resolves to the (I, Integer) overload, so ACONST_NULL gets inputs
		// [1] and output 1.
		registerTypeHint(I.ACONST_NULL, 1);
		for (I i : instructions(I.ICONST_M1, I.ICONST_0, I.ICONST_1, I.ICONST_2, I.ICONST_3, I.ICONST_4, I.ICONST_5)) {
			registerTypeHint(i, 5);
		}
		for (I i : instructions(I.LCONST_0, I.LCONST_1)) {
			registerTypeHint(i, 6);
		}
		for (I i : instructions(I.FCONST_0, I.FCONST_1, I.FCONST_2)) {
			registerTypeHint(i, 7);
		}
		for (I i : instructions(I.DCONST_0, I.DCONST_1)) {
			registerTypeHint(i, 8);
		}
		// Two int arguments select the (I, Integer, Integer) overload: BIPUSH gets inputs [3] and
		// output 5, and SIPUSH below gets [4] and output 5.
		registerTypeHint(I.BIPUSH, 3, 5);
		registerTypeHint(I.SIPUSH, 4, 5);
		// Load
		initLoadInstructions();
		// Store
		initStoreInstructions();
		// Stack
		initStackInstructions();
		// Arithmetic
		initArithmeticInstructions();
		// Convert
		initConversionInstructions();
		// Compare
		initCompareInstructions();
		// If / GoTo
		initIfGotoInstructions();
		// Custom Instructions
		initCustomInstructions();
		// Intrinsics
		initIntrinsics();
	}

	/**
	 * Returns the type of the output for the given 'instruction', or 0 if
	 * none is registered.
	 */
	public Integer getOutType(I instruction) {
		// EnumMap.get returns null both for an unregistered instruction and for a null argument,
		// so either case yields 0.
		Integer type = outMapping.get(instruction);
		if (type == null) {
			return 0;
		} else {
			return type;
		}
	}

	/**
	 * Returns the array of types of the input for the given 'instruction'.
	 */
	public Integer[] getInTypes(I instruction) {
		Integer[] type = inMapping.get(instruction);
		if (type == null) {
			// For a null instruction the toString call in the message throws a
			// NullPointerException before this RuntimeException is created.
			throw new RuntimeException("Unknown type in typeHint for " + instruction.toString() + ".");
		} else {
			// The stored array itself is returned, so a caller that writes into it changes what
			// later calls see.
			return type;
		}
	}

	private void initLoadInstructions() {
		registerTypeHint(I.ILOAD, 5);
		registerTypeHint(I.LLOAD, 6);
		registerTypeHint(I.FLOAD, 7);
		registerTypeHint(I.DLOAD, 8);
		// Each load here gets only an output code, so its inputs become [1].
		registerTypeHint(I.ALOAD, 10);
		for (I i : instructions(I.ILOAD_0, I.ILOAD_1, I.ILOAD_2, I.ILOAD_3)) {
			registerTypeHint(i, 5);
		}
		for (I i : instructions(I.LLOAD_0, I.LLOAD_1, I.LLOAD_2, I.LLOAD_3)) {
			registerTypeHint(i, 6);
		}
		for (I i : instructions(I.FLOAD_0, I.FLOAD_1, I.FLOAD_2, I.FLOAD_3)) {
			registerTypeHint(i, 7);
		}
		for (I i : instructions(I.DLOAD_0, I.DLOAD_1, I.DLOAD_2, I.DLOAD_3)) {
			registerTypeHint(i, 8);
		}
		for (I i : instructions(I.ALOAD_0, I.ALOAD_1, I.ALOAD_2, I.ALOAD_3)) {
			registerTypeHint(i, 10);
		}
		// Array loads take two inputs, code 10 then code 5, and differ only in output; BALOAD
		// yields 3 and CALOAD yields 9.
		registerTypeHint(I.IALOAD, types(10, 5),
				5);
		registerTypeHint(I.LALOAD, types(10, 5),
				6);
		registerTypeHint(I.FALOAD, types(10, 5),
				7);
		registerTypeHint(I.DALOAD, types(10, 5),
				8);
		registerTypeHint(I.AALOAD, types(10, 5),
				10);
		registerTypeHint(I.BALOAD, types(10, 5),
				3);
		registerTypeHint(I.CALOAD, types(10, 5),
				9);
		registerTypeHint(I.SALOAD, types(10, 5),
				4);
	}

	private void initStoreInstructions() {
		// Stores pass the same code as input and output, so ISTORE reports output 5 rather than
		// the default 1.
		registerTypeHint(I.ISTORE, types(5), 5);
		registerTypeHint(I.IINCISTORE, types(5), 5);
		registerTypeHint(I.LSTORE, types(6), 6);
		registerTypeHint(I.FSTORE, types(7), 7);
		registerTypeHint(I.DSTORE, types(8), 8);
		registerTypeHint(I.ASTORE, types(10), 10);
		for (I i : instructions(I.ISTORE_0, I.ISTORE_1, I.ISTORE_2, I.ISTORE_3)) {
			registerTypeHint(i, types(5), 5);
		}
		for (I i : instructions(I.LSTORE_0, I.LSTORE_1, I.LSTORE_2, I.LSTORE_3)) {
			registerTypeHint(i, types(6), 6);
		}
		for (I i : instructions(I.FSTORE_0, I.FSTORE_1, I.FSTORE_2, I.FSTORE_3)) {
			registerTypeHint(i, types(7), 7);
		}
		for (I i : instructions(I.DSTORE_0, I.DSTORE_1, I.DSTORE_2, I.DSTORE_3)) {
			registerTypeHint(i, types(8), 8);
		}
		for (I i : instructions(I.ASTORE_0, I.ASTORE_1, I.ASTORE_2, I.ASTORE_3)) {
			registerTypeHint(i, types(10), 10);
		}
		// Array stores take the same 10 and 5 as array loads plus the stored value's code, which
		// is repeated as output; SASTORE, for example, gets [10, 5, 4] and output 4.
		registerTypeHint(I.IASTORE, types(10, 5,
				5), 5);
		registerTypeHint(I.LASTORE, types(10, 5,
				6), 6);
		registerTypeHint(I.FASTORE, types(10, 5,
				7), 7);
		registerTypeHint(I.DASTORE, types(10, 5,
				8), 8);
		registerTypeHint(I.AASTORE, types(10, 5,
				10), 10);
		registerTypeHint(I.BASTORE, types(10, 5,
				3), 3);
		registerTypeHint(I.CASTORE, types(10, 5,
				9), 9);
		registerTypeHint(I.SASTORE, types(10, 5,
				4), 4);
	}

	private void initStackInstructions() {
		// Stack instructions use the one-argument overload, so each gets inputs [1] and output 1
		// regardless of the values it moves.
		registerTypeHint(I.POP);
		registerTypeHint(I.POP2);
		registerTypeHint(I.DUP);
		registerTypeHint(I.DUP_X1);
		registerTypeHint(I.DUP_X2);
		registerTypeHint(I.DUP2);
		registerTypeHint(I.DUP2_X1);
		registerTypeHint(I.DUP2_X2);
		registerTypeHint(I.SWAP);
	}

	private void initArithmeticInstructions() {
		// add
		registerTypeHint(I.IADD, types(5, 5),
				5);
		registerTypeHint(I.LADD, types(6, 6),
				6);
		registerTypeHint(I.FADD, types(7, 7),
				7);
		registerTypeHint(I.DADD, types(8, 8),
				8);
		// sub
		registerTypeHint(I.ISUB, types(5, 5),
				5);
		registerTypeHint(I.LSUB, types(6, 6),
				6);
		registerTypeHint(I.FSUB, types(7, 7),
				7);
		registerTypeHint(I.DSUB, types(8, 8),
				8);
		// mul
		registerTypeHint(I.IMUL, types(5, 5),
				5);
		registerTypeHint(I.LMUL, types(6, 6),
				6);
		registerTypeHint(I.FMUL, types(7, 7),
				7);
		registerTypeHint(I.DMUL, types(8, 8),
				8);
		// div
		registerTypeHint(I.IDIV, types(5, 5),
				5);
		registerTypeHint(I.LDIV, types(6, 6),
				6);
		registerTypeHint(I.FDIV, types(7, 7),
				7);
		registerTypeHint(I.DDIV, types(8, 8),
				8);
		// rem
		registerTypeHint(I.IREM, types(5, 5),
				5);
		registerTypeHint(I.LREM, types(6, 6),
				6);
		registerTypeHint(I.FREM, types(7, 7),
				7);
		registerTypeHint(I.DREM, types(8, 8),
				8);
		// neg
		registerTypeHint(I.INEG, 5, 5);
		registerTypeHint(I.LNEG, 6, 6);
		registerTypeHint(I.FNEG, 7, 7);
		registerTypeHint(I.DNEG, 8, 8);
		// shl
		registerTypeHint(I.ISHL, types(5, 5),
				5);
		registerTypeHint(I.LSHL, types(6, 6),
				6);
		// shr
		registerTypeHint(I.ISHR, types(5, 5),
				5);
		registerTypeHint(I.LSHR, types(6, 6),
				6);
		// ushr
		registerTypeHint(I.IUSHR, types(5, 5),
				5);
		registerTypeHint(I.LUSHR, types(6, 6),
				6);
		// and
		registerTypeHint(I.IAND, types(5, 5),
				5);
		registerTypeHint(I.LAND, types(6, 6),
				6);
		// or
		registerTypeHint(I.IOR, types(5, 5),
				5);
		registerTypeHint(I.LOR, types(6, 6),
				6);
		// xor
		registerTypeHint(I.IXOR, types(5, 5), 5);
		registerTypeHint(I.LXOR, types(6, 6), 6);
		// inc
		registerTypeHint(I.IINC, types(5, 5), 5);
	}

	private void initConversionInstructions() {
		// Each conversion has one input code and a different output code; I2L, for instance, maps
		// [5] to 6.
		registerTypeHint(I.I2L, 5, 6);
		registerTypeHint(I.I2F, 5, 7);
		registerTypeHint(I.I2D, 5, 8);
		registerTypeHint(I.L2I, 6, 5);
		registerTypeHint(I.L2F, 6, 7);
		registerTypeHint(I.L2D, 6, 8);
		registerTypeHint(I.F2I, 7, 5);
		registerTypeHint(I.F2L, 7, 6);
		registerTypeHint(I.F2D, 7, 8);
		registerTypeHint(I.D2I, 8, 5);
		registerTypeHint(I.D2L, 8, 6);
		registerTypeHint(I.D2F, 8, 7);
		registerTypeHint(I.I2B, 5, 3);
		registerTypeHint(I.I2C, 5, 9);
		registerTypeHint(I.I2S, 5, 4);
	}

	private void initCompareInstructions() {
		// Comparisons take two inputs with the same code and all report output 5, whatever that
		// input code is.
		registerTypeHint(I.LCMP, types(6, 6),
				5);
		registerTypeHint(I.FCMPL, types(7, 7),
				5);
		registerTypeHint(I.FCMPG, types(7, 7),
				5);
		registerTypeHint(I.DCMPL, types(8, 8),
				5);
		registerTypeHint(I.DCMPG, types(8, 8),
				5);
	}

	private void initIfGotoInstructions() {
		// Conditional branches all report output 2; the single-operand forms take [5], and the
		// two-operand forms take two equal codes, except CI_CMP with [10, 5].
		registerTypeHint(I.IFEQ, types(5), 2);
		registerTypeHint(I.IFNE, types(5), 2);
		registerTypeHint(I.IFLT, types(5), 2);
		registerTypeHint(I.IFGE, types(5), 2);
		registerTypeHint(I.IFGT, types(5), 2);
		registerTypeHint(I.IFLE, types(5), 2);
		registerTypeHint(I.IF_ICMPEQ, types(5, 5),
				2);
		registerTypeHint(I.IF_ICMPNE, types(5, 5),
				2);
		registerTypeHint(I.IF_ICMPLT, types(5, 5),
				2);
		registerTypeHint(I.IF_ICMPGE, types(5, 5),
				2);
		registerTypeHint(I.IF_ICMPGT, types(5, 5),
				2);
		registerTypeHint(I.IF_ICMPLE, types(5, 5),
				2);
		registerTypeHint(I.IF_ACMPEQ, types(10, 10),
				2);
		registerTypeHint(I.IF_ACMPNE, types(10, 10),
				2);
		registerTypeHint(I.CI_CMP, types(10, 5),
				2);
		// GOTO is given no codes and falls back to inputs [1] and output 1.
		registerTypeHint(I.GOTO);
	}

	private void initCustomInstructions() {
		// LDC_QUICK uses the (I, Integer, Integer) overload and gets [5] in and 5 out; the rest of
		// this group take two-element input arrays.
		registerTypeHint(I.LDC_QUICK, 5, 5);
		registerTypeHint(I.LDC_W_QUICK, types(3, 3),
				5);
		registerTypeHint(I.LDC2_W_QUICK, types(3, 3),
				5);
		registerTypeHint(I.GETFIELD_QUICK, types(5, 5),
				10);
		registerTypeHint(I.GETFIELD_QUICK_ARRAY, types(5, 5),
				10);
		registerTypeHint(I.PUTFIELD_QUICK, types(3, 3),
				10);
		registerTypeHint(I.GETFIELD2_QUICK, types(5, 5),
				10);
		registerTypeHint(I.PUTFIELD2_QUICK, types(3, 3),
				10);
		registerTypeHint(I.GETSTATIC_QUICK, types(5, 5),
				10);
		registerTypeHint(I.PUTSTATIC_QUICK, types(3, 3),
				10);
		registerTypeHint(I.GETSTATIC2_QUICK, types(5, 5),
				10);
		registerTypeHint(I.PUTSTATIC2_QUICK, types(3, 3),
				10);
	}

	private void initIntrinsics() {
		// SIN and COS take two code-7 inputs and give 7, while the three color intrinsics map
		// three code-5 inputs to 7.
		registerTypeHint(I.INTR_SIN, types(7, 7),
				7);
		registerTypeHint(I.INTR_COS, types(7, 7),
				7);
		registerTypeHint(I.INTR_AVRG, types(5, 5),
				5);
		registerTypeHint(I.INTR_AVRG64, types(6, 6),
				6);
		registerTypeHint(I.INTR_COLOR_Y,
				types(5, 5, 5),
				7);
		registerTypeHint(I.INTR_COLOR_CB,
				types(5, 5, 5),
				7);
		registerTypeHint(I.INTR_COLOR_CR,
				types(5, 5, 5),
				7);
	}

	/**
	 * Other overloads delegate to or mirror this one; each writes both maps, so the two always
	 * hold the same set of instructions.
	 */
	private void registerTypeHint(I instruction, Integer[] inTypes, Integer outType) {
		inMapping.put(instruction, inTypes);
		outMapping.put(instruction, outType);
	}

	private void registerTypeHint(I instruction, Integer inType, Integer outType) {
		// Wraps the single input code in a one-element array, e.g. (I.I2L, 5, 6) stores [5] and 6.
		registerTypeHint(instruction, types(inType), outType);
	}

	private void registerTypeHint(I instruction, Integer[] inTypes) {
		inMapping.put(instruction, inTypes);
		outMapping.put(instruction, 1);
	}

	private void registerTypeHint(I instruction, Integer outType) {
		// Stores [1] as inputs when only an output code is given.
		inMapping.put(instruction, types(1));
		outMapping.put(instruction, outType);
	}

	private void registerTypeHint(I instruction) {
		// Both the input array and the output fall back to code 1.
		inMapping.put(instruction, types(1));
		outMapping.put(instruction, 1);
	}

	/**
	 * Varargs hands back the array the arguments were packed into, giving the loops in init a
	 * compact list to iterate.
	 */
	private I[] instructions(I... instructions) {
		return instructions;
	}

	/**
	 * Each call returns a new array built from its arguments, so no two registrations share an
	 * input array.
	 */
	private Integer[] types(Integer... types) {
		return types;
	}
}
