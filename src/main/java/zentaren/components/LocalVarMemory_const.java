/*
 * Operation numbers that LocalVarMemory switches on and whose fields its getStates reflects over;
 * the values run from 0 to 20 without gaps.
 */
package zentaren.components;

public interface LocalVarMemory_const
{
	public static final int READ = 0;
	public static final int WRITEBASE = 1;
	public static final int READBASE = 2;
	public static final int WRITE = 3;
	public static final int INCREAD = 4;
	public static final int INCWRITE = 5;
	public static final int DECWRITE = 6;
	/**
	 * The numbered READ_ and FASTWRITE_ operations address fixed offsets 0 to 3 from base and
	 * leave the address register unchanged.
	 */
	public static final int READ_3 = 7;
	public static final int READ_2 = 8;
	public static final int READ_1 = 9;
	public static final int READ_0 = 10;
	public static final int FASTREAD = 11;
	public static final int WRITEADDRESS = 12;
	public static final int FASTWRITE_3 = 13;
	public static final int FASTWRITE_2 = 14;
	public static final int FASTWRITE_1 = 15;
	public static final int FASTWRITE_0 = 16;
	public static final int FASTWRITE = 17;
	public static final int BURSTREAD = 18;
	public static final int BURSTWRITE = 19;
	public static final int FRAMESIZE = 20;
}
