package zentaren.statistics;

import zentaren.application.IOManager;

/**
 * Statistics for one jump spanning [addr, end] within the method identified by classIndex and
 * methodIndex.
 */
public class JumpStat
{
	private long loopTicks = 0;	
	private int noInvocations = 0;	
/// addr stores the jump address of this class.	
        private int addr;
/// end stores the limit of this jump [addr, end].	
        private int end;
/// count stores the number of seen jumps.	
        private int count;
/// byteCodeAccu stores the number of op codes executed by this jump.	
        private int byteCodeAccu;
/// localCount stores the old value of (byte code count + local count)	
        private int localCount;

/// pred stores a pointer to the controlling jump which
/// invoked this jump.	
        private JumpStat pred;
/// father stores a pointer to the enclosing loop of that jump.	
        private JumpStat father;
/// decides whether this jump has to be removed	
        private boolean remove;
	
	private boolean blocked = false;
	
	public long getLoopTicks() {
		return loopTicks;
	}
	
	
	public int getNoInvocations() {
		return noInvocations;
	}

	public void incLoopTicks(long loopTicks) {
		this.loopTicks += loopTicks;
		// Every call also counts one invocation, so loopTicks/noInvocations is the average ticks
		// per invocation.
		noInvocations++;
	}
	
	public JumpStat(int start, int endAddr, int classIdx, int methodIdx)
	{		
		addr = start;
		end = endAddr;
		// Starts at 1 because constructing the object records the first jump seen.
		count = 1;
		byteCodeAccu = 0;
		localCount = 0;
		classIndex = classIdx;
		methodIndex = methodIdx;
	}

	/// sets father to the enclosing loop.	
	public void father(JumpStat fatherLoop)
	{ father = fatherLoop; }

	/// returns the enclosing loop.	
	public JumpStat father()
	{ return father; }	

	/// increments the count.	
	public void inc()
	{ count++; }
	
	/// accumulates the number of op codes executed by this jump.	
	public void accumulate(int opcodes)
	{ byteCodeAccu += opcodes; }
	
	/// sets localCount to count.	
	public void setLocal(int value)
	{ localCount = value; }

	/// returns localCount.		
	public int getLocal()
	{ return localCount; }

	/// returns true, if addr >= end.	
	public boolean outside(int addr, int methodIndex)
	{ return addr >= end; }

	public String dump()
	{
		if (father != null)
			return addr + " -> " + end + " " + count +"*, " + byteCodeAccu+" OPCodes Father at "+father.getStart();
		else
			return addr + " -> " + end + " " + count +"*, " + byteCodeAccu+" OPCodes Outer loop";
	}
	
	/// sets the predecessor of this jump.	
	public void setPred(JumpStat pred)
	{ this.pred = pred; }
	
	/// returns the predecessor of this jump.
	public JumpStat getPred()
	{ return pred;}
	   
	/// returns the number of times, the loop was entered.
	public int count()
	{ return count; }
	
	/// returns the number of bytes this jump spans.
	public int getLength()
	{ return end - addr; }
	
	/// returns the number of byte code instructions this
	/// jump controls.
	public int getByteCodeAccu()
	{ return byteCodeAccu; }
	
	/// returns the start addess.
	public int getStart()
	{ return addr; }
	
	/// returns end addr of the loop.
	public int getEnd()
	{ return end; }
	  
	public void markToRemove(){ }

	/// returns whether this class should be removed.
	public boolean remove()
	{ return remove; }

	/** counter for threads executing this method */
	private int threadCount=0;
	/** ClassIndex of this method */
	private int classIndex;
	/** methodIndex of this method */
	private int methodIndex;
	private boolean lastCheck=false;

	public int getClassIndex(){ return classIndex;}

	public int getMethodIndex(){ return methodIndex;}

	/** check if a new thread is spawned or thread leaves method */
	public void checkState(int addr, int classIndex, int methodIndex){
		// Only addresses in this jump's own class and method affect the thread count.
		if(	classIndex==this.classIndex && methodIndex==this.methodIndex){
			if(lastCheck==true){
				// Once a thread has entered at the start address, it counts as leaving at the
				// first address outside [addr, addr+3]. Example: with a start of 100, addresses
				// 100 to 103 keep it inside.
				if(!(addr>=this.addr && addr<=this.addr+3)){
					lastCheck=false;
					threadCount--;
				}
			}else
				if(addr==this.addr){
					lastCheck=true;
					threadCount++;
				}

		}
		// Increments and decrements alternate through lastCheck, so a negative count means that
		// invariant broke.
		if(threadCount<0)
			throw new RuntimeException("threadCount of Loop(Startaddress:"+this.addr+",Endaddress:"+this.end+",classIndex:"+this.classIndex+",methodIndex:"+this.methodIndex+") is"+threadCount);
	}
	/** True if this method can safely be replaced by custom logic
	 * (no Thread is currently executing this Method)
	 */
	public boolean safeToSynthesize(){
		if(threadCount==0)
			return true;
		return false;
	}
	/** returns the number of Threads currently executing this method */
	public int getThreadCount(){
		return threadCount;
	}

	private int lastAddr;
	public int getLastAddr(){
		return lastAddr;
	}
	public void setLastAddr(int lastAddr){
		this.lastAddr=lastAddr;
	}

	public boolean isBlocked()
	{
		return blocked;
	}
	
	public void block()
	{
		// The profile is logged before the flag is set.
		IOManager.get().getf("simio").println("Profile of blocking sequence: "+dump());
		blocked = true;
	}

	public String toString()
	{
		return addr+":"+end + " cnt: "+count;
	}
}
