/*
 * Defines the integer opcodes as int constants numbered 0 to 35, with each number used once. IALU
 * implements this interface so its switch statements can name opcodes without qualification, and
 * its getStates method returns these fields by reflection.
 */
package zentaren.components;

/**
 * The IALU_const interface holds the constant
 * opcodes for integer operations.
 */
public interface IALU_const {

	/**
	 * The values must stay distinct, because IALU uses them as switch case labels and a duplicate
	 * label would not compile; no value in the range 0 to 35 is skipped.
	 */
	public static final int SUB_32BIT = 0;
	public static final int ADD_32BIT = 1;
	public static final int NEG_64BIT = 2;
	public static final int NEG_32BIT = 3;
	public static final int USHR_32BIT = 4;
	public static final int USHR_64BIT = 5;
	public static final int L2I = 6;
	public static final int DIV_64BIT = 7;
	public static final int DIV_32BIT = 8;
	public static final int XOR_64BIT = 9;
	public static final int XOR_32BIT = 10;
	public static final int L2F = 11;
	public static final int C2I = 12;
	public static final int L2D = 13;
	public static final int AND_64BIT = 14;
	public static final int AND_32BIT = 15;
	public static final int S2I = 16;
	public static final int I2S = 17;
	public static final int ADD_64BIT = 18;
	public static final int SUB_64BIT = 19;
	public static final int I2L = 20;
	public static final int SHL_64BIT = 21;
	public static final int SHL_32BIT = 22;
	public static final int SHR_64BIT = 23;
	public static final int SHR_32BIT = 24;
	public static final int LCMP = 25;
	public static final int I2F = 26;
	public static final int I2D = 27;
	public static final int I2C = 28;
	public static final int I2B = 29;
	public static final int OR_64BIT = 30;
	public static final int OR_32BIT = 31;
	public static final int REM_32BIT = 32;
	public static final int REM_64BIT = 33;
	public static final int MUL_32BIT = 34;
	public static final int MUL_64BIT = 35;

}
