/*
 * Wraps an interface's class file and its methods array, so that methods can be looked up by name
 * and descriptor or replaced by slot.
 */
package zentaren.java;

public class InterfaceMethodTable 
{
	ClassFile cfInterface;
	Method[] methods;
	
	public InterfaceMethodTable(ClassFile cfInterface)
	{
		this.cfInterface = cfInterface;
		methods = cfInterface.getMethods();
	}
	
	public ClassFile getCFInterface()
	{
		return cfInterface;
	}
	
	/**
	 * Writes into the array stored by the constructor.
	 */
	public void setMethod(int i, Method method)
	{
		methods[i] = method;
	}
	
	public Method getMethod(int i)
	{
		return methods[i];
	}
	
	public int getMethodCount()
	{
		return methods.length;
	}
	
	/**
	 * Both name and descriptor must match, so overloads are told apart; the first match wins, and
	 * -1 means no match.
	 */
	public int getMethodIndex(String sName, String sDescriptor)
	{
		for (int i = 0; i<this.methods.length; i++)
		{
			if (this.methods[i].getSMethodName().equals(sName) && this.methods[i].getSMethodDescriptor().equals(sDescriptor))
			{
				return i;
			}
		}
		return -1;
	}
}
