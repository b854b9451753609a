package zentaren.components;

import java.util.ArrayList;

import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.Token;
import zentaren.java.ClassFile;
import zentaren.java.ClassReadingException;

/**
 * The token machine for Java bytecode: decodes the bytecode into tokens for the functional units
 *
 * <p>
 * Every bytecode is carried out on the operand stack: its operands are popped to the unit that
 * computes the result, the result is pushed again. The tokens of one bytecode carry the tags
 * currentTag..currentTag+tagOffset; a token sending to the token with the relative tag "to" gets
 * the increment to-tag. A unit runs its tokens in order, so the tokens of a unit are buffered in
 * the order of their tags, and the operand stack pops the words in the order the consumers need
 * them (READSTOS..READFTOS take the deeper words first).
 * </p>
 * <ul>
 * <li>method frame: the caller's address, class, method, local variable base and operand stack
 * pointer go to the method stack; the arguments are popped into the new frame, which starts after
 * the caller's locals (LocalVarMemory FRAMESIZE); the returns restore them</li>
 * <li>branches: the jump unit (conditions), the integer ALU (comparisons) and the chains of
 * tableswitch/lookupswitch send the distance to the token machine (DECODE_JUMP)</li>
 * <li>null is -1 (aconst_null); fresh heap words are 0, so ifnull/ifnonnull test for a value not
 * above 0</li>
 * <li>System.arraycopy is decoded in two phases: the length in words (from the object heap) is sent
 * to the token machine (INVOKENONVIRTUAL_QUICK_P2), the second phase copies the words</li>
 * <li>threads: the natives of Thread and Object, monitorenter/monitorexit and the synchronized
 * invokes and returns are operations of the token machine, which the thread scheduler serves; the
 * scheduler's switches (0xfc, 0xfd) and thread starts (0xf7) burst the contexts through the thread
 * context memory</li>
 * </ul>
 */
public class JavaTokenMachine extends JavaTokenMachineStub {

	/**
	 * Values of ARITHMETIC[op][0]; decodeBytecode picks ialu for IALU_UNIT and falu for anything
	 * else.
	 */
	private static final int IALU_UNIT = 0, FALU_UNIT = 1;

	// opcode -> {unit, operation, operand words, result words} of the arithmetic, conversion and comparison
	private static final int[][] ARITHMETIC = new int[256][];

	// opcode -> operation of the operand stack without operands
	private static final int[] STACK = new int[256];

	private static final int[] READ_N = { LocalVarMemory.READ_0, LocalVarMemory.READ_1, LocalVarMemory.READ_2, LocalVarMemory.READ_3 };
	private static final int[] FASTWRITE_N = { LocalVarMemory.FASTWRITE_0, LocalVarMemory.FASTWRITE_1, LocalVarMemory.FASTWRITE_2, LocalVarMemory.FASTWRITE_3 };

	// ifeq..ifle (and if_icmpeq..if_icmple after LCMP) -> operation of the jump unit
	private static final int[] CONDITION = { JumpUnit.IFEQ, JumpUnit.IFNE, JumpUnit.IFLT, JumpUnit.IFGE, JumpUnit.IFGT, JumpUnit.IFLE };

	// index of System.arraycopy in NATIVE_METHODS
	private static final int ARRAYCOPY = NATIVE_METHODS.indexOf("java/lang/System.arraycopy(Ljava/lang/Object;ILjava/lang/Object;II)V");

	private static void arithmetic(int opcode, int unit, int op, int in, int out) {
		ARITHMETIC[opcode] = new int[] { unit, op, in, out };
	}

	static {
		arithmetic(0x60, IALU_UNIT, IALU.ADD_32BIT, 2, 1);
		arithmetic(0x61, IALU_UNIT, IALU.ADD_64BIT, 4, 2);
		arithmetic(0x62, FALU_UNIT, FALU.ADD_32BIT, 2, 1);
		arithmetic(0x63, FALU_UNIT, FALU.ADD_64BIT, 4, 2);
		arithmetic(0x64, IALU_UNIT, IALU.SUB_32BIT, 2, 1);
		arithmetic(0x65, IALU_UNIT, IALU.SUB_64BIT, 4, 2);
		arithmetic(0x66, FALU_UNIT, FALU.SUB_32BIT, 2, 1);
		arithmetic(0x67, FALU_UNIT, FALU.SUB_64BIT, 4, 2);
		arithmetic(0x68, IALU_UNIT, IALU.MUL_32BIT, 2, 1);
		arithmetic(0x69, IALU_UNIT, IALU.MUL_64BIT, 4, 2);
		arithmetic(0x6a, FALU_UNIT, FALU.MUL_32BIT, 2, 1);
		arithmetic(0x6b, FALU_UNIT, FALU.MUL_64BIT, 4, 2);
		arithmetic(0x6c, IALU_UNIT, IALU.DIV_32BIT, 2, 1);
		arithmetic(0x6d, IALU_UNIT, IALU.DIV_64BIT, 4, 2);
		arithmetic(0x6e, FALU_UNIT, FALU.DIV_32BIT, 2, 1);
		arithmetic(0x6f, FALU_UNIT, FALU.DIV_64BIT, 4, 2);
		arithmetic(0x70, IALU_UNIT, IALU.REM_32BIT, 2, 1);
		arithmetic(0x71, IALU_UNIT, IALU.REM_64BIT, 4, 2);
		arithmetic(0x72, FALU_UNIT, FALU.REM_32BIT, 2, 1);
		arithmetic(0x73, FALU_UNIT, FALU.REM_64BIT, 4, 2);
		arithmetic(0x74, IALU_UNIT, IALU.NEG_32BIT, 1, 1);
		arithmetic(0x75, IALU_UNIT, IALU.NEG_64BIT, 2, 2);
		arithmetic(0x76, FALU_UNIT, FALU.NEG_32BIT, 1, 1);
		arithmetic(0x77, FALU_UNIT, FALU.NEG_64BIT, 2, 2);
		arithmetic(0x78, IALU_UNIT, IALU.SHL_32BIT, 2, 1);
		// 64-bit shifts pop 3 words: the 2-word long and a 1-word shift count.
		arithmetic(0x79, IALU_UNIT, IALU.SHL_64BIT, 3, 2);
		arithmetic(0x7a, IALU_UNIT, IALU.SHR_32BIT, 2, 1);
		arithmetic(0x7b, IALU_UNIT, IALU.SHR_64BIT, 3, 2);
		arithmetic(0x7c, IALU_UNIT, IALU.USHR_32BIT, 2, 1);
		arithmetic(0x7d, IALU_UNIT, IALU.USHR_64BIT, 3, 2);
		arithmetic(0x7e, IALU_UNIT, IALU.AND_32BIT, 2, 1);
		arithmetic(0x7f, IALU_UNIT, IALU.AND_64BIT, 4, 2);
		arithmetic(0x80, IALU_UNIT, IALU.OR_32BIT, 2, 1);
		arithmetic(0x81, IALU_UNIT, IALU.OR_64BIT, 4, 2);
		arithmetic(0x82, IALU_UNIT, IALU.XOR_32BIT, 2, 1);
		arithmetic(0x83, IALU_UNIT, IALU.XOR_64BIT, 4, 2);
		arithmetic(0x85, IALU_UNIT, IALU.I2L, 1, 2);
		arithmetic(0x86, IALU_UNIT, IALU.I2F, 1, 1);
		arithmetic(0x87, IALU_UNIT, IALU.I2D, 1, 2);
		arithmetic(0x88, IALU_UNIT, IALU.L2I, 2, 1);
		arithmetic(0x89, IALU_UNIT, IALU.L2F, 2, 1);
		arithmetic(0x8a, IALU_UNIT, IALU.L2D, 2, 2);
		arithmetic(0x8b, FALU_UNIT, FALU.F2I, 1, 1);
		arithmetic(0x8c, FALU_UNIT, FALU.F2L, 1, 2);
		arithmetic(0x8d, FALU_UNIT, FALU.F2D, 1, 2);
		arithmetic(0x8e, FALU_UNIT, FALU.D2I, 2, 1);
		arithmetic(0x8f, FALU_UNIT, FALU.D2L, 2, 2);
		arithmetic(0x90, FALU_UNIT, FALU.D2F, 2, 1);
		arithmetic(0x91, IALU_UNIT, IALU.I2B, 1, 1);
		arithmetic(0x92, IALU_UNIT, IALU.I2C, 1, 1);
		arithmetic(0x93, IALU_UNIT, IALU.I2S, 1, 1);
		// LCMP pops two longs (4 words) and pushes one int word.
		arithmetic(0x94, IALU_UNIT, IALU.LCMP, 4, 1);
		arithmetic(0x95, FALU_UNIT, FALU.FCMPL, 2, 1);
		arithmetic(0x96, FALU_UNIT, FALU.FCMPG, 2, 1);
		arithmetic(0x97, FALU_UNIT, FALU.DCMPL, 4, 1);
		arithmetic(0x98, FALU_UNIT, FALU.DCMPG, 4, 1);

		// -1 marks opcodes without such an operation; decodeBytecode only takes entries >= 0.
		java.util.Arrays.fill(STACK, -1);
		int[] constants = { StackMemory.APUSH_NULL, StackMemory.IPUSH_M1, StackMemory.IPUSH_0, StackMemory.IPUSH_1,
				StackMemory.IPUSH_2, StackMemory.IPUSH_3, StackMemory.IPUSH_4, StackMemory.IPUSH_5, StackMemory.LPUSH_0,
				StackMemory.LPUSH_1, StackMemory.FPUSH_0, StackMemory.FPUSH_1, StackMemory.FPUSH_2, StackMemory.DPUSH_0,
				StackMemory.DPUSH_1 };
		// aconst_null..dconst_1 are the consecutive opcodes 0x01..0x0f, so the array must follow
		// opcode order: constants[0] is 0x01, constants[14] is 0x0f.
		for (int i = 0; i < constants.length; i++)
			STACK[0x01 + i] = constants[i];
		int[] stackops = { StackMemory.POP_BC, StackMemory.POP2_BC, StackMemory.DUP, StackMemory.DUP_X1, StackMemory.DUP_X2,
				StackMemory.DUP2, StackMemory.DUP2_X1, StackMemory.DUP2_X2, StackMemory.SWAP };
		// pop..swap are 0x57..0x5f, again in opcode order.
		for (int i = 0; i < stackops.length; i++)
			STACK[0x57 + i] = stackops[i];
	}

