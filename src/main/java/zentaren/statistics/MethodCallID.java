/*
 * Identifies a call site by class index, method index and address, so that two instances holding
 * the same three values are equal and hash alike and can serve as one key in hash-based maps or
 * sets.
 */
package zentaren.statistics;

import zentaren.application.Cli;

/** Object identifying a method call.*/
public class MethodCallID
{
	int currentClassIndex;
	int currentMethodIndex;
	int currentAddr;

	public MethodCallID(int currentClassIndex, int currentMethodIndex, int currentAddr)
	{
		this.currentClassIndex = currentClassIndex;
		this.currentMethodIndex = currentMethodIndex;
		this.currentAddr = currentAddr;	
	}
	
	public int hashCode()
	{
		return Cli.hashCode(Cli.hashCode(currentClassIndex, currentMethodIndex), currentAddr);
	}
	
	public boolean equals(Object obj)
	{
		if (obj instanceof MethodCallID)
		{
			MethodCallID m = (MethodCallID) obj;
			// All three fields must match; null or any non-MethodCallID falls to the else branch
			// and yields false.
			return (currentAddr == m.currentAddr) && (currentClassIndex == m.currentClassIndex) && (currentMethodIndex == m.currentMethodIndex);
		}
		else
			return false;
	}

	public String toString()
	{
		return "MethodCallID: "+currentClassIndex+" "+currentMethodIndex+" "+currentAddr;
	}
}
