package zentaren.java;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import zentaren.statistics.JumpStat;

/**
 * A method with the values of its Code attribute copied out, plus jump statistics, locked
 * sequences and expected class indices per address.
 */
public class Method 
{
	int iAccessFlags;
	String sMethodName;
	String sMethodDescriptor;
	int methodIndex;
	int maxStack;
	int maxLocals;
	long codeLength;
	byte[] code;
	int iExceptionTableLength;
	ExceptionInfo[] eiExceptionInfo;
	int iAttributesCount;
	Attribute[] attributes;
	int numParams;		//calculated from method descriptor using calcParams
	ClassFile classFile;
	boolean resolved = false;
	HashMap<Integer, Integer> expectedClassIndex;
	
	//--- For BLD ---

	// TreeMap of {@link JumpStat} to store the jump-statistics of the method
	TreeMap<Integer, JumpStat> jumps;
	// {@link LinkedList} of integer arrays storing the start and the endpoint 
	// of locked sequences in the byte code
	LinkedList<int[]> lockedSequences;


	boolean invoke = false;
	boolean isNative = false;
	public boolean isNative() { return isNative; }
	float bestPercentage;
	JumpStat bestStat;

	public Method(int access, String name, String descriptor, Attribute[] attributes, ClassFile cf, int methodIndex)
	{
		iAccessFlags = access;
		isNative = (iAccessFlags & ClassFile.ACC_NATIVE) != 0;
		sMethodName = name;
		sMethodDescriptor = descriptor;
		this.attributes = attributes;
		if (attributes != null) iAttributesCount = attributes.length;
		else iAttributesCount = 0;
		classFile = cf;
		this.methodIndex = methodIndex;
		// With no Code attribute, code stays null and the sizes stay 0; if there are several, the
		// last one wins.
		for (int i = 0; i < iAttributesCount; i++)
		{	
			if (attributes[i] != null && attributes[i].getSAttributeName().equals("Code"))
			{
				CodeAttribute codeAttrib = (CodeAttribute)attributes[i];
				maxStack = codeAttrib.getIMaxStack();
				maxLocals = codeAttrib.getIMaxLocals();
				codeLength = codeAttrib.getLCodeLength();
				code = codeAttrib.getCode();
				iExceptionTableLength = codeAttrib.getIExceptionTableLength();
				eiExceptionInfo = codeAttrib.getEiExceptionTable();
			}
		}
		// calcParams calls isStatic, so the access flags must already be set.
		numParams = calcParams(sMethodDescriptor);
		
		//--- For BLD ---
		this.jumps = new TreeMap<Integer, JumpStat>();
		this.lockedSequences = new LinkedList<int[]>();
		this.expectedClassIndex = new HashMap<Integer, Integer>();
	}

	/**
	 * Counts local slots used by parameters. For "(IJ[DLjava/lang/String;)V" on an instance
	 * method: 1 + 2 + 1 + 1, plus 1 for this, gives 6.
	 */
	int calcParams(String descriptor)
	{
		int params = 0;
		for (int i = 0; i < descriptor.length(); i++)
		{
			char ch = descriptor.charAt(i);
			switch(ch)
			{
			// Moving to the last index ends the loop, so the return type is never counted.
			case ')': i = descriptor.length() - 1; break;
			case 'B':
			case 'C':
			case 'F':
			case 'I':
			case 'S':
			case 'Z': params++; break;
			case 'D':
			case 'J': params += 2; break;
			case 'L':
				while (descriptor.charAt(i) != ';') i++;
				params++;
				break;
			case '[':
				while (descriptor.charAt(i) == '[') i++;
				// skip the class name of an object array element type
				if (descriptor.charAt(i) == 'L')
					while (descriptor.charAt(i) != ';') i++;
				params++;
				break;
			default:
			}
		}
		if (!isStatic()) params += 1;
		return params;
	}
	
	//returns array of attributes
	public Attribute[] getAttributes()
	{
		return attributes;
	}
	