	public JavaTokenMachine(Core c, int chipSize, int priority, String name, ArrayList<String> classpaths, String cname)
			throws ClassNotFoundException, ClassReadingException {
		super(c, chipSize, priority, name, classpaths, cname);
	}

	public static int getGenericityType(byte opcode) {
		// The byte is signed, so the mask is needed: opcode 0xff arrives as -1 and becomes 255.
		int op = opcode & 0xFF;
		if (op >= 0x01 && op <= 0x11) // aconst_null, iconst, lconst, fconst, dconst, bipush, sipush
			return 1;
		if (op >= 0x12 && op <= 0x14 || op >= 0xca && op <= 0xcc) // ldc
			return 2;
		if (op >= 0x15 && op <= 0x2d) // xload
			return 3;
		if (op >= 0x2e && op <= 0x35) // xaload
			return 4;
		if (op >= 0x36 && op <= 0x4e) // xstore
			return 5;
		if (op >= 0x4f && op <= 0x56) // xastore
			return 6;
		if (op >= 0x57 && op <= 0x5f) // pop, dup, swap
			return 7;
		if (op >= 0x60 && op <= 0x83) // arithmetic, shifts, logic
			return 8;
		if (op == 0x84) // iinc
			return 9;
		if (op >= 0x85 && op <= 0x93) // conversions
			return 10;
		if (op >= 0x94 && op <= 0x98) // lcmp, fcmp, dcmp
			return 11;
		if (op >= 0x99 && op <= 0xa6 || op == 0xc6 || op == 0xc7) // conditional branches, only the last of a sequence
			return 12;
		if (op == 0xcd || op == 0xce || op == 0xd0 || op == 0xd2 || op == 0xd4 || op == 0xe3) // getfield, getstatic
			return 13;
		if (op == 0xcf || op == 0xd1 || op == 0xed || op == 0xd3 || op == 0xd5 || op == 0xe4) // putfield, putstatic
			return 14;
		if (op >= 0xda && op <= 0xe2 || op == 0xbe) // new, newarray, multianewarray, checkcast, instanceof, arraylength
			return 15;
		// nop (the end of a <clinit>), goto, jsr, ret, switches, returns, invokes, natives (arraycopy has a
		// second phase), monitors, athrow, wide, unpatched and internal opcodes
		return 0;
	}

	// ****************************************************************************
	// tokens and constants
	// ****************************************************************************

	/**
	 * Buffers a token with the tag currentTag+tag whose result goes to the token with the tag currentTag+to
	 */
	private void token(FunctionalUnit fu, int op, int tag, FunctionalUnit target, int port, int to) {
		// tagOffset keeps the highest relative tag of the current bytecode. The increment is
		// to-tag: a token at tag 1 sending to tag 3 gets increment 2.
		tagOffset = Math.max(tagOffset, Math.max(tag, to));
		bufferToken(fu, new Token(currentTag + tag, op, to - tag, target, port));
	}

	/**
	 * Buffers a token without result
	 */
	private void token(FunctionalUnit fu, int op, int tag) {
		tagOffset = Math.max(tagOffset, tag);
		bufferToken(fu, new Token(currentTag + tag, op));
	}

	/**
	 * Sends a constant to the token with the tag currentTag+tag
	 */
	private void constant(int tag, FunctionalUnit fu, int port, int value) {
		tagOffset = Math.max(tagOffset, tag);
		bufferConstant(currentTag + tag, fu, port, value);
	}

	/**
	 * Pops the operand words of a token with the tag "to" from the operand stack, the last word
	 * (top of stack) to the port words-1
	 */
	private void pop(int words, FunctionalUnit fu, int to) {
		// Example for a long add (4 words): the top word goes to port 3, the deepest to port 0.
		for (int port = words - 1; port >= 0; port--)
			token(opStack, StackMemory.POP, 0, fu, port, to);
	}

	/**
	 * Pushes the words sent to the tag
	 */
	private void push(int words, int tag) {
		for (int i = 0; i < words; i++)
			token(opStack, StackMemory.PUSH, tag);
	}

	/**
	 * Operation on the top words of the operand stack whose result words are pushed
	 */
	private void operate(FunctionalUnit fu, int op, int in, int out) {
		// Example iadd: two POPs at tag 0 to ports 1 and 0, ADD at tag 1 sending to the operand
		// stack at tag 2, one PUSH at tag 2.
		pop(in, fu, 1);
		if (out > 0) {
			token(fu, op, 1, opStack, 1, 2);
			push(out, 2);
		} else
			token(fu, op, 1);
	}

	// ****************************************************************************
	// instruction bytes
	// ****************************************************************************

	/**
	 * Byte i of the instruction; the register holds at least 4 bytes, the others are read from the method
	 */
	private int code(int i) {
		// i counts from the opcode byte, so readByte is given an absolute address.
		return i < 4 ? instReg[i] : readByte(address + i);
	}

	private int u1(int i) {
		return code(i) & 0xFF;
	}

	private int u2(int i) {
		return (u1(i) << 8) | u1(i + 1);
	}

	private int s2(int i) {
		// The cast sign-extends: bytes FF FE give -2.
		return (short) u2(i);
	}

	private int s4(int i) {
		// u2 is never negative, so the shift alone sets the sign: bytes FF FF FF FE give -2.
		return (u2(i) << 16) | u2(i + 2);
	}

	// message of an instruction that ended the run, printed once the units are idle
	private String stopMessage;

