/*
 * Records a field's ConstantValue attribute, which holds only the constant pool index of the
 * initial value; the caller reads that index from the stream.
 */
package zentaren.java;

public class ConstantValueAttribute extends Attribute {
	
	int iConstantValueIndex;
	
	public ConstantValueAttribute(String sAttributeName, long lAttributeLength, int iConstantValueIndex) {
		this.sAttributeName = sAttributeName;
		this.lAttributeLength = lAttributeLength;
		this.iConstantValueIndex = iConstantValueIndex;
	}

	public int getIConstantValueIndex() {
		return iConstantValueIndex;
	}

}
