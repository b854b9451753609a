/*
 * Holds one parsed constant pool entry: a tag plus generic value slots whose meaning depends on
 * the tag.
 */
package zentaren.java;

public class ConstantPoolEntry {
	
	/**
	 * Tag numbers as written in the class file; ClassFile rejects any tag its switch does not
	 * handle.
	 */
	public static final int CONSTANT_Utf8 = 1;
	public static final int CONSTANT_Integer = 3;
	public static final int CONSTANT_Float = 4;
	public static final int CONSTANT_Long = 5;
	public static final int CONSTANT_Double = 6;
	public static final int CONSTANT_Class = 7;
	public static final int CONSTANT_String = 8;
	public static final int CONSTANT_Fieldref = 9;
	public static final int CONSTANT_Methodref = 10;
	public static final int CONSTANT_InterfaceMethodref = 11;
	public static final int CONSTANT_NameAndType = 12;
	
	int cptag;
	String stringValue = null;
	/**
	 * ClassFile's reader never fills this; double constants arrive as two int halves instead.
	 */
	double doubleValue;
	/**
	 * Reference entries keep two pool indexes here; Class and String keep one index; Long and
	 * Double keep the high and low 32 bits; Utf8 keeps the byte length.
	 */
	int integerValue1;
	int integerValue2;
	
	boolean resolved = false;
	
	public ConstantPoolEntry(int tag) {
		cptag = tag;
	}
	
	public int getTag() {
		return cptag;
	}
	
	public void setStringValue(String value) {
		stringValue = value;
	}
	
	public String getStringValue() {
		return stringValue;
	}
	
	public void setDoubleValue(double value) {
		doubleValue = value;
	}
	
	public double getDoubleValue() {
		return doubleValue;
	}
	
	public void setIntegerValue1(int value) {
		integerValue1 = value;
	}
	
	public int getIntegerValue1() {
		return integerValue1;
	}
	
	public void setIntegerValue2(int value) {
		integerValue2 = value;
	}
		
	public int getIntegerValue2() {
		return integerValue2;
	}
	
	public void setIntegerValues(int value1, int value2) {
		integerValue1 = value1;
		integerValue2 = value2;
	}
	
	public void setResolved() {
		resolved = true;
	}
	
	public boolean isResolved() {
		return resolved;
	}
}
