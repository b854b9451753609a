package zentaren.synth.model;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import zentaren.synth.hw.CPort;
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

	private static final Set<I> MEMWOPS = Collections.unmodifiableSet(EnumSet.of(
			IASTORE, LASTORE, FASTORE, DASTORE, AASTORE, BASTORE, CASTORE, SASTORE,
			PUTFIELD_QUICK, PUTFIELD2_QUICK, PUTSTATIC_QUICK, PUTSTATIC2_QUICK));

	private static final Set<I> MEMOPS;
	static {
		EnumSet<I> ops = EnumSet.of(
				IALOAD, LALOAD, FALOAD, DALOAD, AALOAD, BALOAD, CALOAD, SALOAD,
				GETFIELD_QUICK, GETFIELD_QUICK_ARRAY, GETFIELD2_QUICK, GETSTATIC_QUICK, GETSTATIC2_QUICK);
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
	 * Computes this operation on the values of ins into out.
	 */
	public void calculate(CPort[] ins, CPort out) throws Pagefault {
		throw new UnsupportedOperationException("I.calculate: comes with issue [synth]");
	}
}
