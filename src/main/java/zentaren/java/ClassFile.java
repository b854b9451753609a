/*
 * Parses a compiled Java class file from disk into an in-memory model and answers lookups over it.
 * The constructor finds the file and then reads its sections in file order: magic and version,
 * constant pool, class header, interfaces, fields, methods and class attributes. Each later step
 * resolves names through the constant pool, so the pool must be read first. Instance field offsets
 * are assigned while fields are read. A later resolution stage can swap in new field and method
 * tables, a resolved constant pool, a superclass link and interface method tables, and it records
 * its progress in boolean flags.
 */
package zentaren.java;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ClassFile {
	
	/**
	 * Access flag bit masks as laid out in class file access_flags words; several of them apply to
	 * classes, fields and methods alike.
	 */
	public static final int ACC_PUBLIC = 		0x00001;
	public static final int ACC_PRIVATE = 		0x00002;
	public static final int ACC_PROTECTED = 	0x00004;
	public static final int ACC_STATIC = 		0x00008;
	public static final int ACC_FINAL = 		0x00010;
	public static final int ACC_SYNCHRONIZED = 	0x00020;
	public static final int ACC_VOLATILE = 		0x00040;
	public static final int ACC_TRANSIENT = 	0x00080;
	public static final int ACC_NATIVE = 		0x00100;
	public static final int ACC_INTERFACE = 	0x00200;
	public static final int ACC_ABSTRACT = 		0x00400;
	public static final int ACC_STRICT = 		0x00800;	
	
	short majorVersion;
	short minorVersion;
	short constantPoolCount;
	ConstantPoolEntry[] constantPool;
	/**
	 * Sized like constantPool so the indexes line up; a resolution stage fills it through
	 * setResolvedConstantPool.
	 */
	int[] resolvedConstantPool;
	int accessFlags;
	String thisClass;
	String loadName;
	String superClassName = null;
	ClassFile superClass;
	int interfacesCount;
	String[] interfaces;
	/**
	 * One slot per implemented interface; readInterfaces leaves every slot null and
	 * setInterfaceMethodTable fills them later.
	 */
	InterfaceMethodTable[] ifmTable;
	int fieldsCount;
	Field[] fields;
	int methodCount;
	Method[] methods;
	Attribute[] attributes;
	
	/**
	 * Sum of the allocation sizes of this class's own non-static fields, computed in readFields.
	 */
	int allocSize = 0;
	
	/**
	 * Resolution progress flags; setters only ever set them to true and nothing here clears them.
	 */
	boolean resolvedMethods = false;
	boolean resolvedFields = false;
	boolean cpRes = false;
	boolean resolved = false;
	
	// stats
	long invokes;
	/**
	 * Results of the last calculateMostEfficientJumpStatMethod run.
	 */
	float bestPercentage;
	Method bestMethod;
	// stats
	
	public ClassFile(String cname, ArrayList<String> classpaths) throws ClassReadingException {
		// The bare name is tried relative to the working directory first. Each classpath entry is
		// then tried as a plain string prefix, so an entry needs its trailing separator: "lib/"
		// plus "Foo" gives "lib/Foo.class".
		File file = new File(cname + ".class");
		if(!file.exists()) {
			Iterator<String> it = classpaths.iterator();
			while(it.hasNext()) {
				String path = it.next();
				file = new File(path + cname + ".class");
				if(file.exists()) {
					// loadName keeps the name plus extension without the classpath prefix. If no
					// entry matches, loadName stays null and cname has no extension, so opening
					// the file fails below.
					this.loadName = cname + ".class";
					cname = path + cname + ".class";
					break;
				}
			}
		} else {
			cname += ".class";
			this.loadName = cname;
		}
		// These reads must run in this order, because each one consumes the next section of the
		// same stream.
		try (FileInputStream fis = new FileInputStream(cname)) {
			readVersion(fis);
			readConstantPool(fis);
			readClassInformation(fis);
			readInterfaces(fis);
			readFields(fis);
			readMethods(fis);
			attributes = readAttributes(fis);
		} catch (FileNotFoundException e) {
			throw new ClassReadingException("class could not be found: " + cname + ".class");
		} catch (IOException e) {
			throw new ClassReadingException("Could not read file!");
		}
	}
	
	void readVersion(FileInputStream file) throws ClassReadingException, IOException {
		// Every class file starts with the magic number 0xcafebabe, and the minor version comes
		// before the major version in the file.
		if(read32(file) != 0xcafebabe) throw new ClassReadingException("Not a java class file");
		minorVersion = read16(file);
		majorVersion = read16(file);
	}
	
	void readConstantPool(FileInputStream file) throws IOException, ClassReadingException {
		ConstantPoolEntry cpe;
		constantPoolCount = read16(file);
		// Slot 0 is never filled because pool indexes start at 1, so a count of n holds indexes 1
		// to n-1.
		constantPool = new ConstantPoolEntry[constantPoolCount];
		resolvedConstantPool = new int[constantPoolCount];
		for(int i=1;i<constantPoolCount;i++) {
			// read constant pool entry
			byte tag = read8(file);
			cpe = new ConstantPoolEntry(tag);
			// add it
			constantPool[i] = cpe;
			switch(tag) {
				
				case ConstantPoolEntry.CONSTANT_Class:
					cpe.setIntegerValue1(read16(file));
					break;
				case ConstantPoolEntry.CONSTANT_Fieldref:
				case ConstantPoolEntry.CONSTANT_Methodref:
				case ConstantPoolEntry.CONSTANT_InterfaceMethodref:
				case ConstantPoolEntry.CONSTANT_NameAndType:					
					// Java evaluates arguments left to right, so the first 16-bit index read goes
					// into value1.
					cpe.setIntegerValues(read16(file), read16(file));
					break;
				case ConstantPoolEntry.CONSTANT_String:
					cpe.setIntegerValue1(read16(file));
					break;
				case ConstantPoolEntry.CONSTANT_Integer:
				case ConstantPoolEntry.CONSTANT_Float:
					byte[] ifval = new byte[4];
					file.read(ifval, 0, 4);
					// Assembles four big-endian bytes, with the mask stopping sign extension:
					// bytes 00 00 01 2C give 300. Float constants are kept as their raw bit
					// pattern.
					int value = 0;
					for(int k=0;k<4;k++) {
						value = (value << 8);
						value |= ifval[k] & 0x0000000000ff;
					}
					cpe.setIntegerValue1(value);
					break;
				case ConstantPoolEntry.CONSTANT_Long:
				case ConstantPoolEntry.CONSTANT_Double:					
					byte[] dlval = new byte[8];
					file.read(dlval, 0, 8);
					int value1 = 0, value2 = 0;
					// value1 takes the high four bytes. value2 shifts all eight bytes through an
					// int, so only the low four remain: 00 00 00 01 00 00 00 02 gives value1 1 and
					// value2 2.
					for(int k=0;k<8;k++) {
						if(k < 4) value1 = (value1 << 8) | (dlval[k] & 0x0000000000ff);
						value2 = (value2 << 8) | (dlval[k] & 0x0000000000ff);
					}
					// The slot skipped after these entries stays null in constantPool.
					cpe.setIntegerValues(value1, value2);
					// long and double entries take up two slots
					i++;
					break;
				case ConstantPoolEntry.CONSTANT_Utf8:
					byte[] lenval = new byte[2];
					file.read(lenval, 0, 2);
					int length = ((lenval[0] & 0xff) << 8) | (lenval[1] & 0xff);
					byte[] stval = new byte[length];
					file.read(stval, 0, length);
					// integerValue1 holds the encoded byte length, not the character count.
					cpe.setIntegerValue1(length);
					// modified UTF-8, as DataInput reads it after its length
					cpe.setStringValue(new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(lenval), new ByteArrayInputStream(stval))).readUTF());
					break;
					
				default:
					// An unknown tag stops parsing because the size of its payload cannot be
					// known.
					throw new ClassReadingException("Error in constant pool!");
			}
		}
		// constant pool has been read
	}
	
	public int getCPEIntegerValue1(int index) {
		return getCPEntry(index).getIntegerValue1();
	}
	
	public int getCPEIntegerValue2(int index) {
		return getCPEntry(index).getIntegerValue2();
	}
	
	/**
	 * Returns {0, 0} for tags that carry a single value or a string.
	 */
	public int[] getCPEIntegerValues(int index) {
		int[] ret = new int[2];
		ConstantPoolEntry cp = getCPEntry(index);
		switch(cp.getTag()) {
		case ConstantPoolEntry.CONSTANT_Long:
		case ConstantPoolEntry.CONSTANT_Double:		
		case ConstantPoolEntry.CONSTANT_Fieldref:
		case ConstantPoolEntry.CONSTANT_Methodref:
		case ConstantPoolEntry.CONSTANT_InterfaceMethodref:
		case ConstantPoolEntry.CONSTANT_NameAndType:
			ret[0] = cp.getIntegerValue1();
			ret[1] = cp.getIntegerValue2();
		}
		return ret;
	}
	
	/**
	 * Returns null when the entry is not Utf8.
	 */
	public String getCPEUtf8Value(int index) {
		String ret = null;
		ConstantPoolEntry cp = getCPEntry(index);
		if(cp.getTag() == ConstantPoolEntry.CONSTANT_Utf8) ret = cp.getStringValue();
		return ret;
	}
	
	private void readClassInformation(FileInputStream file) throws IOException {
		accessFlags = read16(file); // grab classfile access flags
		int thisClassIndex = read16(file);
		// this_class points to a Class entry whose first value is the index of the Utf8 name, so
		// two lookups are needed.
		int thisClassEntry = getCPEntry(thisClassIndex).getIntegerValue1();
		thisClass = getCPEntry(thisClassEntry).getStringValue(); // set classname
		int superInd = read16(file);
		// A super index of 0 means the class has no superclass, as for java.lang.Object.
		if(superInd != 0) {
			ConstantPoolEntry cp = getCPEntry(superInd);
			superClassName = getCPEntry(cp.getIntegerValue1()).getStringValue();
		} else superClassName = null;
	}
	
	private void readInterfaces(FileInputStream file) throws IOException {
		interfacesCount = read16(file);
		ifmTable = new InterfaceMethodTable[interfacesCount];
		interfaces = new String[interfacesCount];
		for(int i=0;i<interfacesCount;i++) {
			// Each interface index goes through the same two-step lookup as the class name: Class
			// entry, then Utf8 name.
			interfaces[i] = new String(getCPEntry(getCPEntry(read16(file)).getIntegerValue1()).getStringValue());
		}
	}
	
	private void readFields(FileInputStream file) throws IOException {
		// Instance fields get offsets from 1 upward in declaration order, while static fields get
		// no offset or size here. For example, non-static sizes 1 and 2 give offsets 1 and 3 and
		// an allocSize of 3. Only this class's own fields are counted.
		int offset = 1;
		fieldsCount = read16(file);
		fields = new Field[fieldsCount];
		for(int i=0;i<fieldsCount;i++) {
			int access = read16(file);
			String fname = getCPEntry(read16(file)).getStringValue();
			String dname = getCPEntry(read16(file)).getStringValue();
			fields[i] = new Field(access, fname, dname, readAttributes(file));
			if(!zentaren.components.ClassLoader.fieldIsStatic(fields[i])) {
				allocSize += fields[i].getAllocSize();
				fields[i].setOffset(offset);
				offset += fields[i].getAllocSize();
			}
		}
	}
	
	private void readMethods(FileInputStream file) throws IOException {
		methodCount = read16(file);
		methods = new Method[methodCount];
		for(int i=0;i<methodCount;i++) {
			int access = read16(file);
			String sMethodName = getCPEntry(read16(file)).getStringValue();
			String sMethodDesc = getCPEntry(read16(file)).getStringValue();
			// Each method receives its owning class and its position; setMethodTable later
			// renumbers that position.
			methods[i] = new Method(access, sMethodName, sMethodDesc, readAttributes(file), this, i);

		}
	}
	
	private Attribute[] readAttributes(FileInputStream file) throws IOException {
		int iAttribCount;
		int index;
		String sAttribName;
		long length;
		
		iAttribCount = read16(file);
		
		// Returns null rather than an empty array when there are no attributes, so callers must
		// check for null, as display does.
		if(iAttribCount == 0) return null;
		
		Attribute[] attribs = new Attribute[iAttribCount];
		
		for(int i=0;i<iAttribCount;i++) {
			index = read16(file);
			sAttribName = getCPEntry(index).getStringValue();
			length = read32(file);
			// Each recognised attribute constructor reads its own body from the stream.
			// ConstantValue and SourceFile bodies are a single 16-bit index, which is read here.
			if(sAttribName.equals("Code"))				
				attribs[i] = new CodeAttribute(sAttribName, length, file, constantPool);
			if(sAttribName.equals("ConstantValue"))				
				attribs[i] = new ConstantValueAttribute(sAttribName, length, read16(file));
			if(sAttribName.equals("Exceptions"))				
				attribs[i] = new ExceptionsAttribute(sAttribName, length, file);
			if(sAttribName.equals("InnerClasses"))				
				attribs[i] = new InnerClassesAttribute(sAttribName, length, file);
			if(sAttribName.equals("LineNumberTable"))				
				attribs[i] = new LineNumberTableAttribute(sAttribName, length, file);
			if(sAttribName.equals("LocalVariableTable"))				
				attribs[i] = new LocalVariableTableAttribute(sAttribName, length, file);
			if(sAttribName.equals("SourceFile"))				
				attribs[i] = new SourceFileAttribute(sAttribName, length, read16(file));
			if(sAttribName.equals("Synthetic"))				
				attribs[i] = new SyntheticAttribute(sAttribName, length);											
			// Unrecognised attributes are skipped by their declared length so the stream stays
			// aligned on the next entry.
			if(attribs[i] == null)
				file.skip(length);
		}
		return attribs;
	}
	
	/**
	 * Multi-byte values are big-endian, as the class file format requires; operands are evaluated
	 * left to right, so the first byte read is the most significant.
	 */
	private byte read8(FileInputStream file) throws IOException {
		return (byte)file.read();
	}
	
	private short read16(FileInputStream file) throws IOException {
		return (short)((file.read() << 8)|(file.read()));
	}
	
	private int read32(FileInputStream file) throws IOException {
		return (file.read() << 24)|(file.read() << 16)|(file.read() << 8)|(file.read());
	}

	public void display() {
		System.out.println("class name: " + thisClass);
		System.out.println("super class name: " + superClassName);
		System.out.println("java class file version: " + getMajor() + "." + getMinor());
		System.out.println("constant pool entries: " + constantPoolCount);
		System.out.print("implemented interfaces: ");
		if(interfacesCount == 0) System.out.println("none"); else {
			System.out.println();
			for(int i=0;i<interfacesCount;i++) {
				System.out.println("   " + interfaces[i]);
			}
		}
		System.out.print("fields: ");
		if(fieldsCount == 0) System.out.println("none"); else {
			System.out.println();
			for(int i=0;i<fieldsCount;i++) {
				fields[i].display("   ");
			}
		}
		System.out.print("methods: ");
		if(methodCount == 0) System.out.println("none"); else {
			System.out.println();
			for(int i=0;i<methodCount;i++) {
				methods[i].display("   ");
			}
		}
		// The attributes array is null when the class declared none.
		if(attributes != null) {
			System.out.println("attributes: ");
			for(int i=0;i<attributes.length;i++) {
				if(attributes[i] != null) attributes[i].display("");
			}
		}
	}

	public int getMajor() {
		return majorVersion;
	}

	public int getMinor() {
		return minorVersion;
	}

	public ConstantPoolEntry getCPEntry(int i) {
		return constantPool[i];
	}

	public String getClassName() {
		return thisClass;
	}
	
	public String getClassLoadName() {
		return loadName;
	}

	public int getAccessFlags() {
		return accessFlags;
	}

	public String getSuperClassName() {
		return superClassName;
	}

	public int getInterfacesCount() {
		return interfacesCount;
	}

	public String getImplementedInterface(int i) {
		return interfaces[i];
	}
	
	public boolean implementedInterface(String interfaceName) {
		return Arrays.asList(interfaces).contains(interfaceName);
	}

	public int getFieldCount() {
		return fieldsCount;
	}

	public Field getField(int i) {
		return fields[i];
	}
	
	/**
	 * Returns the first field with the given offset, or null if none matches.
	 */
	public Field getFieldByOffset(int offset) {
		for(int i=0;i<fields.length;i++) {
			if(fields[i].getOffset() == offset) return fields[i];
		}
		return null;
	}
	
	/**
	 * Searches this class first and then walks up the superclass chain recursively; that chain
	 * exists only after setSuperClass has been called. Prints the name to standard output on every
	 * call and returns null if nothing matches.
	 */
	public Field getField(String name, String desc) {
		System.out.println(name);
		int c = getFieldCount();
		Field f = null;
		for(int i=0;i<c;i++) {
			f = getField(i);
			if(f.getFieldName().compareTo(name) == 0 && f.getFieldDescriptor().compareTo(desc) == 0) return f;
		}
		
		if(superClass != null) return superClass.getField(name, desc);
		
		return null;
	}

	public int getMethodCount() {
		return methodCount;
	}

	public Method getMethod(int index) {
		return methods[index];
	}

	public Method[] getMethods() {
		return methods;
	}

	public Field[] getFields() {
		return fields;
	}

	public Attribute getAttribute(int i) {
		return attributes[i];
	}
	
	public int getAllocSize() {
		return allocSize;
	}

	public void setAllocSize(int allocSize) {
		this.allocSize = allocSize;
	}

	public ConstantPoolEntry[] getNonResConstantPool() {
		return constantPool;
	}

	public int getConstantPoolCount() {
		return constantPoolCount;
	}

	public int[] getResolvedConstantPool() {
		return resolvedConstantPool;
	}
	
	public void setResolvedConstantPool(int[] newPool) {
		resolvedConstantPool = newPool;
	}

	/**
	 * Unlike getField, this looks only at this class's own fields and throws instead of returning
	 * null.
	 */
	public Field getFieldInfo(String name, String descriptor) throws NoSuchFieldError {
		for(int i=0;i<fields.length;i++) {
			if(fields[i].getFieldDescriptor().equals(descriptor) && fields[i].getFieldName().equals(name)) {
				return fields[i];
			}
		}
		throw new NoSuchFieldError();
	}
	
	/**
	 * Searches only this class's own methods; matching needs both the name and the descriptor.
	 */
	public Method getMethod(String name, String descriptor) throws NoSuchMethodError {
		for(int i=0;i<methods.length;i++) 
			if(methods[i].getSMethodDescriptor().equals(descriptor) && methods[i].getSMethodName().equals(name)) return methods[i];
		throw new NoSuchMethodError("method not found: " + name + descriptor);
	}

	/**
	 * Returns -1 when no field matches.
	 */
	public int getFieldInfoIndex(String name, String descriptor) {
		for(int i=0;i<fields.length;i++) {
			if(fields[i].getFieldDescriptor().equals(descriptor) && fields[i].getFieldName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public int getMethodIndex(String name, String descriptor) {
		for(int i=0;i<methods.length;i++) 
			if(methods[i].getSMethodDescriptor().equals(descriptor) && methods[i].getSMethodName().equals(name)) return i;
		return -1;
	}

	/**
	 * Renumbers each non-null method so its stored index matches its new position in the array.
	 */
	public void setMethodTable(Method[] newTable) {
		methods = new Method[newTable.length];
		methods = newTable;
		methodCount = methods.length;
		for(int i=0;i<methodCount;i++) if(methods[i] != null) methods[i].setMethodIndex(i);
	}

	public void setFieldTable(Field[] newTable) {
		fields = new Field[newTable.length];
		fields = newTable;
		fieldsCount = fields.length;
	}

	public void setResolvedMethods() {
		resolvedMethods = true;
	}

	public boolean getResolvedMethods() {
		return resolvedMethods;
	}

	public void setResolvedFields() {
		resolvedFields = true;
	}

	public boolean getResolvedFields() {
		return resolvedFields;
	}

	public void setConstantPoolResolved() {
		cpRes = true;
	}

	public boolean constantPoolIsResolved() {
		return cpRes;
	}

	public void setResolved() {
		resolved = true;
	}

	public boolean getResolved() {
		return resolved;
	}

	public int getResolvedConstantPoolValue(int index) {
		return resolvedConstantPool[index];
	}

	public int getCPEntryType(int index) {
		return constantPool[index].cptag;
	}

	public int getFieldValue1(int index) {
		return fields[index].getValue1();
	}
	
	public int getFieldValue2(int index) {
		return fields[index].getValue2();
	}

	public ClassFile getSuperClass() {
		return superClass;
	}

	public void setSuperClass(ClassFile superClass) {
		this.superClass = superClass;
	}

	public InterfaceMethodTable getIFMTable(int index) {
		return ifmTable[index];
	}

	public void setInterfaceMethodTable(int index, InterfaceMethodTable ifmTable) {
		this.ifmTable[index] = ifmTable;
	}

	public void incInvokes() {
		invokes++;
	}

	public long getInvokes() {
		return invokes;
	}
	
	public void dumpStats() {
		for(int i=0;i<methodCount;i++) methods[i].dumpJumpRecords();
	}

	public float getBestPercentage() {
		return bestPercentage;
	}

	public Method getBestMethod() {
		return bestMethod;
	}
	
	/**
	 * Strict greater-than keeps the first method on ties. If no method scores above 0, bestMethod
	 * stays null and bestPercentage stays 0.
	 */
	public void calculateMostEfficientJumpStatMethod(long bcNum) {
		float currper;
		bestPercentage = 0f;
		bestMethod = null;
		for(int i=0;i<methods.length;i++) {
			methods[i].calculateMostEfficientJumpStat(bcNum);
			currper = methods[i].getBestPercentage();
			if(currper > bestPercentage) {
				bestPercentage = currper;
				bestMethod = methods[i];
			}
		}
	}

}
