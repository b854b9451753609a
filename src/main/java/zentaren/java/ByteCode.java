/*
 * Builds two 256-entry tables, indexed by unsigned opcode, once when the class loads: the mnemonic
 * of each opcode and the number of operand bytes that follow it. getParamCount reads the count
 * table. mnemonic walks a buffer by stepping count+1 bytes per instruction and formats each one
 * through instruction. For an opcode with no name, instruction falls back to debug's hex form.
 * Stepping depends only on the count table, so an opcode's count decides where the next
 * instruction is taken to start.
 */
package zentaren.java;

import java.nio.ByteBuffer;

/**
 * Names and operand counts of the bytecodes, including the quick and internal
 * opcodes that the ClassLoader and the token machine write into the code.
 */
public final class ByteCode {

	/**
	 * Only static tables and helpers live here, so no instance is created.
	 */
	private ByteCode() {
	}

	/**
	 * Opcodes never passed to op stay null here, namely 0xd9, 0xe8–0xec and 0xee–0xf3.
	 */
	private static final String[] NAMES = new String[256];
	/**
	 * Unlisted opcodes default to 0, so they are walked as one-byte instructions.
	 */
	private static final int[] PARAMS = new int[256];

	/**
	 * A later call for the same code would overwrite the earlier entry.
	 */
	private static void op(int code, String name, int params) {
		NAMES[code] = name;
		PARAMS[code] = params;
	}

