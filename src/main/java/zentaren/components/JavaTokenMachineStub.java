/*
 * Interprets Java bytecode as a token machine. The constructor loads the application's classes,
 * installs a JavaThreadScheduler and makes the first static initializer the starting context.
 * initialize then caches the functional units obtained from c.fuman(). For each instruction,
 * decodeInstruction has a subclass's decodeBytecode buffer its tokens, then appends a finish token
 * that either advances or jumps. The constant-pool helpers return 32-bit entries directly and
 * build 64-bit values from two words.
 */
package zentaren.components;

import java.util.ArrayList;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.Token;
import zentaren.java.ClassReadingException;

public abstract class JavaTokenMachineStub extends TokenMachine
{
	/* Primitive Type definitions */
	public static final int T_BOOLEAN = 4;
	public static final int T_CHAR=5;
	public static final int T_FLOAT=6;
	public static final int T_DOUBLE=7;
	public static final int T_BYTE=8;
	public static final int T_SHORT=9;
	public static final int T_INT=10;
	public static final int T_LONG=11;
	public static final int T_VOID=12;

	/* Zentaren interfaces to components */
	protected StackMemory methStack;
	protected StackMemory opStack;
	protected LocalVarMemory localMem;
	protected IALU ialu;
	protected FALU falu;
   	protected JumpUnit jumpUnit;
	protected ObjectHeap objHeap;
	protected AddressUnit addrUnit;
	protected	ThreadContextMemory tcMem;
	protected IOUnit ioUnit;

	public static IOFacility tracer= IOManager.get().acquiref("interpreter","stdout","stdin");
	public static IOFacility runtimestats= IOManager.get().acquiref("runtimestats","stdout","stdin");

	@Override
	public void initialize() {
		// The unit fields are assigned only here, after the inherited setup, so decoding must not
		// start before initialize has run.
		super.initialize();
		opStack = c.fuman().getOperandStack();
		methStack = c.fuman().getMethodStack();
		ialu = c.fuman().getIALU();
		falu = c.fuman().getFALU();
		localMem = c.fuman().getLocalVarMemory();
		jumpUnit=c.fuman().getJumpUnit();
		objHeap = c.fuman().getObjectHeap();
		addrUnit=c.fuman().getAddressUnit();
		tcMem=c.fuman().getThreadContextMemory();
		ioUnit=c.fuman().getIOUnit();
	}

	public JavaTokenMachineStub(Core c, int chipSize, int priority, String name, ArrayList<String> classpaths,String cname)
			throws ClassNotFoundException, ClassReadingException
	{
		super(c,chipSize,priority, name);
		threadScheduler=new JavaThreadScheduler(c,this);
		// load classes
		ClassLoader cl=new ClassLoader(cname, classpaths);
		classes = cl.loadApplication();
		appClassName=getClassNameFromClassLoadName(cname+".class");
		staticInitializers=cl.getStaticInitializers();

		// More than one static initializer switches synthesis off through the core signal. The
		// first entry is then taken off the list and made the current context, so the list must
		// hold at least one entry; the remaining ones stay in staticInitializers.
		if(staticInitializers.size()>1)
		{
			c.signal("synthesis_off");
		}
		// inject frames for static initializers
		setContext(staticInitializers.get(0).getKey(),staticInitializers.remove(0).getValue(),0);
	}

	protected int numByteCodes=0;

	public long getNumByteCodes() {
		return numByteCodes;
	}

	public void reset()
	{
		numByteCodes=0;
	}
	/**
	 * Print Runtimestats (interpreter part)
	 */
	public void printInterpreterStats(long ticks)
	{
		printTableHeader(runtimestats, "interpreter stats");
		runtimestats.println("ticks       :: "+(ticks));
		runtimestats.println("bcs         :: "+(numByteCodes));
		runtimestats.println("token       :: "+tokenTotal);
		// The ratios use double division, so with zero bytecodes or zero ticks they print as
		// Infinity or NaN instead of throwing.
		runtimestats.println("ticks/bcs   :: "+((double)ticks/(double)numByteCodes));
		runtimestats.println("token/bcs   :: "+((double)tokenTotal/(double)numByteCodes));
		runtimestats.println("token/ticks :: "+((double)tokenTotal/(double)ticks));
	}

	protected abstract void decodeBytecode() throws TokenMachine.Stopped;
	protected abstract void decodeNativeInvoke(int methodIndex);

	/**
	 * Tag counter carried across instructions: after decoding it advances by tagOffset, the finish
	 * token takes that tag, and the counter then moves one past it. For example, currentTag 10
	 * with tagOffset 3 gives a finish token tagged 13 and leaves 14.
	 */
	protected int currentTag=0;
	@Override
	protected void decodeInstruction() throws TokenMachine.Stopped
	{
		tracer.println("<decodeInstruction ir="+TokenMachine.dumpRegister(instReg)+">");
		tagOffset=0;
		try
		{
			decodeBytecode();
		}
		catch(TokenMachine.Stopped e)
		{
			// A stopped decode is traced and rethrown before any finish token is buffered and
			// before currentTag changes.
			tracer.println("</decodeInstruction stopped >");

			throw e;
		}
		// append Finish token
		currentTag=(int)(currentTag+tagOffset);
		bufferToken(this,new Token(currentTag,useExtInstRegOffset? DECODE_JUMP : DECODE_NEXT));
		currentTag++;
		tracer.println("</decodeInstruction iro="+(useExtInstRegOffset? "ext":instRegOffset)+" to="+tagOffset+" >");
	}

	public int getConstantPoolValue_32bit_unres(int classindex,int pos)
	{
		return this.getClassFile(classindex).getCPEIntegerValue1(pos);
	}

	public int getConstantPoolValue_32bit_res(int classindex,int pos)
	{
		return this.getClassFile(classindex).getResolvedConstantPoolValue(pos);
	}

	public long getConstantPoolValue_64bit_unres(int classindex,int pos)
	{
		// The high word is shifted into the upper 32 bits, and the low word is masked so its sign
		// does not spread. High 1 and low -1 give 0x1FFFFFFFF, whereas without the mask the OR
		// would yield -1.
		return ((long)(this.getClassFile(classindex).getCPEIntegerValue1(pos)))<<32 |
			   ((long)(this.getClassFile(classindex).getCPEIntegerValue2(pos)) & 0xFFFFFFFFL);

	}

	public long getConstantPoolValue_64bit_res(int classindex,int pos)
	{
		// A resolved 64-bit value spans two consecutive resolved entries, with pos holding the
		// high word and pos+1 the low word.
		return ( (long) (this.getClassFile(classindex).getResolvedConstantPoolValue(pos)  ) )    <<32 |
 			   ( (long) (this.getClassFile(classindex).getResolvedConstantPoolValue(pos+1)) & 0xFFFFFFFFL);
	}
}