	//returns the classFile which the method belongs to
	public ClassFile getClassFile()
	{
		return classFile;
	}
	
	//returns the byte code
	public byte[] getCode()
	{
		return code;
	}

	//replaces the byte code and updates the code length
	public void setCode(byte[] code)
	{
		codeLength = code.length;
		this.code = code;
	}

	/**
	 * 	Returns a pointer on the exception info of the method
	 */
	public ExceptionInfo[] getEiExceptionInfo ()
	{
		return this.eiExceptionInfo;
	}

	// returns length of exception table
	public int getIExceptionTableLength ()
	{
		return this.iExceptionTableLength;
	}
	
	//returns length of code
	public long getCodeLength()
	{
		return codeLength;
	}
	
	//returns access flags
	public int getIAccessFlags()
	{
		return iAccessFlags;
	}
	
	//returns number of attributes to method
	public int getIAttributesCount()
	{
		return iAttributesCount;
	}
	
	//returns maximum number of locals
	public int getMaxLocals()
	{
		return maxLocals;
	}
	
	//returns maximum operand stack
	public int getMaxStack()
	{
		return maxStack;
	}
	
	//returns number of local variables used for parameters
	public int getNumParams()
	{
		return numParams;
	}
	
	//returns descriptor of method
	public String getSMethodDescriptor()
	{
		return sMethodDescriptor;
	}
	
	//returns name of method
	public String getSMethodName()
	{
		return sMethodName;
	}
	
	public void setResolved ()
	{
		resolved = true;
	}
	
	public boolean isResolved ()
	{
		return resolved;
	}
	
	/**
	 * Same as isResolved.
	 * @return true if code of method is patched, otherwise false
	 */
	public boolean codeIsPatched()
	{
		return resolved;
	}
	
	/** ****************************************************************************
	*	Sets the code is patched flag to true. This flag indicates, whether the byte
	*	code is already patched or not.
	*/
	public void setCodePatched ()
	{
		this.resolved = true;
	}

	// returns the four bytes starting at index as a big-endian integer, missing bytes at the end of code are 0
	public int getByteCode(int index)
	{
		int byteNumber = 4;
		// Near the end only the remaining bytes are copied and the rest stay 0; with 6 bytes of
		// code and index 4, two bytes are read. Past the end nothing is copied, and 0 is returned.
		if (this.code.length - 4 <= index) byteNumber = this.code.length - index;
		int[] code = new int[4];
		try
		{
			for (int i = 0; i < byteNumber; i++) code[i] = this.code[index + i];
		}
		catch (IndexOutOfBoundsException e){}
		
		// The masks drop the sign extension from byte to int; without them a byte of 0x80 would
		// set all upper bits.
		int reducedCode =   ((code[0] << 24) & 0xFF000000) | 
                            ((code[1] << 16) & 0x00FF0000) | 
                            ((code[2] << 8) & 0x0000FF00) | 
                            (code[3] & 0x000000FF);
    
		return reducedCode;
	}
	
	//returns byte at address index
	public byte getByte(int index)
	{
		// Reads past the end give 0 instead of throwing.
		return (index < code.length) ? code[index] : 0;
	}
	
	//returns word starting at address index (= integer)
	public int getWord(int index)
	{
		// Clears the low two bits, so index 7 reads the word starting at 4.
		return getByteCode(index & 0xFFFFFFFC);
	}
	
	//return if method is a static method
	public boolean isStatic()
	{
		return ((iAccessFlags & ClassFile.ACC_STATIC) == ClassFile.ACC_STATIC);
	}
	
	public void display(String spaces)
	{
		System.out.println(spaces + "name: " + sMethodName);
		System.out.println(spaces + "descriptor: " + sMethodDescriptor);
		System.out.println(spaces + "max stack: " + getMaxStack() + "  max locals: " + getMaxLocals() + "  code length: " + getCodeLength());
	}
	