	static {
		op(0x00, "NOP", 0);
		op(0x01, "ACONST_NULL", 0);
		op(0x02, "ICONST_M1", 0);
		op(0x03, "ICONST_0", 0);
		op(0x04, "ICONST_1", 0);
		op(0x05, "ICONST_2", 0);
		op(0x06, "ICONST_3", 0);
		op(0x07, "ICONST_4", 0);
		op(0x08, "ICONST_5", 0);
		op(0x09, "LCONST_0", 0);
		op(0x0a, "LCONST_1", 0);
		op(0x0b, "FCONST_0", 0);
		op(0x0c, "FCONST_1", 0);
		op(0x0d, "FCONST_2", 0);
		op(0x0e, "DCONST_0", 0);
		op(0x0f, "DCONST_1", 0);
		op(0x10, "BIPUSH", 1);
		op(0x11, "SIPUSH", 2);
		op(0x12, "LDC", 1);
		op(0x13, "LDC_W", 2);
		op(0x14, "LDC2_W", 2);
		op(0x15, "ILOAD", 1);
		op(0x16, "LLOAD", 1);
		op(0x17, "FLOAD", 1);
		op(0x18, "DLOAD", 1);
		op(0x19, "ALOAD", 1);
		// Typed load and store families are laid out in blocks of four in this I, L, F, D, A
		// order; e.g. t=2 (F), n=3 gives 0x1a+8+3=0x25 FLOAD_3 and 0x3b+11=0x46 FSTORE_3.
		String[] types = { "I", "L", "F", "D", "A" };
		for (int t = 0; t < 5; t++) {
			for (int n = 0; n < 4; n++) {
				op(0x1a + 4 * t + n, types[t] + "LOAD_" + n, 0);
				op(0x3b + 4 * t + n, types[t] + "STORE_" + n, 0);
			}
		}
		op(0x2e, "IALOAD", 0);
		op(0x2f, "LALOAD", 0);
		op(0x30, "FALOAD", 0);
		op(0x31, "DALOAD", 0);
		op(0x32, "AALOAD", 0);
		op(0x33, "BALOAD", 0);
		op(0x34, "CALOAD", 0);
		op(0x35, "SALOAD", 0);
		op(0x36, "ISTORE", 1);
		op(0x37, "LSTORE", 1);
		op(0x38, "FSTORE", 1);
		op(0x39, "DSTORE", 1);
		op(0x3a, "ASTORE", 1);
		op(0x4f, "IASTORE", 0);
		op(0x50, "LASTORE", 0);
		op(0x51, "FASTORE", 0);
		op(0x52, "DASTORE", 0);
		op(0x53, "AASTORE", 0);
		op(0x54, "BASTORE", 0);
		op(0x55, "CASTORE", 0);
		op(0x56, "SASTORE", 0);
		op(0x57, "POP", 0);
		op(0x58, "POP2", 0);
		op(0x59, "DUP", 0);
		op(0x5a, "DUP_X1", 0);
		op(0x5b, "DUP_X2", 0);
		op(0x5c, "DUP2", 0);
		op(0x5d, "DUP2_X1", 0);
		op(0x5e, "DUP2_X2", 0);
		op(0x5f, "SWAP", 0);
		// Each operation takes four consecutive codes for I, L, F, D, because t stops at 4 and
		// leaves out A; e.g. a=4 (REM), t=1 gives 0x60+16+1=0x71 LREM.
		String[] arith = { "ADD", "SUB", "MUL", "DIV", "REM", "NEG" };
		for (int a = 0; a < 6; a++) {
			for (int t = 0; t < 4; t++) {
				op(0x60 + 4 * a + t, types[t] + arith[a], 0);
			}
		}
		op(0x78, "ISHL", 0);
		op(0x79, "LSHL", 0);
		op(0x7a, "ISHR", 0);
		op(0x7b, "LSHR", 0);
		op(0x7c, "IUSHR", 0);
		op(0x7d, "LUSHR", 0);
		op(0x7e, "IAND", 0);
		op(0x7f, "LAND", 0);
		op(0x80, "IOR", 0);
		op(0x81, "LOR", 0);
		op(0x82, "IXOR", 0);
		op(0x83, "LXOR", 0);
		op(0x84, "IINC", 2);
		op(0x85, "I2L", 0);
		op(0x86, "I2F", 0);
		op(0x87, "I2D", 0);
		op(0x88, "L2I", 0);
		op(0x89, "L2F", 0);
		op(0x8a, "L2D", 0);
		op(0x8b, "F2I", 0);
		op(0x8c, "F2L", 0);
		op(0x8d, "F2D", 0);
		op(0x8e, "D2I", 0);
		op(0x8f, "D2L", 0);
		op(0x90, "D2F", 0);
		op(0x91, "I2B", 0);
		op(0x92, "I2C", 0);
		op(0x93, "I2S", 0);
		op(0x94, "LCMP", 0);
		op(0x95, "FCMPL", 0);
		op(0x96, "FCMPG", 0);
		op(0x97, "DCMPL", 0);
		op(0x98, "DCMPG", 0);
		op(0x99, "IFEQ", 2);
		op(0x9a, "IFNE", 2);
		op(0x9b, "IFLT", 2);
		op(0x9c, "IFGE", 2);
		op(0x9d, "IFGT", 2);
		op(0x9e, "IFLE", 2);
		op(0x9f, "IF_ICMPEQ", 2);
		op(0xa0, "IF_ICMPNE", 2);
		op(0xa1, "IF_ICMPLT", 2);
		op(0xa2, "IF_ICMPGE", 2);
		op(0xa3, "IF_ICMPGT", 2);
		op(0xa4, "IF_ICMPLE", 2);
		op(0xa5, "IF_ACMPEQ", 2);
		op(0xa6, "IF_ACMPNE", 2);
		op(0xa7, "GOTO", 2);
		op(0xa8, "JSR", 2);
		op(0xa9, "RET", 1);
		// variable length: the length depends on the alignment and the table, count 0
		op(0xaa, "TABLESWITCH", 0);
		op(0xab, "LOOKUPSWITCH", 0);
		op(0xac, "IRETURN", 0);
		op(0xad, "LRETURN", 0);
		op(0xae, "FRETURN", 0);
		op(0xaf, "DRETURN", 0);
		op(0xb0, "ARETURN", 0);
		op(0xb1, "RETURN", 0);
		op(0xb2, "GETSTATIC", 2);
		op(0xb3, "PUTSTATIC", 2);
		op(0xb4, "GETFIELD", 2);
		op(0xb5, "PUTFIELD", 2);
		op(0xb6, "INVOKEVIRTUAL", 2);
		op(0xb7, "INVOKESPECIAL", 2);
		op(0xb8, "INVOKESTATIC", 2);
		// A two-byte index, a count byte and a zero byte, so the instruction spans 5 bytes.
		op(0xb9, "INVOKEINTERFACE", 4);
		op(0xba, "INVOKEDYNAMIC", 4);
		op(0xbb, "NEW", 2);
		op(0xbc, "NEWARRAY", 1);
		op(0xbd, "ANEWARRAY", 2);
		op(0xbe, "ARRAYLENGTH", 0);
		op(0xbf, "ATHROW", 0);
		op(0xc0, "CHECKCAST", 2);
		op(0xc1, "INSTANCEOF", 2);
		op(0xc2, "MONITORENTER", 0);
		op(0xc3, "MONITOREXIT", 0);
		// variable length: 3 for wide xload/xstore/ret, 5 for wide iinc
		op(0xc4, "WIDE", 3);
		op(0xc5, "MULTIANEWARRAY", 3);
		op(0xc6, "IFNULL", 2);
		op(0xc7, "IFNONNULL", 2);
		op(0xc8, "GOTO_W", 4);
		op(0xc9, "JSR_W", 4);

		// quick opcodes written by the ClassLoader
		op(0xca, "LDC_QUICK", 1);
		op(0xcb, "LDC_W_QUICK", 2);
		op(0xcc, "LDC2_W_QUICK", 2);
		op(0xcd, "GETFIELD_QUICK", 2);
		op(0xce, "GETFIELD_QUICK_ARRAY", 2);
		op(0xcf, "PUTFIELD_QUICK", 2);
		op(0xd0, "GETFIELD2_QUICK", 2);
		op(0xd1, "PUTFIELD2_QUICK", 2);
		op(0xd2, "GETSTATIC_QUICK", 2);
		op(0xd3, "PUTSTATIC_QUICK", 2);
		op(0xd4, "GETSTATIC2_QUICK", 2);
		op(0xd5, "PUTSTATIC2_QUICK", 2);
		op(0xd6, "INVOKEVIRTUAL_QUICK", 2);
		op(0xd7, "INVOKENONVIRTUAL_QUICK", 2);
		op(0xd8, "INVOKESTATIC_QUICK", 2);
		op(0xda, "NEW_QUICK", 2);
		op(0xdb, "NEWARRAY_QUICK", 1);
		op(0xdc, "NEWARRAY2_QUICK", 1);
		op(0xdd, "ANEWARRAY_PRIM_QUICK", 2);
		op(0xde, "ANEWARRAY_QUICK", 2);
		op(0xdf, "MULTIANEWARRAY_PRIM_QUICK", 3);
		op(0xe0, "MULTIANEWARRAY_QUICK", 3);
		op(0xe1, "CHECKCAST_QUICK", 2);
		op(0xe2, "INSTANCEOF_QUICK", 2);
		op(0xe3, "GETSTATIC_QUICK_ARRAY", 2);
		op(0xe4, "PUTSTATIC_QUICK_ARRAY", 2);
		// second phase of an invoke (TokenGenerator_const)
		op(0xe5, "INVOKENONVIRTUAL_QUICK_P2", 2);
		op(0xe6, "INVOKENONVIRTUAL_QUICK_SYNC_P2", 2);
		op(0xe7, "INVOKESTATIC_QUICK_SYNC_P2", 2);
		op(0xed, "PUTFIELD_QUICK_ARRAY", 2);
		op(0xf4, "LRETURN_SYNC", 0);
		op(0xf5, "IRETURN_SYNC", 0);
		op(0xf6, "RETURN_SYNC", 0);
		// internal opcodes of the token machine
		op(0xf7, "THREAD_START", 2);
		op(0xf8, "INVOKESTATIC_QUICK_SYNC", 2);
		op(0xf9, "INVOKENONVIRTUAL_QUICK_SYNC", 2);
		op(0xfa, "INVOKEVIRTUAL_QUICK_SYNC", 2);
		op(0xfb, "INVOKE_NATIVE", 2);
		op(0xfc, "THREADSWITCH_TERMINATED", 0);
		op(0xfd, "THREADSWITCH", 0);
		op(0xfe, "INVOKE_SFU", 3);
		op(0xff, "END", 0);
	}

