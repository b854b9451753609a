/*
 * Opcode numbers shared by FALU and its variants. They serve as switch labels for operand counts,
 * latencies and results.
 */
package zentaren.components;

/**
 * Values must stay distinct. FALU.getStates lists these fields by reflection, so a new field
 * appears there too.
 */
public interface FALU_const {
	static final int D2L = 0;
	static final int D2I = 1;
	static final int F2L = 2;
	static final int REM_64BIT = 3;
	static final int D2F = 4;
	static final int DCMPL = 5;
	static final int MUL_32BIT = 6;
	static final int F2I = 7;
	static final int SUB_32BIT = 8;
	static final int DCMPG = 9;
	static final int F2D = 10;
	static final int MUL_64BIT = 11;
	static final int SUB_64BIT = 12;
	static final int FCMPL = 13;
	static final int ADD_32BIT = 14;
	static final int NEG_32BIT = 15;
	static final int FCMPG = 16;
	static final int ADD_64BIT = 17;
	static final int NEG_64BIT = 18;
	static final int DIV_32BIT = 19;
	static final int DIV_64BIT = 20;
	static final int REM_32BIT = 21;

}
