/*
 * Parses the body of a LineNumberTable attribute: a 16-bit entry count, then pairs of start pc and
 * line number, stored as LineNumberInfo objects in file order.
 */
package zentaren.java;

import java.io.FileInputStream;
import java.io.IOException;

public class LineNumberTableAttribute extends Attribute 
{
	int iLineNumberTableLength;
	LineNumberInfo[] lniLineNumberTable;
	
	public LineNumberTableAttribute(String sAttributeName, long lAttributeLength, FileInputStream file) throws IOException
	{
		this.sAttributeName = sAttributeName;
		this.lAttributeLength = lAttributeLength;
		// The name and length were read by the caller; the rest of the body is read right away.
		readAttributeInfo(file);
	}
	/**
	 * @return Returns the iLineNumberTableLength.
	 */
	public int getILineNumberTableLength() {
		return iLineNumberTableLength;
	}

	public LineNumberInfo[] getLniLineNumberTable() {
		return lniLineNumberTable;
	}
	
	private void readAttributeInfo(FileInputStream file) throws IOException
	{
		iLineNumberTableLength = read16Bit(file);
		// A count of zero leaves an empty table and reads nothing more.
		lniLineNumberTable = new LineNumberInfo[iLineNumberTableLength];
		for (int i = 0; i < iLineNumberTableLength; i++) 
		{
			// The arguments are evaluated left to right, so the first read is the start pc and the
			// second is the line number, which matches the constructor order.
			lniLineNumberTable[i] = new LineNumberInfo(
														read16Bit(file),
														read16Bit(file)
														);
		}
	}
}
