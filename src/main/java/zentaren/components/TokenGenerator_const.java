/*
 * Constants shared by implementing classes: three byte operation codes and two int codes.
 */
package zentaren.components;

public interface TokenGenerator_const {

	public static final byte INVOKENONVIRTUAL_QUICK_P2 = -27;
	public static final byte INVOKENONVIRTUAL_QUICK_SYNC_P2 = -26;
	public static final byte INVOKESTATIC_QUICK_SYNC_P2 = -25;


	public static final int DECODE_NEXT = -16;
	public static final int DECODE_JUMP = -15;

}