	/**
	 * Ends the run: the decoded instruction can not be carried out
	 */
	private void stop(String what) throws Stopped {
		// The message is only recorded here; nextTick prints it once the core has ended.
		stopMessage = "Not supported: " + what + " in " + getCurrentClassName() + "." + getCurrentMethodName() + " at "
				+ address;
		throw new Stopped();
	}

	@Override
	public boolean nextTick(long ticks) {
		boolean ready = super.nextTick(ticks);
		// After a stop, ticks report not ready until the core has ended; then the message is
		// printed once and cleared.
		if (stopMessage != null) {
			if (!c.ended())
				return false;
			IOManager.stdio().println(stopMessage);
			stopMessage = null;
		}
		return ready;
	}

	// ****************************************************************************
	// decoder
	// ****************************************************************************

	@Override
	protected void decodeBytecode() throws Stopped {
		int opcode = instReg[0] & 0xFF;

		// Compared masked, because the marker is stored as a byte in instReg[0] by the first
		// phase.
		if (opcode == (INVOKENONVIRTUAL_QUICK_P2 & 0xFF)) {
			// second phase of System.arraycopy
			instReg[0] = (byte) 0xfb;
			arraycopy(operands[1]);
			// Steps past the 3-byte native instruction.
			instRegOffset = 3;
			return;
		}

		// Counted once per bytecode: the second phase of arraycopy returns above without counting.
		numByteCodes++;
		// Default length of one byte; the cases below set longer ones.
		instRegOffset = 1;

		if (tracer.active())
			tracer.println("<decodeBytecode op=0x" + Integer.toHexString(opcode) + " ad=" + address + " />");

		if (ARITHMETIC[opcode] != null) {
			int[] a = ARITHMETIC[opcode];
			operate(a[0] == IALU_UNIT ? ialu : falu, a[1], a[2], a[3]);
			return;
		}
		if (STACK[opcode] >= 0) {
			token(opStack, STACK[opcode], 0);
			return;
		}
		if (opcode >= 0x1a && opcode <= 0x2d) { // iload_n, lload_n, fload_n, dload_n, aload_n
			// (opcode-0x1a)%4 is n, /4 the type (i, l, f, d, a); odd types are long and double, 2
			// words. Example 0x1f: 5 -> lload_1, 2 words.
			load((opcode - 0x1a) % 4, (opcode - 0x1a) / 4 % 2 == 1 ? 2 : 1);
			return;
		}
		if (opcode >= 0x3b && opcode <= 0x4e) { // istore_n, lstore_n, fstore_n, dstore_n, astore_n
			// Same layout from 0x3b: 0x42 is 7 -> lstore_3, 2 words.
			store((opcode - 0x3b) % 4, (opcode - 0x3b) / 4 % 2 == 1 ? 2 : 1);
			return;
		}

		switch (opcode) {
		case 0x00: // nop
			break;

		case 0x10: // bipush
			// instReg[1] is signed, so bipush -1 pushes -1.
			constant(0, opStack, 1, instReg[1]);
			push(1, 0);
			instRegOffset = 2;
			break;
		case 0x11: // sipush
			constant(0, opStack, 1, s2(1));
			push(1, 0);
			instRegOffset = 3;
			break;

		case 0x12: // ldc
		case 0xca:
			// The quick variants decode like the plain opcodes.
			ldc(LDC_QUICK, u1(1), 1);
			instRegOffset = 2;
			break;
		case 0x13: // ldc_w
		case 0xcb:
			ldc(LDC_QUICK, u2(1), 1);
			instRegOffset = 3;
			break;
		case 0x14: // ldc2_w
		case 0xcc:
			ldc(LDC2_QUICK, u2(1), 2);
			instRegOffset = 3;
			break;

		case 0x15: // iload, lload, fload, dload, aload
		case 0x16:
		case 0x17:
		case 0x18:
		case 0x19:
			load(u1(1), opcode == 0x16 || opcode == 0x18 ? 2 : 1);
			instRegOffset = 2;
			break;
		case 0x36: // istore, lstore, fstore, dstore, astore
		case 0x37:
		case 0x38:
		case 0x39:
		case 0x3a:
			store(u1(1), opcode == 0x37 || opcode == 0x39 ? 2 : 1);
			instRegOffset = 2;
			break;

		case 0x2e: // iaload, faload, aaload, baload, caload, saload
		case 0x30:
		case 0x32:
		case 0x33:
		case 0x34:
		case 0x35:
			// Stack [ref, index]: READSTOS sends the reference to WRITEBASE (tag 1), POP the index
			// to ARRAYLOAD (tag 2), so the base is set before the element is read.
			token(opStack, StackMemory.READSTOS, 0, objHeap, 0, 1);
			token(opStack, StackMemory.POP, 0, objHeap, 0, 2);
			token(objHeap, ObjectHeap.WRITEBASE, 1);
			token(objHeap, ObjectHeap.ARRAYLOAD, 2, opStack, 1, 3);
			push(1, 3);
			break;
		case 0x2f: // laload, daload
		case 0x31:
			token(opStack, StackMemory.READSTOS, 0, objHeap, 0, 1);
			token(opStack, StackMemory.POP, 0, objHeap, 0, 2);
			token(objHeap, ObjectHeap.WRITEBASE, 1);
			// Both words go to tag 3 in order, and push(2, 3) pushes them in that order.
			token(objHeap, ObjectHeap.READ_WIDE, 2, opStack, 1, 3);
			token(objHeap, ObjectHeap.INCREAD, 2, opStack, 1, 3);
			push(2, 3);
			break;
		case 0x4f: // iastore, fastore, aastore, bastore, castore, sastore
		case 0x51:
		case 0x53:
		case 0x54:
		case 0x55:
		case 0x56:
			// Stack [ref, index, value]: the reference sets the base at tag 1, index (port 0) and
			// value (port 1) meet at ARRAYSTORE at tag 2.
			token(opStack, StackMemory.READTTOS, 0, objHeap, 0, 1);
			token(opStack, StackMemory.READSTOS, 0, objHeap, 0, 2);
			token(opStack, StackMemory.POP, 0, objHeap, 1, 2);
			token(objHeap, ObjectHeap.WRITEBASE, 1);
			token(objHeap, ObjectHeap.ARRAYSTORE, 2);
			break;
		case 0x50: // lastore, dastore
		case 0x52:
			// Stack [ref, index, high, low]: the high word is written with the index at tag 2, the
			// low word by INCWRITE at tag 3.
			token(opStack, StackMemory.READFTOS, 0, objHeap, 0, 1);
			token(opStack, StackMemory.READTTOS, 0, objHeap, 0, 2);
			token(opStack, StackMemory.READSTOS, 0, objHeap, 1, 2);
			token(opStack, StackMemory.POP, 0, objHeap, 1, 3);
			token(objHeap, ObjectHeap.WRITEBASE, 1);
			token(objHeap, ObjectHeap.WRITE_WIDE, 2);
			token(objHeap, ObjectHeap.INCWRITE, 3);
			break;

		case 0x84: // iinc
			// instReg[2] is the signed byte increment.
			iinc(u1(1), instReg[2]);
			instRegOffset = 3;
			break;
		case 0xc4: // wide
			// wide sets its own instruction lengths.
			wide(instReg[1] & 0xFF);
			break;

		case 0x99: // ifeq, ifne, iflt, ifge, ifgt, ifle
		case 0x9a:
		case 0x9b:
		case 0x9c:
		case 0x9d:
		case 0x9e:
			pop(1, jumpUnit, 1);
			// ifeq..ifle are consecutive and CONDITION follows the same order.
			branch(CONDITION[opcode - 0x99], 1);
			break;
		case 0xc6: // ifnull, ifnonnull
		case 0xc7:
			pop(1, jumpUnit, 1);
			// null is -1 and fresh heap words 0, so "not above 0" counts as null.
			branch(opcode == 0xc6 ? JumpUnit.IFLE : JumpUnit.IFGT, 1);
			break;
		case 0x9f: // if_icmpeq, if_icmpne, if_icmplt, if_icmpge, if_icmpgt, if_icmple, if_acmpeq, if_acmpne
		case 0xa0:
		case 0xa1:
		case 0xa2:
		case 0xa3:
		case 0xa4:
		case 0xa5:
		case 0xa6:
			// LCMP on (a<<32) and (b<<32) compares without overflow
			token(opStack, StackMemory.POP, 0, ialu, 2, 1);
			token(opStack, StackMemory.POP, 0, ialu, 0, 1);
			constant(1, ialu, 1, 0);
			constant(1, ialu, 3, 0);
			token(ialu, IALU.LCMP, 1, jumpUnit, 0, 2);
			branch(CONDITION[(opcode - 0x9f) % 6], 2);
			break;
		case 0xa7: // goto
			// The signed offset is used as the instruction length, so the address moves by it:
			// bytes FF F6 go 10 bytes back.
			instRegOffset = s2(1);
			break;
		case 0xc8: // goto_w
			instRegOffset = s4(1);
			break;
		case 0xa8: // jsr
		case 0xc9: // jsr_w
			// The pushed return address is the jsr's address plus its length, 3 for jsr and 5 for
			// jsr_w.
			token(this, READADDRESS, 0, ialu, 0, 1);
			constant(1, ialu, 1, opcode == 0xa8 ? 3 : 5);
			token(ialu, IALU.ADD_32BIT, 1, opStack, 1, 2);
			push(1, 2);
			instRegOffset = opcode == 0xa8 ? s2(1) : s4(1);
			break;
		case 0xa9: // ret
			ret(u1(1));
			break;
		case 0xaa: // tableswitch
		case 0xab: // lookupswitch
			tableswitch(opcode == 0xab);
			break;

		case 0xac: // ireturn, lreturn, freturn, dreturn, areturn, return
		case 0xad:
		case 0xae:
		case 0xaf:
		case 0xb0:
		case 0xb1:
			// Result words: 0 for return, 2 for lreturn and dreturn, 1 otherwise.
			methodReturn(opcode == 0xb1 ? 0 : (opcode == 0xad || opcode == 0xaf ? 2 : 1), false);
			break;
		case 0xf5: // synchronized ireturn, freturn, areturn; lreturn, dreturn; return
		case 0xf4:
		case 0xf6:
			methodReturn(opcode == 0xf6 ? 0 : (opcode == 0xf4 ? 2 : 1), true);
			break;

		case 0xcd: // getfield int, ref
		case 0xce:
		case 0xd0: // getfield long/double
			pop(1, objHeap, 1);
			token(objHeap, ObjectHeap.WRITEBASE, 1);
			// u2(1) is the field offset, read relative to the base set at tag 1.
			constant(2, objHeap, 0, u2(1));
			token(objHeap, ObjectHeap.READ, 2, opStack, 1, 3);
			if (opcode == 0xd0)
				token(objHeap, ObjectHeap.INCREAD, 2, opStack, 1, 3);
			push(opcode == 0xd0 ? 2 : 1, 3);
			instRegOffset = 3;
			break;
		case 0xcf: // putfield int, ref
		case 0xed:
			token(opStack, StackMemory.READSTOS, 0, objHeap, 0, 1);
			token(opStack, StackMemory.POP, 0, objHeap, 1, 2);
			token(objHeap, ObjectHeap.WRITEBASE, 1);
			constant(2, objHeap, 0, u2(1));
			token(objHeap, ObjectHeap.WRITE, 2);
			instRegOffset = 3;
			break;
		case 0xd1: // putfield long/double
			token(opStack, StackMemory.READTTOS, 0, objHeap, 0, 1);
			token(opStack, StackMemory.READSTOS, 0, objHeap, 1, 2);
			token(opStack, StackMemory.POP, 0, objHeap, 1, 3);
			token(objHeap, ObjectHeap.WRITEBASE, 1);
			constant(2, objHeap, 0, u2(1));
			token(objHeap, ObjectHeap.WRITE, 2);
			token(objHeap, ObjectHeap.INCWRITE, 3);
			instRegOffset = 3;
			break;

		case 0xd2: // getstatic int/ref, array
		case 0xe3:
			constant(0, this, 0, u2(1));
			token(this, GETSTATIC_QUICK, 0, opStack, 1, 1);
			push(1, 1);
			instRegOffset = 3;
			break;
		case 0xd4: // getstatic long/double
			constant(0, this, 0, u2(1));
			token(this, GETSTATIC2_QUICK, 0, opStack, 1, 1);
			push(2, 1);
			instRegOffset = 3;
			break;
		case 0xd3: // putstatic int/ref, array
		case 0xe4:
			token(opStack, StackMemory.POP, 0, this, 1, 1);
			constant(1, this, 0, u2(1));
			token(this, PUTSTATIC_QUICK, 1);
			instRegOffset = 3;
			break;
		case 0xd5: // putstatic long/double: low word, then high word
			token(opStack, StackMemory.POP, 0, this, 1, 1);
			token(opStack, StackMemory.POP, 0, this, 1, 2);
			constant(1, this, 0, u2(1));
			constant(2, this, 0, u2(1));
			token(this, PUTSTATIC2_QUICK, 1);
			token(this, PUTSTATIC_QUICK, 2);
			instRegOffset = 3;
			break;

		case 0xd6: // invokevirtual: param words, method
		case 0xfa:
			invoke(u1(1), -1, u1(2), false, opcode == 0xfa);
			instRegOffset = 3;
			break;
		case 0xd7: // invokespecial, invokestatic: class, method
		case 0xd8:
		case 0xf9:
		case 0xf8:
			// opcode >= 0xf8 holds for 0xf8 and 0xf9, the synchronized forms.
			invoke(getMethod(u1(1), u1(2)).getNumParams(), u1(1), u1(2), false, opcode >= 0xf8);
			instRegOffset = 3;
			break;
		case 0xb9: // invokeinterface: constant pool index, param words
			// 5 bytes: opcode, u2 index, params, one more byte.
			invoke(u1(3), -1, u2(1), true, false);
			instRegOffset = 5;
			break;
		case 0xfb: { // native
			int nativeIndex = u2(1);
			String name = NATIVE_METHODS.get(nativeIndex);
			if (name.startsWith("java/io/PrintStream.println(Ljava/lang/String;)"))
				stop(name + " (no strings)");
			// Set before decodeNativeInvoke, which may replace it (arraycopy sets 0).
			instRegOffset = 3;
			decodeNativeInvoke(nativeIndex);
			break;
		}

		case 0xda: // new
			// CLASSSIZE gives the size for NEW; the class index is written to word 0 of the
			// object, where invoke and instanceof read the class.
			constant(0, this, 1, u2(1));
			token(this, CLASSSIZE, 0, objHeap, 1, 1);
			token(objHeap, ObjectHeap.NEW, 1, opStack, 1, 3);
			constant(2, objHeap, 0, 0);
			constant(2, objHeap, 1, u2(1));
			token(objHeap, ObjectHeap.WRITE, 2);
			push(1, 3);
			instRegOffset = 3;
			break;
		case 0xdb: // newarray
		case 0xdc:
			token(opStack, StackMemory.POP, 0, objHeap, 1, 1);
			token(objHeap, opcode == 0xdc ? ObjectHeap.NEWARRAY_WIDE : ObjectHeap.NEWARRAY, 1, opStack, 1, 2);
			push(1, 2);
			instRegOffset = 2;
			break;
		case 0xdd: // anewarray
		case 0xde:
			token(opStack, StackMemory.POP, 0, objHeap, 1, 1);
			token(objHeap, ObjectHeap.NEWARRAY, 1, opStack, 1, 2);
			push(1, 2);
			instRegOffset = 3;
			break;
		case 0xdf: // multianewarray
		case 0xe0:
			// The cast makes indices above 32767 negative.
			multianewarray((short) u2(1), u1(3));
			instRegOffset = 4;
			break;
		case 0xbe: // arraylength
			token(opStack, StackMemory.POP, 0, objHeap, 1, 1);
			token(objHeap, ObjectHeap.ARRAYLENGTH, 1, opStack, 1, 2);
			push(1, 2);
			break;

		case 0xe1: // checkcast: the programs are verified, the reference stays
			instRegOffset = 3;
			break;
		case 0xe2: // instanceof
			// A negative index matches no class, so instanceof then gives 0.
			instanceOf((short) u2(1));
			instRegOffset = 3;
			break;

		case 0xc2: // monitorenter, monitorexit
		case 0xc3:
			token(opStack, StackMemory.POP, 0, this, 1, 1);
			token(this, opcode == 0xc2 ? MONITORENTER : MONITOREXIT, 1);
			break;

		case 0xfe: // synthesized unit: tsid, absolute continuation
			// The continuation write gets the highest tag used so far; instRegOffset 0 keeps the
			// written address instead of stepping on.
			execSynthTokenSet(u1(1), currentTag);
			constant((int) tagOffset, this, 0, u2(2));
			token(this, WRITEADDRESS, (int) tagOffset);
			instRegOffset = 0;
			break;

		case 0xff: // end of program
			throw new Stopped();

		case 0xbf:
			stop("athrow");
			break;
		case 0xf7: // thread start (beforeShift): thread id
			threadStart(u2(1));
			break;
		case 0xfc: // thread switch after the current thread has ended; thread switch (checkByteCode)
		case 0xfd:
			threadSwitch(opcode == 0xfd);
			break;
		case 0xb2:
		case 0xb3:
		case 0xb4:
		case 0xb5:
		case 0xb6:
		case 0xb7:
		case 0xb8:
			stop("unpatched opcode 0x" + Integer.toHexString(opcode) + " (more than 255 classes, methods or fields)");
			break;
		default:
			stop("opcode 0x" + Integer.toHexString(opcode));
		}
	}

