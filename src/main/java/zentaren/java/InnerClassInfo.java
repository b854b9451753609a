/*
 * Stores one InnerClasses table entry as four 16-bit values (inner class, outer class, inner name
 * and access flags) and hands them back through getters.
 */
package zentaren.java;

public class InnerClassInfo 
{
	int iInnerClassInfoIndex;
	int iOuterClassInfoIndex;
	int iInnerNameIndex;
	int iInnerClassAccessFlags;
	
	/**
	 * Arguments come in the same order that InnerClassesAttribute reads them from the file.
	 */
	public InnerClassInfo(int iInnerClassInfoIndex, int iOuterClassInfoIndex, int iInnerNameIndex, int iInnerClassAccessFlags)
	{
		this.iInnerClassInfoIndex = iInnerClassInfoIndex;
		this.iOuterClassInfoIndex = iOuterClassInfoIndex;
		this.iInnerNameIndex = iInnerNameIndex;
		this.iInnerClassAccessFlags = iInnerClassAccessFlags;
	}

	public int getIInnerClassAccessFlags() {
		return iInnerClassAccessFlags;
	}

	public int getIInnerClassInfoIndex() {
		return iInnerClassInfoIndex;
	}

	public int getIInnerNameIndex() {
		return iInnerNameIndex;
	}

	public int getIOuterClassInfoIndex() {
		return iOuterClassInfoIndex;
	}

}