	//return index of code attribute, -1 if there is none
	public int getCodeAttributeIndex()
	{
		for (int i = 0; i < iAttributesCount; i++) 
			if (attributes[i] != null && attributes[i].getSAttributeName().equals("Code")) return i;
		return -1;
	}
	
	//return code attribute
	public Attribute getCodeAttribute()
	{
		for (int i = 0; i < iAttributesCount; i++) 
			if (attributes[i] != null && attributes[i].getSAttributeName().equals("Code")) return attributes[i];
		return null;
	}
	
	//sets code attribute
	public void setCodeAttribute(Attribute attrib)
	{
		int index = getCodeAttributeIndex();
		if (index < 0)
			throw new IllegalStateException(sMethodName + sMethodDescriptor + " has no code attribute");
		attributes[index] = attrib;
	}
	
	/**
	 * Same as {@link #isResolved ()}.
	 * @return true if method is patched, otherwise false
	 */
	public boolean isPatched ()
	{
		return this.resolved;
	}

	/**
	 * This method modifies the last byte code for the regime of byte code patching.
	 */
	public void patchLastByteToStopByte ()
	{
		// The byte is overwritten in place; the code length is unchanged.
		code[this.code.length - 1] = (byte) 0xff;
	}
	
	// --- For BLD -------------------------------------------------------------------------------------------------------------------------------

	/**
	 * 	This method stores a jump and its statistics for running this method.
	 * 	If the jump has been stored before, the numbers are only updated, 
	 * 	otherwise a new record is added and linked to its enclosing and enclosed jumps.
	 * 
	 * 	@param t The start address of the jump
	 * 	@param end The end address of the jump
	 * 	@param accu The number of byte codes to add to the jump's accumulator
	 * 	@param classIndex The class index of the jump
	 * 	@param methodIndex The method index of the jump
	 */
	public void recordJump (int t, int end, int accu, int classIndex, int methodIndex)
	{
		// Jumps are keyed by start address. The first call only creates the record; accu and the
		// count are applied only on later calls for the same start.
		JumpStat j = this.jumps.get(t); 

		//add the Jump
		if (j == null) 
		{
			j = new JumpStat(t, end, classIndex, methodIndex);
			//no Jump found, add Jump
			this.jumps.put(t, j);
			Integer i;
			
			//make decisions for predecessor.
			if ((i = this.jumps.lowerKey(t)) != null) 
			{
				JumpStat f = this.jumps.get(i);
				// The nearest lower jump becomes the father only if its range reaches past this
				// start.
				if (f.getEnd() > t)
					j.father(f);
			}
			//make decisions for successors, only one required.
			if((i = this.jumps.higherKey(t)) != null)
			{
				JumpStat c = this.jumps.get(i);
	
				// Only the next higher jump is checked, and it is adopted only if it has no father
				// yet.
				if (c.father() == null && i < end)
					c.father(j);
			}
		}
		else //increase values
		{
			j.inc();
			j.accumulate(accu);
		}
		
		// drop all jumps marked for removal
		Iterator<Integer> it = this.jumps.keySet().iterator();
		while(it.hasNext())
		{
			JumpStat ju = this.jumps.get(it.next());
			if(ju.remove()) 
			{
				System.out.println("removing jump");
				it.remove();
			}
		}
	}
	
	/**
	 *	This method searches for a recorded jump at "pos".
	 * 	Only the start address is used to match the jump.
	 * 
	 * @param pos The jump position
	 * @return The jump statistics recorded at that position, or null.
	 */
	public JumpStat matchAddress(int pos)
	{
		return jumps.get(pos);
	}
	
	/*
	 *	Dumps all recorded jumps in ascending order.
	 */
	public String dumpJumpRecords()
	{
		StringBuilder res = new StringBuilder();
		if (!jumps.isEmpty())
		{
			// With no jumps, no header is written and the result is empty.
			res.append("Jump-Stats for method: "+sMethodName+sMethodDescriptor+" of class "+classFile.getClassName());
		}
		for (int t : this.jumps.keySet())
			res.append("\t" + this.jumps.get(t).dump());
		return res.toString();
	}
	