	// ****************************************************************************
	// local variables
	// ****************************************************************************

	/**
	 * Pushes the local variable (2 words: high word at index, low word at index+1)
	 */
	private void load(int index, int words) {
		// Fast path only when every word fits in locals 0..3: a long at 2 uses READ_2 and READ_3,
		// a long at 3 takes the general path.
		if (index + words <= 4) {
			for (int i = 0; i < words; i++)
				token(localMem, READ_N[index + i], 0, opStack, 1, 1);
		} else {
			constant(0, localMem, 0, index);
			token(localMem, LocalVarMemory.READ, 0, opStack, 1, 1);
			if (words == 2)
				token(localMem, LocalVarMemory.INCREAD, 0, opStack, 1, 1);
		}
		push(words, 1);
	}

	/**
	 * Pops the local variable, the low word first
	 */
	private void store(int index, int words) {
		if (index + words <= 4) {
			// The top (low) word is popped first to tag 1, the high word to tag 2. Example long at
			// 0: low -> FASTWRITE_1 at tag 1, high -> FASTWRITE_0 at tag 2.
			for (int i = words - 1; i >= 0; i--)
				token(opStack, StackMemory.POP, 0, localMem, 1, 2 - i);
			for (int i = words - 1; i >= 0; i--)
				token(localMem, FASTWRITE_N[index + i], 2 - i);
		} else {
			token(opStack, StackMemory.POP, 0, localMem, 1, 1);
			// Writes the low word at index+words-1 first; DECWRITE then writes the high word at
			// index.
			constant(1, localMem, 0, index + words - 1);
			token(localMem, LocalVarMemory.WRITE, 1);
			if (words == 2) {
				token(opStack, StackMemory.POP, 0, localMem, 1, 2);
				token(localMem, LocalVarMemory.DECWRITE, 2);
			}
		}
	}