	/**
	 * Number of operand bytes of an instruction (its length - 1);
	 * 0 for tableswitch, lookupswitch and unknown opcodes, 3 for wide.
	 */
	public static int getParamCount(byte opcode) {
		// The mask maps a signed byte to 0–255; e.g. (byte)0xb6 is -74, and -74 & 0xFF = 182
		// selects INVOKEVIRTUAL's count of 2.
		return PARAMS[opcode & 0xFF];
	}

	/**
	 * Names and operand bytes of the instructions in a sequence, separated by sep
	 */
	public static String mnemonic(ByteBuffer seq, String sep) {
		StringBuilder sb = new StringBuilder();
		// Reads by absolute index from 0 to limit, ignoring the buffer's position. E.g. bytes 10
		// 05 3c 60 give BIPUSH 05 at 0, ISTORE_1 at 2 and IADD at 3. An empty buffer yields "".
		for (int i = 0; i < seq.limit(); i += getParamCount(seq.get(i)) + 1) {
			// The separator goes only between instructions, never before the first.
			if (i > 0) sb.append(sep);
			sb.append(instruction(seq, i));
		}
		return sb.toString();
	}

	/**
	 * Name and operand bytes of the instruction at code[0]
	 */
	public static String mnemonic(byte[] code) {
		// Only the first instruction is rendered; a one-byte array gives just the name.
		return instruction(ByteBuffer.wrap(code), 0);
	}

	/**
	 * Hexadecimal notation of an opcode, e.g. "0xb6"
	 */
	public static String debug(int opcode) {
		// Masking keeps a negative byte to two hex digits, e.g. -74 prints as 0xb6.
		return String.format("0x%02x", opcode & 0xFF);
	}

	private static String instruction(ByteBuffer code, int index) {
		int opcode = code.get(index) & 0xFF;
		StringBuilder sb = new StringBuilder(NAMES[opcode] != null ? NAMES[opcode] : debug(opcode));
		// Operands print up to the counted number but stop at the limit, so a cut-off last
		// instruction shows only the bytes present; switches show none.
		for (int i = index + 1; i <= index + PARAMS[opcode] && i < code.limit(); i++) {
			sb.append(String.format(" %02x", code.get(i) & 0xFF));
		}
		return sb.toString();
	}
}