	public JumpStat getBestJumpStat()
	{
		return bestStat;
	}
	
	public float getBestPercentage()
	{
		return bestPercentage;
	}
	/**
	 *  This method selects the recorded jump with the highest share of executed
	 *  byte codes. All blocked jumps are excluded.
	 *  
	 */
	public void calculateMostEfficientJumpStat (long bcNum) 
	{
		// Reset so a previous best cannot survive; if every jump is blocked or has no share,
		// bestStat stays null.
		this.bestPercentage = 0;
		this.bestStat = null;

		// This adds into the stored accumulators, so each call raises them again.
		calculate_jump(bcNum);

		// select the best of all un-blocked jump stats
		for (JumpStat current : jumps.values())
		{
			if (current.isBlocked()) continue; // ignore blocked jumps
			// calculate percentage of consumption for this jump
			long accu = current.getByteCodeAccu();
			float currper = (float)accu / bcNum;
			// A strict comparison keeps the lowest start address among equal shares.
			if (currper > bestPercentage) 
			{
				bestPercentage = currper;
				bestStat = current;
			}
		}
	}
	
	/**
	 *	Adds the byte code count of every recorded jump, weighted by the father's count,
	 * 	to its father stat (if present), going from the highest start address down.
	 * 
	 * @param bcNum The total number of executed byte codes (not used here)
	 */
	public void calculate_jump(long bcNum)
	{
		// Highest starts first, so a child's share reaches its father before the father passes its
		// own total upward. A father count of 3 and a child accu of 10 add 30.
		Iterator<Integer> it = this.jumps.descendingKeySet().iterator();
		
		while (it.hasNext())
		{
			JumpStat lp = this.jumps.get(it.next());
			
			JumpStat fath = lp.father();
			if(fath != null)
				fath.accumulate(fath.count() * lp.getByteCodeAccu());
		}
	}
	
	/**
	 *	Sets the flag "blocked" for the best jump
	 */
	public void blockBestJump()
	{
		// bestStat must be set by calculateMostEfficientJumpStat first; this and the next two
		// methods throw when it is null.
		this.bestStat.block(); 
	}
	
	public void markBestJump()
	{
		this.bestStat.markToRemove(); 
	}
	
	public void deleteBestJump()
	{
		// Removes the record by its start key; bestStat still refers to it.
		this.jumps.remove(Integer.valueOf(this.bestStat.getStart()));
	}
	// --------------------------------------------------------------------------------
	
	@Override
	public String toString()
	{
		return sMethodName + sMethodDescriptor;
	}
	
	// Method invoked at least once?
	public void setInvoke() { invoke = true; }
	public boolean getInvoke() { return invoke; }
	
	public void addLockedSequence (int start, int end)
	{
		int[] lockedSequence = new int [2];
		lockedSequence[0] = start;
		lockedSequence[1] = end;
		this.lockedSequences.add(lockedSequence);
	}
	
	public boolean isSequenceLocked (int start, int end)
	{
		Iterator<int[]> it = lockedSequences.iterator();
		while (it.hasNext())
		{
			int[] actSequence = it.next();
			// A sequence is locked only when it lies wholly inside a stored range, inclusive at
			// both ends: with [10,20], (12,20) is locked and (5,15) is not.
			if (start >= actSequence[0] & end <= actSequence[1]) return true;
		}
		return false;
	}
	
	public int getMethodIndex()
	{
		return this.methodIndex;
	}
	
	public void setMethodIndex(int i)
	{
		this.methodIndex = i;
	}

	public void addExpectedClass(Integer addr, Integer ci){
		// A later class index for the same address replaces the earlier one.
		expectedClassIndex.put(addr, ci);
	}
	
	public Integer getExpectedClass(Integer addr){
		return expectedClassIndex.get(addr);
	}
}
