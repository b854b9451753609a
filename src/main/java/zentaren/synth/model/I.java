/*
 * Defines every operation a synthesized array can run and how a processing element evaluates one.
 * Two static sets sort out the heap reads and writes. calculate first reads all input ports. It
 * sends array loads and stores to a memory port and CI_CMP to the heap. Every other operation goes
 * to compute, which works on 32- and 64-bit values and passes floats and doubles as raw bit
 * patterns. negated and LoopGraph.branch both depend on the order in which the constants are
 * declared.
 */
package zentaren.synth.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import zentaren.synth.hw.CPort;
import zentaren.synth.hw.OMemPort;
import zentaren.synth.hw.Pagefault;

/**
 * The operations a synthesized CGRA knows: bytecodes (quick forms included) and synthesis-only operations.
 */
public enum I {
	NOP,
	ACONST_NULL,
	ICONST_M1, ICONST_0, ICONST_1, ICONST_2, ICONST_3, ICONST_4, ICONST_5,
	LCONST_0, LCONST_1,
	FCONST_0, FCONST_1, FCONST_2,
	DCONST_0, DCONST_1,
	BIPUSH, SIPUSH,
	ILOAD, LLOAD, FLOAD, DLOAD, ALOAD,
	ILOAD_0, ILOAD_1, ILOAD_2, ILOAD_3,
	LLOAD_0, LLOAD_1, LLOAD_2, LLOAD_3,
	FLOAD_0, FLOAD_1, FLOAD_2, FLOAD_3,
	DLOAD_0, DLOAD_1, DLOAD_2, DLOAD_3,
	ALOAD_0, ALOAD_1, ALOAD_2, ALOAD_3,
	IALOAD, LALOAD, FALOAD, DALOAD, AALOAD, BALOAD, CALOAD, SALOAD,
	ISTORE, LSTORE, FSTORE, DSTORE, ASTORE,
	ISTORE_0, ISTORE_1, ISTORE_2, ISTORE_3,
	LSTORE_0, LSTORE_1, LSTORE_2, LSTORE_3,
	FSTORE_0, FSTORE_1, FSTORE_2, FSTORE_3,
	DSTORE_0, DSTORE_1, DSTORE_2, DSTORE_3,
	ASTORE_0, ASTORE_1, ASTORE_2, ASTORE_3,
	IASTORE, LASTORE, FASTORE, DASTORE, AASTORE, BASTORE, CASTORE, SASTORE,
	POP, POP2, DUP, DUP_X1, DUP_X2, DUP2, DUP2_X1, DUP2_X2, SWAP,
	IADD, LADD, FADD, DADD,
	ISUB, LSUB, FSUB, DSUB,
	IMUL, LMUL, FMUL, DMUL,
	IDIV, LDIV, FDIV, DDIV,
	IREM, LREM, FREM, DREM,
	INEG, LNEG, FNEG, DNEG,
	ISHL, LSHL, ISHR, LSHR, IUSHR, LUSHR,
	IAND, LAND, IOR, LOR, IXOR, LXOR,
	IINC,
	I2L, I2F, I2D, L2I, L2F, L2D, F2I, F2L, F2D, D2I, D2L, D2F, I2B, I2C, I2S,
	LCMP, FCMPL, FCMPG, DCMPL, DCMPG,
	/**
	 * From IFEQ through GOTO, the constants must stay together in this order. LoopGraph.branch
	 * tests for that range, and negated expects each EQ/NE, LT/GE and GT/LE pair to sit next to
	 * each other.
	 */
	IFEQ, IFNE, IFLT, IFGE, IFGT, IFLE,
	IF_ICMPEQ, IF_ICMPNE, IF_ICMPLT, IF_ICMPGE, IF_ICMPGT, IF_ICMPLE,
	IF_ACMPEQ, IF_ACMPNE,
	GOTO,
	LDC_QUICK, LDC_W_QUICK, LDC2_W_QUICK,
	GETFIELD_QUICK, GETFIELD_QUICK_ARRAY, GETFIELD2_QUICK, PUTFIELD_QUICK, PUTFIELD2_QUICK,
	GETSTATIC_QUICK, PUTSTATIC_QUICK, GETSTATIC2_QUICK, PUTSTATIC2_QUICK,
	INVOKESTATIC_QUICK,
	IINCISTORE,
	CI_CMP,
	INTR_SIN, INTR_COS, INTR_AVRG, INTR_AVRG64, INTR_COLOR_Y, INTR_COLOR_CB, INTR_COLOR_CR;

	/**
	 * Must be declared above the static block, because static initializers run in textual order
	 * and ops.addAll would otherwise get null.
	 */
	private static final Set<I> MEMWOPS = Collections.unmodifiableSet(EnumSet.of(
			IASTORE, LASTORE, FASTORE, DASTORE, AASTORE, BASTORE, CASTORE, SASTORE,
			PUTFIELD_QUICK, PUTFIELD2_QUICK, PUTSTATIC_QUICK, PUTSTATIC2_QUICK));