	private void iinc(int index, int increment) {
		constant(0, localMem, 0, index);
		token(localMem, LocalVarMemory.READ, 0, ialu, 0, 1);
		constant(1, ialu, 1, increment);
		token(ialu, IALU.ADD_32BIT, 1, localMem, 1, 2);
		token(localMem, LocalVarMemory.FASTWRITE, 2);
	}

	/**
	 * wide: 16 bit local variable index
	 */
	private void wide(int opcode) throws Stopped {
		// wide is 4 bytes (0xc4, opcode, u2 index); wide iinc adds a 2-byte signed increment, 6 in
		// all.
		instRegOffset = 4;
		switch (opcode) {
		case 0x15:
		case 0x16:
		case 0x17:
		case 0x18:
		case 0x19:
			load(u2(2), opcode == 0x16 || opcode == 0x18 ? 2 : 1);
			break;
		case 0x36:
		case 0x37:
		case 0x38:
		case 0x39:
		case 0x3a:
			store(u2(2), opcode == 0x37 || opcode == 0x39 ? 2 : 1);
			break;
		case 0x84:
			iinc(u2(2), s2(4));
			instRegOffset = 6;
			break;
		case 0xa9:
			ret(u2(2));
			break;
		default:
			stop("wide 0x" + Integer.toHexString(opcode));
		}
	}

	/**
	 * ret: absolute jump to the address in the local variable
	 */
	private void ret(int index) {
		constant(0, localMem, 0, index);
		token(localMem, LocalVarMemory.READ, 0, this, 0, 1);
		token(this, WRITEADDRESS, 1);
		// 0: the address written from the local variable is used as is.
		instRegOffset = 0;
	}

	// ****************************************************************************
	// constants
	// ****************************************************************************

	private void ldc(int op, int index, int words) {
		constant(0, this, 1, index);
		token(this, op, 0, opStack, 1, 1);
		push(words, 1);
	}

	// ****************************************************************************
	// branches
	// ****************************************************************************

	/**
	 * The jump unit sends the distance of the branch (or 3) to the token machine
	 */
	private void branch(int op, int tag) {
		// The jump unit answers the branch offset or 3, the length of every branch bytecode here;
		// useExtInstRegOffset takes that answer as the instruction length.
		constant(tag, jumpUnit, 1, s2(1));
		token(jumpUnit, op, tag, this, 1, tag + 1);
		useExtInstRegOffset = true;
	}

	/**
	 * tableswitch and lookupswitch as a chain over the cases: the jump unit gives for case k
	 * d_k=offset_k-default+3 if key==match_k, else 3, and the integer ALU sums
	 * default-3n+d_1+..+d_n, which is the distance of the matching case or the default.
	 */
	private void tableswitch(boolean lookup) {
		// Padding to a multiple of 4 after the opcode: address 5 gives 2 pad bytes, at=3, default
		// at byte 8; address 3 gives none, at=1.
		int at = (4 - (address + 1) % 4) % 4 + 1; // default, after the padding
		int def = s4(at);
		int n, low = 0;
		if (lookup) {
			n = s4(at + 4);
		} else {
			low = s4(at + 4);
			// tableswitch: n = high-low+1, jump offsets start after low and high at at+12.
			n = s4(at + 8) - low + 1;
		}
		int[] match = new int[n], offset = new int[n];
		for (int k = 0; k < n; k++) {
			if (lookup) {
				// lookupswitch: (match, offset) pairs of 8 bytes after npairs.
				match[k] = s4(at + 8 + 8 * k);
				offset[k] = s4(at + 12 + 8 * k);
			} else {
				match[k] = low + k;
				offset[k] = s4(at + 12 + 4 * k);
			}
		}

		// No cases: drop the key and jump by default.
		if (n == 0) {
			token(opStack, StackMemory.POP_BC, 0);
			instRegOffset = def;
			return;
		}
		// case k (1..n): SUB at k, jump unit at n+k, ADD at 2n+k, distance at 3n+1
		for (int k = 1; k <= n; k++) {
			// DUP keeps one copy of the key per case, so the n POPs use up exactly the key and its
			// copies.
			if (k < n)
				token(opStack, StackMemory.DUP, 0);
			token(opStack, StackMemory.POP, 0, ialu, 0, k);
		}
		for (int k = 1; k <= n; k++)
			constant(k, ialu, 1, match[k - 1]);
		for (int k = 1; k <= n; k++)
			constant(n + k, jumpUnit, 1, offset[k - 1] - def + 3);
		constant(2 * n + 1, ialu, 0, def - 3 * n);
		for (int k = 1; k <= n; k++)
			token(ialu, IALU.SUB_32BIT, k, jumpUnit, 0, n + k);
		for (int k = 1; k <= n; k++)
			token(jumpUnit, JumpUnit.IFEQ, n + k, ialu, 1, 2 * n + k);
		for (int k = 1; k <= n; k++) {
			if (k < n)
				token(ialu, IALU.ADD_32BIT, 2 * n + k, ialu, 0, 2 * n + k + 1);
			else
				token(ialu, IALU.ADD_32BIT, 2 * n + k, this, 1, 3 * n + 1);
		}
		useExtInstRegOffset = true;
	}

