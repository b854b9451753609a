/*
 * Operation codes for ThreadContextMemory; each is a switch case label there and must stay
 * distinct.
 */
package zentaren.components;

public interface ThreadContextMemory_const {
	public static final int BURSTREAD = 0;
	public static final int BURSTWRITE = 1;
	public static final int INCFRAMESIZE = 2;
	public static final int INITWRITE = 3;
	public static final int INITREAD = 4;
	public static final int CLEAN = 5;
}
