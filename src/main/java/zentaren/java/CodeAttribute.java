/*
 * Parses the body of a method's Code attribute from the class file stream: stack and local limits,
 * the bytecode, the exception handler table and nested attributes. Everything is read during
 * construction, so the stream must sit just past the attribute's name and length.
 */
package zentaren.java;

import java.io.FileInputStream;
import java.io.IOException;

public class CodeAttribute extends Attribute {
	
	int iMaxStack;
	int iMaxLocals;
	long lCodeLength;
	byte[] code;
	int iExceptionTableLength;
	ExceptionInfo[] eiExceptionTable;
	int iAttributesCount;
	Attribute[] attributes;
	
	/**
	 * The constant pool is needed only to look up the names of nested attributes.
	 */
	public CodeAttribute(String sAttributeName, long lAttributeLength, FileInputStream file, ConstantPoolEntry[] cpeConstantPool) throws IOException {
		// setting name and length
		this.sAttributeName = sAttributeName;
		this.lAttributeLength = lAttributeLength;
		readAttributeInfo(file, cpeConstantPool);
	}

	// Accessors
	
	public Attribute[] getAttributes() {
		return attributes;
	}

	public byte[] getCode() {
		return code;
	}

	public ExceptionInfo[] getEiExceptionTable() {
		return eiExceptionTable;
	}

	public int getIAttributesCount() {
		return iAttributesCount;
	}

	public int getIExceptionTableLength() {
		return iExceptionTableLength;
	}

	public int getIMaxLocals() {
		return iMaxLocals;
	}

	public int getIMaxStack() {
		return iMaxStack;
	}

	public long getLCodeLength() {
		return lCodeLength;
	}
	
	private void readAttributeInfo(FileInputStream file, ConstantPoolEntry[] cpeConstantPool) throws IOException {
		
	// Values are read in class file order, and each read advances the shared stream.
	iMaxStack = read16Bit(file);
		
		iMaxLocals = read16Bit(file);
		
		lCodeLength = read32Bit(file);
		
		// The 32-bit code length is narrowed to int so it can size the array.
		code = new byte[(int) lCodeLength];

		for(int i=0;i<lCodeLength;i++) {
			code[i] = read8Bit(file);
		}
		
		iExceptionTableLength = read16Bit(file);	
		
		eiExceptionTable = new ExceptionInfo[iExceptionTableLength];
			
		for(int i=0;i<iExceptionTableLength;i++) {
			// Each handler entry is four 16-bit values, read left to right: start pc, end pc,
			// handler pc and catch type.
			eiExceptionTable[i] = new ExceptionInfo(read16Bit(file), read16Bit(file), read16Bit(file), read16Bit(file));		
		}
		
		iAttributesCount = read16Bit(file);		
		// Unlike ClassFile.readAttributes, a count of zero gives an empty array here, not null.
		attributes = new Attribute[iAttributesCount];
		
		for(int i=0;i<iAttributesCount;i++) {
			String sAttributeName = cpeConstantPool[read16Bit(file)].getStringValue();
			long lAttributeLength = read32Bit(file);
			if(sAttributeName.equals("ConstantValue"))				
				attributes[i] = new ConstantValueAttribute(sAttributeName, lAttributeLength, read16Bit(file));
			if(sAttributeName.equals("Exceptions"))				
				attributes[i] = new ExceptionsAttribute(sAttributeName, lAttributeLength, file);
			if(sAttributeName.equals("InnerClasses"))				
				attributes[i] = new InnerClassesAttribute(sAttributeName, lAttributeLength, file);
			if(sAttributeName.equals("LineNumberTable"))				
				attributes[i] = new LineNumberTableAttribute(sAttributeName, lAttributeLength, file);
			if(sAttributeName.equals("LocalVariableTable"))				
				attributes[i] = new LocalVariableTableAttribute(sAttributeName, lAttributeLength, file);
			if(sAttributeName.equals("SourceFile"))				
				attributes[i] = new SourceFileAttribute(sAttributeName, lAttributeLength, read16Bit(file));
			if(sAttributeName.equals("Synthetic"))				
				attributes[i] = new SyntheticAttribute(sAttributeName, lAttributeLength);											
			// Unrecognised nested attributes are skipped by their length so the stream lands on
			// the next entry.
			if(attributes[i] == null)
				file.skip(lAttributeLength);
		}
	}
}