	// ****************************************************************************
	// methods
	// ****************************************************************************

	/**
	 * Invokes a method with the given parameter words (receiver included): saves the caller's
	 * address, class, method, local variable base and stack pointer on the method stack, pops the
	 * parameters into the new frame and sets the context; classIndex -1: the class of the receiver
	 * (method: the method index or, for an interface, the constant pool index)
	 */
	private void invoke(int params, int classIndex, int method, boolean itf, boolean sync) {
		// return address: invokeinterface is 2 bytes longer than the others, whose length the return adds
		if (itf) {
			token(this, READADDRESS, 0, ialu, 0, 1);
			constant(1, ialu, 1, 2);
			token(ialu, IALU.ADD_32BIT, 1, methStack, 1, 2);
		} else
			token(this, READADDRESS, 0, methStack, 1, 2);
		// Class and method both go to tag 3 in this order, so class is pushed below method.
		token(this, READCURCLASS, 0, methStack, 1, 3);
		token(this, READCURMETHOD, 0, methStack, 1, 3);
		token(this, READLOCALS, 0, localMem, 1, 3);

		// new frame after the caller's locals
		token(localMem, LocalVarMemory.READBASE, 0, methStack, 1, 4);
		token(localMem, LocalVarMemory.FRAMESIZE, 3, localMem, 0, 4);
		token(localMem, LocalVarMemory.WRITEBASE, 4);
		constant(5, localMem, 0, params);
		// The pointer starts at params; each DECWRITE steps down, so the top word lands in local
		// params-1 and the receiver in local 0.
		token(localMem, LocalVarMemory.WRITEADDRESS, 5);
		for (int i = 0; i < params; i++)
			token(opStack, StackMemory.POP, 0, localMem, 1, 6);
		for (int i = 0; i < params; i++)
			token(localMem, LocalVarMemory.DECWRITE, 6);
		// Read after the parameter POPs in buffer order, so the saved stack pointer leaves the
		// parameters out.
		token(opStack, StackMemory.READADDRESS, 0, methStack, 1, 7);

		// Push order address, class, method, base, stack pointer must be the reverse of the five
		// POPs in methodReturn.
		token(methStack, StackMemory.PUSH, 2);
		token(methStack, StackMemory.PUSH, 3);
		token(methStack, StackMemory.PUSH, 3);
		token(methStack, StackMemory.PUSH, 4);
		token(methStack, StackMemory.PUSH, 7);

		// the class of the receiver: [this+0]
		if (classIndex < 0) {
			// READ_0 at tag 6 follows the parameter writes, so it reads the receiver of the new
			// frame.
			token(localMem, LocalVarMemory.READ_0, 6, objHeap, 0, 7);
			token(objHeap, ObjectHeap.WRITEBASE, 7);
			token(objHeap, ObjectHeap.FASTREAD, 7, this, 0, 9);
		}
		// synchronized: the monitor of the receiver, or of the class (-index, as checkByteCode exits it)
		if (sync) {
			if (classIndex >= 0 && getMethod(classIndex, method).isStatic())
				constant(8, this, 1, -classIndex);
			else
				token(localMem, LocalVarMemory.READ_0, 6, this, 1, 8);
			token(this, MONITORENTER, 8);
		}
		if (classIndex >= 0)
			constant(9, this, 0, classIndex);
		constant(9, this, 1, method);
		token(this, itf ? INVOKEINTERFACE : INVOKEVIRTUAL_QUICK, 9);
	}

	/**
	 * Returns the result words to the caller: restores the stack pointer, the local variable base,
	 * the method, the class and the address of the invoke from the method stack
	 */
	private void methodReturn(int words, boolean sync) {
		// The result is buffered before the caller's stack pointer is restored and pushed again
		// after it (tag 2).
		if (words > 0)
			token(opStack, words == 2 ? StackMemory.BUFFERLTOS : StackMemory.BUFFERITOS, 0);
		if (sync) {
			// Reads local 0 at tag 0, before the caller's base is restored at tag 2.
			token(localMem, LocalVarMemory.READ_0, 0, this, 1, 1);
			token(this, MONITOREXIT, 1);
		}
		token(methStack, StackMemory.POP, 0, opStack, 0, 2);
		token(methStack, StackMemory.POP, 0, localMem, 0, 2);
		token(methStack, StackMemory.POP, 0, this, 1, 3);
		token(methStack, StackMemory.POP, 0, this, 1, 4);
		token(methStack, StackMemory.POP, 0, this, 0, 5);
		token(opStack, StackMemory.WRITEADDRESS, 2);
		if (words > 0)
			token(opStack, words == 2 ? StackMemory.PUSHLBUFFER : StackMemory.PUSHIBUFFER, 2);
		token(localMem, LocalVarMemory.WRITEBASE, 2);
		token(this, WRITECURMETHOD, 3);
		token(this, WRITECURCLASS, 4);
		token(this, WRITEADDRESS, 5);
		// continue after the invoke
		instRegOffset = 3;
	}

	// ****************************************************************************
	// threads
	// ****************************************************************************

	/**
	 * Start of a new thread, whose context was empty: its object becomes local 0 of run(), which
	 * starts at 0
	 */
	private void threadStart(int threadId) {
		constant(0, this, 1, threadId);
		token(this, THREADOBJECT, 0, localMem, 1, 1);
		token(localMem, LocalVarMemory.FASTWRITE_0, 1);
		// Absolute address 0; instRegOffset 0 keeps it.
		constant(1, this, 0, 0);
		token(this, WRITEADDRESS, 1);
		instRegOffset = 0;
	}

