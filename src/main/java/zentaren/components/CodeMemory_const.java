/*
 * Defines shared integer operation codes and a list of native methods as interface constants,
 * which are implicitly public, static and final, so implementing classes can name them without
 * qualification. The codes run 0 to 9, 11 to 22 and 26 to 46, and none repeat, so one switch over
 * an operation value can tell every code apart. NATIVE_METHODS holds JVM-style signatures: a
 * slash-separated class path, a method name and a descriptor such as (I)V for an int argument and
 * void result. Arrays.asList makes the list fixed-size, so adding or removing entries at runtime
 * throws UnsupportedOperationException.
 */
package zentaren.components;

import java.util.Arrays;
import java.util.List;

/**
 * constants used in CodeStructures
 */
public interface CodeMemory_const
{
	// ********************************************************************* constants
	/**
	 * tigs configuration constants
	 */
	public final static int INCADDRESS 				= 0;	
	/**
	 * READADDRESS through READPARAMS follow INCADDRESS in steps of one, and the value 10 after
	 * them is left unassigned before the quick codes start at 11.
	 */
	public final static int READADDRESS 			= 1;	
	public final static int WRITEADDRESS 			= 2;	
	public final static int WRITECURMETHOD 			= 3;	
	public final static int WRITECURCLASS 			= 4;	
	public final static int READCURCLASS 			= 5;	
	public final static int READLOCALS 				= 6;	
	public final static int READCURMETHOD 			= 7;	
	public final static int CLASSSIZE 				= 8;	
	public final static int READPARAMS 				= 9;
	// quick ... constants used in tigs configuration
	public final static int PUTSTATIC_QUICK 			= 11;	
	/**
	 * Plain and quick forms get separate codes: LDC is 13 and LDC_QUICK is 12, LDC2 is 18 and
	 * LDC2_QUICK is 19, so the two forms of one instruction never share a value.
	 */
	public final static int LDC_QUICK 					= 12;
	public final static int LDC 						= 13;
	public final static int PUTSTATIC2_QUICK 			= 14;	
	public final static int INVOKENONVIRTUAL_QUICK 		= 15;
	public final static int INVOKEVIRTUAL_QUICK 		= 16;
	public final static int GETSTATIC_QUICK 			= 17;
	public final static int LDC2 						= 18;	
	public final static int LDC2_QUICK 					= 19;
	public final static int INVOKEINTERFACE 			= 20;
	public final static int GETSTATIC2_QUICK 			= 21;
	// ... quick
	public final static int INCREAD 					= 22;		
	/**
	 * Burst codes start at 26, which leaves 23 to 25 unused after INCREAD at 22.
	 */
	public final static int BURSTREAD					= 26;
	public final static int BURSTWRITE					= 27;
	// ... thread utilities
	public final static int CURRTHREADID 				= 28;
	/**
	 * The thread-id codes sit at 28 and 29, directly below the object-heap codes that begin at 30.
	 */
	public final static int NEXTTHREADID 				= 29;
	/**
	 * constants concerning sub objects of ObjectHeap
	 */
	public final static int MONITORENTER 				= 30;
	public final static int MONITOREXIT 				= 31;
	public final static int THREADOBJECT 				= 32;
	public final static int REGTHREAD 					= 33;
	public final static int START 						= 34;
	public final static int GETTHREADPRIORITY 			= 35;
	public final static int SETTHREADPRIORITY 			= 36;
	public final static int YIELD 						= 37;
	public final static int ISALIVE 					= 38;
	public final static int SLEEP 						= 39;
	public final static int INTERRUPT 					= 40;
	public final static int ISINTERRUPTED 				= 41;
	public final static int WAIT 						= 42;
	public final static int NOTIFY 						= 43;
	public final static int NOTIFYALL 					= 44;
	public final static int CLONESIZE 					= 45;
	/**
	 * CURRENTTIMEMILLIS is the highest code at 46, so a new code above it will not collide with
	 * any value defined here.
	 */
	public final static int CURRENTTIMEMILLIS 			= 46;
	/**
	 * list of shortly-named native methods required
	 */
	public final static List<String> NATIVE_METHODS = Arrays.asList(
		// single-threadutilities
		"java/lang/Thread.register(I)V",
		"java/lang/Thread.start()V",
		"java/lang/Thread.currentThread()Ljava/lang/Thread;",
		"java/lang/Thread.getPriority()I",
		"java/lang/Thread.setPriority(I)V",
		"java/lang/Thread.yield()V",
		"java/lang/Thread.isAlive()Z",
		"java/lang/Thread.sleep(J)V",
		"java/lang/Thread.interrupt()V",
		"java/lang/Thread.isInterrupted(Z)Z",
		"java/lang/Object.wait(J)V",
		"java/lang/Object.notify()V",
		"java/lang/Object.notifyAll()V",
		"java/lang/Object.clone()Ljava/lang/Object;",
		"java/lang/Object.hashCode()I",
		"java/lang/System.identityHashCode(Ljava/lang/Object;)I",
		"java/lang/System.currentTimeMillis()J",
		// for tracing purpose
		"java/io/PrintStream.print(Z)V",
		"java/io/PrintStream.print(C)V",
		"java/io/PrintStream.print([C)V",
		"java/io/PrintStream.print(D)V",
		"java/io/PrintStream.print(F)V",
		"java/io/PrintStream.print(I)V",
		"java/io/PrintStream.print(J)V",
		"java/io/PrintStream.println()V",
		"java/io/PrintStream.println(Z)V",
		"java/io/PrintStream.println(C)V",
		"java/io/PrintStream.println([C)V",
		"java/io/PrintStream.println(D)V",
		"java/io/PrintStream.println(F)V",
		"java/io/PrintStream.println(I)V",
		"java/io/PrintStream.println(J)V",
		"java/lang/System.arraycopy(Ljava/lang/Object;ILjava/lang/Object;II)V",
		"java/io/PrintStream.println(Ljava/lang/String;)V"
		);
}
