/*
 * Holds one parsed field entry of a class file (access flags, name, descriptor and attributes),
 * plus the number of slots it takes, its heap offset and two int words of simulated value that are
 * set later through the setters.
 */
package zentaren.java;

public class Field 
{
	int iAccessFlags;
	String sFieldName;
	String sFieldDescriptor;
	int iAttributesCount;
	Attribute[] attributes;
	
	//A single field allocates one integer, a double or long field allocates two
	int allocSize; 
	
	//the offset field is, for classes and instances, the 
	//offset from the first variable alloc'ed on the heap to
	//this variable 
	int offset;

        //values for simulation
        int value1;
        int value2;
	
	public Field(int access, String fname, String dname, Attribute[] attribs)
	{
		iAccessFlags = access;
		sFieldName = fname;
		sFieldDescriptor = dname;
		attributes = attribs;
		// A null attribute array is kept as null and counted as zero attributes.
		if (attributes != null) iAttributesCount = attributes.length;
		else iAttributesCount = 0;
		// Only descriptors starting with D (double) or J (long) take two slots, so "J" gives 2,
		// while "I" and the array "[J" give 1.
		if (sFieldDescriptor.startsWith(new String("D")) || sFieldDescriptor.startsWith(new String("J"))) allocSize = 2;
		else allocSize = 1;
	}
	
	public int getAccessFlags()
	{
		return iAccessFlags;
	}
	
	public String getFieldName()
	{
		return sFieldName;
	}
	
	public String getFieldDescriptor()
	{
		return sFieldDescriptor;
	}
	
	public int getAttributesCount()
	{
		return iAttributesCount;
	}
	
	public Attribute[] getAttributes()
	{
		return attributes;
	}
	
	public Attribute getAttribute(int index)
	{
		return attributes[index];
	}
	
	public int getAllocSize()
	{
		return allocSize;
	}
	
	public void display(String spaces)
	{
		System.out.println(spaces + "name: " + sFieldName);
		System.out.println(spaces + "descriptor: " + sFieldDescriptor);
		if (attributes != null)
		{
			System.out.println(spaces + "attributes: ");
			// Null entries are skipped, and nested attributes are printed three spaces further in.
			for (int i = 0; i < attributes.length; i++) if (attributes[i] != null) attributes[i].display(spaces + "   ");
		}
	}


        public void setValue1(int newValue) {
            value1 = newValue;
        }

        public int getValue1() { return value1; }

        public void setValue2(int newValue) {
            value2 = newValue;
        }

        public int getValue2() { return value2; }

	/**
	 * The constructor leaves offset at 0, so it is 0 until this is called.
	 */
	public void setOffset(int offset) {
            this.offset = offset;
	}

	public int getOffset() { return offset; }

}