	/**
	 * Thread switch: the context of the current thread (the token machine's registers, the operand
	 * and method stacks, the local variables up to the current frame) is burst into its frame of the
	 * thread context memory, whose size the bursts' lengths give; an ended thread's frame is released
	 * instead. Then the context of the next thread is burst back; a thread never saved gets empty
	 * stacks and run() at the address -1, where beforeShift starts it (0xf7). checkByteCode has put
	 * the switch one byte before the instruction it replaces, so the saved address is the
	 * instruction's, and the restored one is fetched anew.
	 */
	private void threadSwitch(boolean save) {
		if (save) {
			// The three frame sizes are summed at tags 1..3 before INITWRITE at tag 4 opens the
			// thread's frame.
			token(opStack, StackMemory.FRAMESIZE, 0, tcMem, 1, 1);
			token(tcMem, ThreadContextMemory.INCFRAMESIZE, 1);
			token(methStack, StackMemory.FRAMESIZE, 0, tcMem, 1, 2);
			token(tcMem, ThreadContextMemory.INCFRAMESIZE, 2);
			token(this, READLOCALS, 0, localMem, 1, 1);
			token(localMem, LocalVarMemory.FRAMESIZE, 1, tcMem, 1, 3);
			token(tcMem, ThreadContextMemory.INCFRAMESIZE, 3);
			token(this, CURRTHREADID, 0, tcMem, 1, 4);
			token(tcMem, ThreadContextMemory.INITWRITE, 4);
			// Steps the saved address one byte on, to the instruction the switch stands before.
			constant(4, this, 1, 1);
			token(this, INCADDRESS, 4);
			// Burst order registers, operand stack, method stack, locals must match the restore
			// order below.
			token(this, BURSTREAD, 4, tcMem, 1, 5);
			token(tcMem, ThreadContextMemory.BURSTWRITE, 5);
			token(opStack, StackMemory.BURSTREAD, 1, tcMem, 1, 6);
			token(tcMem, ThreadContextMemory.BURSTWRITE, 6);
			token(methStack, StackMemory.BURSTREAD, 2, tcMem, 1, 7);
			token(tcMem, ThreadContextMemory.BURSTWRITE, 7);
			token(localMem, LocalVarMemory.BURSTREAD, 3, tcMem, 1, 8);
			token(tcMem, ThreadContextMemory.BURSTWRITE, 8);
		} else {
			token(this, CURRTHREADID, 0, tcMem, 1, 8);
			token(tcMem, ThreadContextMemory.CLEAN, 8);
		}
		token(this, NEXTTHREADID, 8, tcMem, 1, 9);
		token(tcMem, ThreadContextMemory.INITREAD, 9);
		token(tcMem, ThreadContextMemory.BURSTREAD, 9, this, 1, 10);
		token(this, BURSTWRITE, 10);
		token(tcMem, ThreadContextMemory.BURSTREAD, 9, opStack, 1, 11);
		token(opStack, StackMemory.BURSTWRITE, 11);
		token(tcMem, ThreadContextMemory.BURSTREAD, 9, methStack, 1, 12);
		token(methStack, StackMemory.BURSTWRITE, 12);
		token(tcMem, ThreadContextMemory.BURSTREAD, 9, localMem, 1, 13);
		token(localMem, LocalVarMemory.BURSTWRITE, 13);
		// Read only after the registers are restored (tag 10), so the restored address is written
		// and fetched anew.
		token(this, READADDRESS, 10, this, 0, 14);
		token(this, WRITEADDRESS, 14);
		instRegOffset = 0;
	}

	// ****************************************************************************
	// objects and arrays
	// ****************************************************************************

	/**
	 * multianewarray: the sizes are popped, the last dimension first
	 */
	private void multianewarray(int classIndex, int dims) {
		for (int i = 0; i < dims; i++)
			token(opStack, StackMemory.POP, 0, objHeap, 1, 2);
		constant(1, objHeap, 0, classIndex);
		constant(1, objHeap, 1, dims);
		token(objHeap, ObjectHeap.MULTIARRAY_INIT, 1);
		for (int i = 0; i < dims; i++)
			token(objHeap, ObjectHeap.SETDIM, 2);
		token(objHeap, ObjectHeap.MULTIARRAY, 3, opStack, 1, 4);
		push(1, 4);
	}

	/**
	 * instanceof: the class [ref+0] is compared with the classes assignable to the class (jump unit:
	 * 4 if equal, else 3, summed up to 0 or 1), and the result with the flag ref>0 (not null); a null
	 * reference reads the class at the address ref&~(ref>>31)=0
	 */
	private void instanceOf(int classIndex) {
		ArrayList<Integer> assignable = new ArrayList<Integer>();
		// Assignable classes are found at decode time, so the chain only compares class indices.
		if (classIndex >= 0)
			for (int i = 0; i < classes.size(); i++)
				if (isAssignable(getClassFile(i), getClassFile(classIndex).getClassName()))
					assignable.add(i);
		int n = assignable.size();
		// No candidate class: the reference is dropped and 0 pushed.
		if (n == 0) {
			token(opStack, StackMemory.POP_BC, 0);
			token(opStack, StackMemory.IPUSH_0, 0);
			return;
		}
		// [ref] -> [flag, ref] -> [flag, class]
		token(opStack, StackMemory.DUP, 0);
		token(opStack, StackMemory.POP, 0, jumpUnit, 0, 1);
		constant(1, jumpUnit, 1, 4);
		// ref > 0 gives 4, else 3; adding -3 leaves the flag 1 or 0.
		token(jumpUnit, JumpUnit.IFGT, 1, ialu, 0, 2);
		constant(2, ialu, 1, -3);
		token(ialu, IALU.ADD_32BIT, 2, opStack, 1, 3);
		push(1, 3);
		token(opStack, StackMemory.SWAP, 3);
		token(opStack, StackMemory.DUP, 3);
		token(opStack, StackMemory.POP, 3, ialu, 0, 4);
		token(opStack, StackMemory.POP, 3, ialu, 0, 6);
		// ref>>31 XOR -1 is 0 for null (-1) and -1 otherwise; ANDed with ref: ref 40 stays 40,
		// null reads address 0.
		constant(4, ialu, 1, 31);
		constant(5, ialu, 1, -1);
		token(ialu, IALU.SHR_32BIT, 4, ialu, 0, 5);
		token(ialu, IALU.XOR_32BIT, 5, ialu, 1, 6);
		token(ialu, IALU.AND_32BIT, 6, objHeap, 0, 7);
		token(objHeap, ObjectHeap.WRITEBASE, 7);
		token(objHeap, ObjectHeap.FASTREAD, 7, opStack, 1, 8);
		push(1, 8);
		// class k (1..n): SUB at 8+k, jump unit at 8+n+k, sum at 8+2n+k, and with the flag at 9+3n
		for (int k = 1; k <= n; k++) {
			if (k < n)
				token(opStack, StackMemory.DUP, 8);
			token(opStack, StackMemory.POP, 8, ialu, 0, 8 + k);
		}
		// The flag, below the class, is the last word popped, to the final AND.
		token(opStack, StackMemory.POP, 8, ialu, 1, 9 + 3 * n);
		for (int k = 1; k <= n; k++)
			constant(8 + k, ialu, 1, assignable.get(k - 1));
		for (int k = 1; k <= n; k++)
			constant(8 + n + k, jumpUnit, 1, 4);
		// Sum -3n plus 4 for the one match and 3 for each other: n=3 with a match gives
		// -9+4+3+3=1, none gives 0.
		constant(9 + 2 * n, ialu, 0, -3 * n);
		for (int k = 1; k <= n; k++)
			token(ialu, IALU.SUB_32BIT, 8 + k, jumpUnit, 0, 8 + n + k);
		for (int k = 1; k <= n; k++)
			token(jumpUnit, JumpUnit.IFEQ, 8 + n + k, ialu, 1, 8 + 2 * n + k);
		for (int k = 1; k <= n; k++)
			token(ialu, IALU.ADD_32BIT, 8 + 2 * n + k, ialu, 0, 9 + 2 * n + k);
		// The flag zeroes a match read for a null reference at address 0.
		token(ialu, IALU.AND_32BIT, 9 + 3 * n, opStack, 1, 10 + 3 * n);
		push(1, 10 + 3 * n);
	}

	private boolean isAssignable(ClassFile cf, String name) {
		// Ends the climb when there is no superclass.
		if (cf == null)
			return false;
		if (cf.getClassName().equals(name))
			return true;
		for (int i = 0; i < cf.getInterfacesCount(); i++) {
			// Interfaces without an index are skipped.
			int itf = getClassFileIndex(cf.getImplementedInterface(i));
			if (itf >= 0 && isAssignable(getClassFile(itf), name))
				return true;
		}
		return isAssignable(cf.getSuperClass(), name);
	}

	// ****************************************************************************
	// native methods
	// ****************************************************************************

