/*
 * Parses the body of a LocalVariableTable attribute: a 16-bit count, then that many five-value
 * entries, each turned into a LocalVariableInfo in file order.
 */
package zentaren.java;

import java.io.FileInputStream;
import java.io.IOException;

public class LocalVariableTableAttribute extends Attribute 
{
	int iLocalVariableTableLength;
	LocalVariableInfo[] lviLocalVariableTable;
	
	public LocalVariableTableAttribute(String sAttributeName, long lAttributeLength, FileInputStream file) throws IOException
	{
		this.sAttributeName = sAttributeName;
		this.lAttributeLength = lAttributeLength;
		// The caller has already read the name and length, so the stream must be positioned at the
		// count.
		readAttributeInfo(file);
	}
	/**
	 * @return Returns the iLocalVariableTableLength.
	 */
	public int getILocalVariableTableLength() {
		return iLocalVariableTableLength;
	}

	public LocalVariableInfo[] getLviLocalVariableTable() {
		return lviLocalVariableTable;
	}
	private void readAttributeInfo(FileInputStream file) throws IOException
	{
		// A count of zero gives an empty array and nothing further is read.
		iLocalVariableTableLength = read16Bit(file);
		lviLocalVariableTable = new LocalVariableInfo[iLocalVariableTableLength];
		// The five reads run left to right as start pc, length, name index, descriptor index and
		// slot index, which is the constructor's parameter order; reordering them would swap
		// fields.
		for (int i = 0; i < iLocalVariableTableLength; i++) 
			lviLocalVariableTable[i] = new LocalVariableInfo(
															read16Bit(file),
															 read16Bit(file),
															 read16Bit(file),
															 read16Bit(file),
															 read16Bit(file)
															);
	}
}
