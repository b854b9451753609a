/*
 * Holds a SourceFile attribute, whose body is a single index read by the caller and passed in.
 */
package zentaren.java;

public class SourceFileAttribute extends Attribute 
{
	int iSourceFileIndex;
	
	public SourceFileAttribute(String sAttributeName, long lAttributeLength, int iSourceFileIndex)
	{
		this.sAttributeName = sAttributeName;
		this.lAttributeLength = lAttributeLength;
		this.iSourceFileIndex = iSourceFileIndex;
	}

	public int getISourceFileIndex() {
		return iSourceFileIndex;
	}

}
