/*
 * One local-variable table entry kept as five ints: start pc and length of its code range, name
 * index, descriptor index, and local slot index.
 */
package zentaren.java;

public class LocalVariableInfo 
{
	int iStartPC;
	int iLength;
	int iNameIndex;
	int iDescriptorIndex;
	int iIndex;
	
	public LocalVariableInfo(int iStartPC, int iLength, int iNameIndex, int iDescriptorIndex, int iIndex)
	{
		this.iStartPC = iStartPC;
		this.iLength = iLength;
		this.iNameIndex = iNameIndex;
		this.iDescriptorIndex = iDescriptorIndex;
		this.iIndex = iIndex;
	}

	public int getIDescriptorIndex() {
		return iDescriptorIndex;
	}

	public int getIIndex() {
		return iIndex;
	}

	public int getILength() {
		return iLength;
	}

	public int getINameIndex() {
		return iNameIndex;
	}

	public int getIStartPC() {
		return iStartPC;
	}

}
