/*
 * Parses the body of an InnerClasses attribute: a 16-bit count followed by that many entries of
 * four 16-bit values each.
 */
package zentaren.java;

import java.io.FileInputStream;
import java.io.IOException;

public class InnerClassesAttribute extends Attribute 
{
	int iNumberOfClasses;
	InnerClassInfo[] iciClasses;
	
	public InnerClassesAttribute(String sAttributeName, long lAttributeLength, FileInputStream file) throws IOException
	{
		this.sAttributeName = sAttributeName;
		this.lAttributeLength = lAttributeLength;
		// The name and length are already read, so the stream must sit at the start of the count.
		readAttributeInfo(file);
	}

	public InnerClassInfo[] getIciClasses() {
		return iciClasses;
	}

	/**
	 * @return Returns the iNumberOfClasses.
	 */
	public int getINumberOfClasses() {
		return iNumberOfClasses;
	}

	private void readAttributeInfo(FileInputStream file) throws IOException
	{
		// A count of zero gives an empty array and no further reads.
		iNumberOfClasses = read16Bit(file);
		iciClasses = new InnerClassInfo[iNumberOfClasses];
		// Java evaluates the four read16Bit calls left to right, so each entry gets its values in
		// file order.
		for (int i = 0; i < iNumberOfClasses; i++)
			iciClasses[i] = new InnerClassInfo	(
												read16Bit(file),
												read16Bit(file),
												read16Bit(file),
												read16Bit(file)
												);
	}
}