	private static final Set<I> MEMOPS;
	static {
		EnumSet<I> ops = EnumSet.of(
				IALOAD, LALOAD, FALOAD, DALOAD, AALOAD, BALOAD, CALOAD, SALOAD,
				GETFIELD_QUICK, GETFIELD_QUICK_ARRAY, GETFIELD2_QUICK, GETSTATIC_QUICK, GETSTATIC2_QUICK);
		// Adding the writes makes every memwops() member also a memops() member.
		ops.addAll(MEMWOPS);
		MEMOPS = Collections.unmodifiableSet(ops);
	}

	/**
	 * The heap accesses: each takes a memory port of the CGRA.
	 */
	public static Set<I> memops() {
		return MEMOPS;
	}

	/**
	 * The heap writes, a subset of memops(): each also takes a memory write port.
	 */
	public static Set<I> memwops() {
		return MEMWOPS;
	}

	/**
	 * Computes this operation on the values of ins (by operand position) into out.
	 * Values of 32 bits (floats as their bits) are Integers, longs and doubles (as their bits) are Longs;
	 * a condition gives 1 if it holds, else 0.
	 * Reads all inputs before it writes, so that a Pagefault leaves nothing done.
	 */
	public void calculate(CPort[] ins, CPort out) throws Pagefault {
		Number[] v = new Number[ins.length];
		for (int k = 0; k < ins.length; k++)
			v[k] = ins[k].value();
		switch (this) {
		// The output must be an OMemPort, or the cast throws ClassCastException. The first two
		// inputs are passed on as ints.
		case IALOAD: case FALOAD: case AALOAD: case BALOAD: case CALOAD: case SALOAD: case LALOAD: case DALOAD:
			((OMemPort) out).set(v[0].intValue(), v[1].intValue());
			return;
		// The third input goes on as the same Number, so a long or double store keeps its 64 bits.
		case IASTORE: case FASTORE: case AASTORE: case BASTORE: case CASTORE: case SASTORE: case LASTORE: case DASTORE:
			((OMemPort) out).set(v[0].intValue(), v[1].intValue(), v[2]);
			return;
		case CI_CMP:
			// Compares the heap word that dmaGet returns for the first input with the second
			// input, and gives 0 when they are equal and 1 otherwise.
			out.set(out.pe().getHeap().dmaGet(v[0].intValue(), 0).intValue() == v[1].intValue() ? 0 : 1);
			return;
		default:
			out.set(compute(v));
		}
	}

