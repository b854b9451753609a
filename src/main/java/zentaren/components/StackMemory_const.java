/*
 * Operation codes for StackMemory, taken from a token's operation field. They serve as switch case
 * labels there, so two equal values would not compile.
 */
package zentaren.components;

public interface StackMemory_const {

	public static final int POP = 0;
	public static final int PUSH = 1;

	public static final int READSTOS = 2;
	public static final int READTTOS = 3;
	public static final int WRITEADDRESS = 4; // sets the stack pointer
	public static final int READADDRESS = 5;
	public static final int BUFFERITOS = 6;

	public static final int DUP2_X2 = 7;
	public static final int DUP2_X1 = 8;
	public static final int DPUSH_1 = 9;
	public static final int LPUSH_1 = 10;
	public static final int DPUSH_0 = 11;
	public static final int LPUSH_0 = 12;
	public static final int POP2_BC = 13;
	public static final int READFTOS = 14;
	public static final int DUP2 = 15;
	public static final int DUP_X2 = 16;
	public static final int DUP_X1 = 17;
	public static final int FPUSH_2 = 18;
	public static final int FPUSH_1 = 19;
	public static final int FPUSH_0 = 20;
	public static final int BUFFERLTOS = 21;
	public static final int PUSHLBUFFER = 22;
	public static final int IPUSH_M1 = 23;
	public static final int APUSH_NULL = 24;
	public static final int IPUSH_5 = 25;
	public static final int IPUSH_4 = 26;
	public static final int PUSHIBUFFER = 27;
	public static final int IPUSH_3 = 28;
	public static final int DUP = 29;
	public static final int IPUSH_2 = 30;
	public static final int IPUSH_1 = 31;
	public static final int IPUSH_0 = 32;
	public static final int POP_BC = 33;
	public static final int SWAP = 34;
	/**
	 * The burst pair moves the whole stack image word by word over several steps, and FRAMESIZE
	 * reports that image's length.
	 */
	public static final int BURSTREAD = 35;
	public static final int BURSTWRITE = 36;
	public static final int FRAMESIZE = 37;

}
