/*
 * Parses a method's Exceptions attribute: a 16-bit count followed by that many 16-bit constant
 * pool indexes of the declared exception classes. The stream must sit just past the attribute's
 * name and length when the constructor runs.
 */
package zentaren.java;

import java.io.FileInputStream;
import java.io.IOException;

public class ExceptionsAttribute extends Attribute {
	
	int iNumberOfExceptions;
	int[] iExceptionIndexTable;
	
	public ExceptionsAttribute(String sAttributeName, long lAttributeLength, FileInputStream file) throws IOException {
		this.sAttributeName = sAttributeName;
		this.lAttributeLength = lAttributeLength;
		readAttributeInfo(file);
	}

	public int[] getIExceptionIndexTable() {
		return iExceptionIndexTable;
	}

	public int getINumberOfExceptions() {
		return iNumberOfExceptions;
	}
	
	private void readAttributeInfo(FileInputStream file) throws IOException {
		iNumberOfExceptions = read16Bit(file);
		
		// The table length equals the count read just before, so a count of zero gives an empty
		// array.
		iExceptionIndexTable = new int[iNumberOfExceptions];

		for(int i=0;i<iNumberOfExceptions;i++) {
			iExceptionIndexTable[i] = read16Bit(file);
		}		
	}

}