	private Number compute(Number[] v) {
		// An operation with one input gets b = 0 and lb = 0. For that reason IFEQ on 5 compares 5
		// with 0 and gives 0.
		int a = v[0].intValue(), b = v.length > 1 ? v[1].intValue() : 0;
		long la = v[0].longValue(), lb = v.length > 1 ? v[1].longValue() : 0;
		// Float inputs must be Integers holding raw float bits, because a is reinterpreted and not
		// converted.
		float fa = Float.intBitsToFloat(a), fb = Float.intBitsToFloat(b);
		double da = Double.longBitsToDouble(la), db = Double.longBitsToDouble(lb);
		switch (this) {
		case NOP: case IINCISTORE:
		case ISTORE: case ISTORE_0: case ISTORE_1: case ISTORE_2: case ISTORE_3:
		case FSTORE: case FSTORE_0: case FSTORE_1: case FSTORE_2: case FSTORE_3:
		case ASTORE: case ASTORE_0: case ASTORE_1: case ASTORE_2: case ASTORE_3:
		case LSTORE: case LSTORE_0: case LSTORE_1: case LSTORE_2: case LSTORE_3:
		case DSTORE: case DSTORE_0: case DSTORE_1: case DSTORE_2: case DSTORE_3:
			// NOP, IINCISTORE and the local stores pass their first input through unchanged.
			return v[0];
		case IADD: case IINC: return a + b;
		case ISUB: return a - b;
		case IMUL: return a * b;
		// A zero divisor throws ArithmeticException. Integer.MIN_VALUE / -1 wraps to
		// Integer.MIN_VALUE.
		case IDIV: return a / b;
		case IREM: return a % b;
		case INEG: return -a;
		case ISHL: return a << b;
		case ISHR: return a >> b;
		case IUSHR: return a >>> b;
		case IAND: return a & b;
		case IOR: return a | b;
		case IXOR: return a ^ b;
		case LADD: return la + lb;
		case LSUB: return la - lb;
		case LMUL: return la * lb;
		case LDIV: return la / lb;
		case LREM: return la % lb;
		case LNEG: return -la;
		// The shift count is the int b, and Java uses only its low 6 bits, so 1L << 65 gives 2.
		case LSHL: return la << b;
		case LSHR: return la >> b;
		case LUSHR: return la >>> b;
		case LAND: return la & lb;
		case LOR: return la | lb;
		case LXOR: return la ^ lb;
		// Raw bits are used so that NaN payloads survive the trip back into an Integer.
		case FADD: return Float.floatToRawIntBits(fa + fb);
		case FSUB: return Float.floatToRawIntBits(fa - fb);
		case FMUL: return Float.floatToRawIntBits(fa * fb);
		case FDIV: return Float.floatToRawIntBits(fa / fb);
		case FREM: return Float.floatToRawIntBits(fa % fb);
		case FNEG: return Float.floatToRawIntBits(-fa);
		case DADD: return Double.doubleToRawLongBits(da + db);
		case DSUB: return Double.doubleToRawLongBits(da - db);
		case DMUL: return Double.doubleToRawLongBits(da * db);
		case DDIV: return Double.doubleToRawLongBits(da / db);
		case DREM: return Double.doubleToRawLongBits(da % db);
		case DNEG: return Double.doubleToRawLongBits(-da);
		case I2L: return (long) a;
		// The int is widened to a float before its bits are taken, so 3 becomes the bits of 3.0f
		// and not the value 3.
		case I2F: return Float.floatToRawIntBits(a);
		case I2D: return Double.doubleToRawLongBits(a);
		case L2I: return (int) la;
		case L2F: return Float.floatToRawIntBits(la);
		case L2D: return Double.doubleToRawLongBits(la);
		case F2I: return (int) fa;
		case F2L: return (long) fa;
		case F2D: return Double.doubleToRawLongBits(fa);
		case D2I: return (int) da;
		case D2L: return (long) da;
		case D2F: return Float.floatToRawIntBits((float) da);
		// These narrowings extend the sign or the zero bits back to an int: I2B turns 200 into
		// -56, and I2C turns -1 into 65535.
		case I2B: return (int) (byte) a;
		case I2C: return (int) (char) a;
		case I2S: return (int) (short) a;
		case LCMP: return Long.compare(la, lb);
		// If either operand is NaN, FCMPG gives 1 and FCMPL gives -1. Otherwise both give -1, 0 or
		// 1.
		case FCMPL: case FCMPG: return Float.isNaN(fa) || Float.isNaN(fb) ? (this == FCMPG ? 1 : -1) : (fa < fb ? -1 : fa > fb ? 1 : 0);
		case DCMPL: case DCMPG: return Double.isNaN(da) || Double.isNaN(db) ? (this == DCMPG ? 1 : -1) : (da < db ? -1 : da > db ? 1 : 0);
		// Reference compares use only the int value of each input.
		case IFEQ: case IF_ICMPEQ: case IF_ACMPEQ: return bit(a == b);
		case IFNE: case IF_ICMPNE: case IF_ACMPNE: return bit(a != b);
		case IFLT: case IF_ICMPLT: return bit(a < b);
		case IFGE: case IF_ICMPGE: return bit(a >= b);
		case IFGT: case IF_ICMPGT: return bit(a > b);
		case IFLE: case IF_ICMPLE: return bit(a <= b);
		// The sine is computed in double and rounded to float.
		case INTR_SIN: return Float.floatToRawIntBits((float) Math.sin(fa));
		case INTR_COS: return Float.floatToRawIntBits((float) Math.cos(fa));
		// The sum can overflow int, and the division truncates toward zero: 3 and 4 give 3, and -3
		// and 0 give -1.
		case INTR_AVRG: return (a + b) / 2;
		case INTR_AVRG64: return (la + lb) / 2;
		// Needs a third input, or v[2] throws ArrayIndexOutOfBoundsException. The weighted sum is
		// truncated, so inputs 255, 0 and 0 give 76. For the same inputs, CB gives 84.
		case INTR_COLOR_Y: return (int) (0.299 * a + 0.587 * b + 0.114 * v[2].intValue());
		case INTR_COLOR_CB: return (int) (128 - 0.168736 * a - 0.331264 * b + 0.5 * v[2].intValue());
		case INTR_COLOR_CR: return (int) (128 + 0.5 * a - 0.418688 * b - 0.081312 * v[2].intValue());
		default:
			// Any operation without a case here ends up here. That includes constants, local
			// loads, stack moves and GOTO.
			throw new UnsupportedOperationException(this + " is not executed by a processing element");
		}
	}

	private static Integer bit(boolean b) {
		return b ? 1 : 0;
	}

	/**
	 * @return the branch of the opposite condition, for a conditional branch
	 */
	public I negated() {
		// Picks the first constant of the branch's group by comparing ordinals. XOR 1 on the
		// offset then swaps the two members of each pair. For example, IF_ICMPLT has offset 2,
		// which becomes 3, and that is IF_ICMPGE.
		I base = compareTo(IF_ACMPEQ) >= 0 ? IF_ACMPEQ : compareTo(IF_ICMPEQ) >= 0 ? IF_ICMPEQ : IFEQ;
		return values()[base.ordinal() + ((ordinal() - base.ordinal()) ^ 1)];
	}
}