	@Override
	protected void decodeNativeInvoke(int nativeIndex) {
		if (tracer.active())
			tracer.println("<decodeNativeInvoke " + NATIVE_METHODS.get(nativeIndex) + " />");

		// Natives 17..31 are the IOUnit operations 0..14, so both orders must agree.
		if (nativeIndex >= 17 && nativeIndex <= 31) {
			print(nativeIndex - 17);
			return;
		}
		switch (nativeIndex) {
		case 0: // Thread.register(I)V: [this, priority] -> REGTHREAD(this, class, priority)
			// [this, priority] -> [priority, this, this]: one copy sets the heap base, the other
			// goes to port 0, priority to port 2, the class read at [this+0] to port 1.
			token(opStack, StackMemory.SWAP, 0);
			token(opStack, StackMemory.DUP, 0);
			token(opStack, StackMemory.POP, 0, objHeap, 0, 1);
			token(opStack, StackMemory.POP, 0, this, 0, 2);
			token(opStack, StackMemory.POP, 0, this, 2, 2);
			token(objHeap, ObjectHeap.WRITEBASE, 1);
			token(objHeap, ObjectHeap.FASTREAD, 1, this, 1, 2);
			token(this, REGTHREAD, 2);
			break;
		case 2: // Thread.currentThread()
			token(this, CURRTHREADID, 0, this, 1, 1);
			token(this, THREADOBJECT, 1, opStack, 1, 2);
			push(1, 2);
			break;
		case 3: // Thread.getPriority()I, isAlive()Z
		case 6:
			token(opStack, StackMemory.POP, 0, this, 1, 1);
			token(this, nativeIndex == 3 ? GETTHREADPRIORITY : ISALIVE, 1, opStack, 1, 2);
			push(1, 2);
			break;
		case 4: // Thread.setPriority(I)V: SETTHREADPRIORITY(this, priority)
			pop(2, this, 1);
			token(this, SETTHREADPRIORITY, 1);
			break;
		case 1: // Thread.start()
			token(opStack, StackMemory.POP, 0, this, 1, 1);
			token(this, START, 1);
			break;
		case 5: // Thread.yield()
			token(this, YIELD, 0);
			break;
		case 7: // Thread.sleep(J)V: SLEEP(high, low)
			// The low word (top) goes to port 2, the high word to port 1.
			token(opStack, StackMemory.POP, 0, this, 2, 1);
			token(opStack, StackMemory.POP, 0, this, 1, 1);
			token(this, SLEEP, 1);
			break;
		case 10: // Object.wait(J)V: WAIT(this, high, low)
			pop(3, this, 1);
			token(this, WAIT, 1);
			break;
		case 8: // Thread.interrupt(), Object.notify(), notifyAll()
		case 11:
		case 12:
			token(opStack, StackMemory.POP, 0, this, 1, 1);
			token(this, nativeIndex == 8 ? INTERRUPT : nativeIndex == 11 ? NOTIFY : NOTIFYALL, 1);
			break;
		case 9: // Thread.isInterrupted(Z)Z: ISINTERRUPTED(this, clear)
			pop(2, this, 1);
			token(this, ISINTERRUPTED, 1, opStack, 1, 2);
			push(1, 2);
			break;
		case 13: // Object.clone(): a block of size+1 words, the copy (size header first) starts at its second word
			// The original reference is the base at tag 1 and the source of BGET at tag 5; the
			// reference pushed last is the new block plus 1.
			token(opStack, StackMemory.DUP, 0);
			token(opStack, StackMemory.POP, 0, objHeap, 0, 1);
			token(opStack, StackMemory.POP, 0, objHeap, 0, 5);
			token(objHeap, ObjectHeap.WRITEBASE, 1);
			token(objHeap, ObjectHeap.FASTREAD, 1, this, 1, 2);
			token(this, CLONESIZE, 2, ialu, 0, 3);
			constant(3, ialu, 1, 1);
			token(ialu, IALU.ADD_32BIT, 3, objHeap, 1, 4);
			token(objHeap, ObjectHeap.NEW, 4, opStack, 1, 5);
			token(objHeap, ObjectHeap.BGET, 5, objHeap, 1, 8);
			push(1, 5);
			token(opStack, StackMemory.DUP, 5);
			token(opStack, StackMemory.POP, 5, ialu, 0, 6);
			token(opStack, StackMemory.POP, 5, objHeap, 0, 8);
			constant(6, ialu, 1, 1);
			token(ialu, IALU.ADD_32BIT, 6, opStack, 1, 7);
			push(1, 7);
			token(objHeap, ObjectHeap.BPUT, 8);
			break;
		case 14: // Object.hashCode(), System.identityHashCode(Object): the reference
		case 15:
			// No tokens: the reference already on the stack is the result.
			break;
		case 16: // System.currentTimeMillis()
			token(this, CURRENTTIMEMILLIS, 0, opStack, 1, 1);
			push(2, 1);
			break;
		default:
			if (nativeIndex == ARRAYCOPY) {
				// the words of the length elements of dest to the token machine, the second phase copies
				token(opStack, StackMemory.POP, 0, objHeap, 1, 1);
				token(opStack, StackMemory.DUP2, 0);
				token(opStack, StackMemory.POP_BC, 0);
				token(opStack, StackMemory.POP, 0, objHeap, 0, 1);
				token(objHeap, ObjectHeap.ARRAYWORDS, 1, this, 1, 2);
				// The marker, kept by holdInstReg, starts the second phase; instRegOffset 0 keeps
				// the address on this instruction.
				instReg[0] = INVOKENONVIRTUAL_QUICK_P2;
				holdInstReg = true;
				instRegOffset = 0;
			}
			break;
		}
	}

	/**
	 * print/println of PrintStream: the IO unit operation, then the receiver is dropped
	 */
	private void print(int op) {
		switch (op) {
		case IOUnit.PRINTLN:
			// println() takes no argument word.
			token(ioUnit, op, 0);
			break;
		case IOUnit.PRINT_CHAR_ARRAY:
		case IOUnit.PRINTLN_CHAR_ARRAY:
			token(opStack, StackMemory.POP, 0, objHeap, 0, 1);
			token(objHeap, ObjectHeap.BGET, 1, ioUnit, 0, 2);
			token(ioUnit, op, 2);
			break;
		case IOUnit.PRINT_DOUBLE:
		case IOUnit.PRINT_LONG:
		case IOUnit.PRINTLN_DOUBLE:
		case IOUnit.PRINTLN_LONG:
			pop(2, ioUnit, 1);
			token(ioUnit, op, 1);
			break;
		default:
			pop(1, ioUnit, 1);
			token(ioUnit, op, 1);
		}
		// Drops the PrintStream receiver after its arguments.
		token(opStack, StackMemory.POP_BC, 0);
	}

	/**
	 * Second phase of System.arraycopy(src, srcPos, dest, destPos, length) with the length in words
	 * known: the words from src[srcPos] are read onto the operand stack, the last one first, then
	 * written from dest[destPos] (the object heap sets the bases, 2 words per long/double element)
	 */
	private void arraycopy(int length) {
		// src and srcPos set the source base at tag 3, dest and destPos the destination base at
		// tag 5.
		token(opStack, StackMemory.READFTOS, 0, objHeap, 0, 3);
		token(opStack, StackMemory.READTTOS, 0, objHeap, 1, 3);
		token(opStack, StackMemory.READSTOS, 0, objHeap, 0, 5);
		token(opStack, StackMemory.POP, 0, objHeap, 1, 5);
		token(objHeap, ObjectHeap.ELEMENTBASE, 3);
		// Read last word first, so word 0 ends on top and is written first. Length 3: read 2, 1,
		// 0, written 0, 1, 2.
		for (int i = length - 1; i >= 0; i--) {
			constant(4, objHeap, 0, i);
			token(objHeap, ObjectHeap.READ, 4, opStack, 1, 5);
		}
		push(length, 5);
		token(objHeap, ObjectHeap.ELEMENTBASE, 5);
		for (int i = 0; i < length; i++) {
			token(opStack, StackMemory.POP, 5, objHeap, 1, 6);
			// FASTWRITE for the first word, then INCWRITE steps through the rest.
			token(objHeap, i == 0 ? ObjectHeap.FASTWRITE : ObjectHeap.INCWRITE, 6);
		}
	}
}
