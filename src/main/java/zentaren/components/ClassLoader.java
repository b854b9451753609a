package zentaren.components;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import zentaren.java.ClassFile;
import zentaren.java.ClassReadingException;
import zentaren.java.ConstantPoolEntry;
import zentaren.java.Field;
import zentaren.java.Method;
import zentaren.synth.model.CGRAIntrinsics;

public class ClassLoader {

	/**
	 * T_BOOLEAN through T_LONG equal the atype operand values of the newarray instruction.
	 * patchByteCode compares that operand byte against them directly, so they must not change.
	 * Negated, they also mark primitive array classes in a resolved constant pool.
	 */
	public static final int 	T_BOOLEAN = 4;
	public static final int 	T_CHAR = 5;
	public static final int 	T_FLOAT = 6;
	public static final int 	T_DOUBLE = 7;
	public static final int 	T_BYTE = 8;
	public static final int 	T_SHORT = 9;
	public static final int 	T_INT = 10;
	public static final int 	T_LONG = 11;
	public static final int 	T_VOID = 12;
	
	String               applicationClassName;
	/**
	 * Holds the classpath to be searched during Java .class file loading.
	 */
	ArrayList<String>    classpaths;

	/**
	 * Holds the .class files representations
	 */
	Vector<ClassFile>    classes;

	public ClassLoader(String applicationClassName, ArrayList<String> classpaths) {

		this.applicationClassName = applicationClassName;
		this.classpaths = classpaths;
		this.classes = new Vector<ClassFile>();
	
	}

	
	/**
	 * Loads an application and all referenced classes.
	 * 
	 * @return the loaded classes
	 * @throws ClassNotFoundException
	 * @throws ClassReadingException
	 */
	public Vector<ClassFile> loadApplication() throws ClassNotFoundException, ClassReadingException {
		
		loadClasses(applicationClassName);
		
		return classes;
		
	}
	
	/**
	 * Steps run in a fixed order. generateInvokeSort reorders the class list, so it runs before
	 * anything stores class indices. Method and field tables are built before constant pools,
	 * which resolve into those tables. Bytecode patching reads the resolved pools and the shifted
	 * field offsets. generateSuperClassReferences comes last because the static-initializer prefix
	 * it writes uses opcodes that patching already produced.
	 */
	public void loadClasses(String sClassName) throws ClassNotFoundException, ClassReadingException {

		//Load Main Class
		addClassFile(sClassName);
		//Load If Needed Java's Thread Class
		if (!classIsLoaded("java/lang/Thread")) {
			addClassFile("java/lang/Thread");  // needed by model
		}
		
		//Needed for CodeMemory room determination.
		//Distinguish "Leaf" Classes (that do not invoke any other class) from normal classes.
		generateInvokeSort();
		
		//Resolve all Tables
		//ResolveMethodTable
		resolveMethodTables();
		//Resolve FieldTable
		resolveFieldTables();
		//Resolve Constantpool of each class
		resolveConstantPools();
		//adjust references in bytecode (Integer size refs)
		patchMethodCodeAttributes();
		
		generateSuperClassReferences();

	
	}
	
	public void addClassFile(String sClassName) throws ClassNotFoundException, ClassReadingException {
		
		ClassFile cfile = new ClassFile(sClassName, classpaths);
		// The class is added before its references are loaded, so a reference cycle back to it
		// finds it loaded and stops. Its references are scanned even when the class was already
		// present.
		if (!classIsLoaded(cfile.getClassName())) {
			classes.add(cfile);
		}
		loadReferencedClasses(cfile);
		
	}

	/**
	 * Looks up only classes already loaded and never loads; a negative index gives null.
	 */
	ClassFile getClassFile_preload(int index) {
		if (index >= 0)
			return classes.get(index);
		else
			return null;
	}

	ClassFile getClassFile(int index) {
		return classes.get(index);	
	}
	
	ClassFile getClassFile_preload(String cname) {

		int i = getClassFileIndex_preload(cname);
		if (i >= 0)
			return getClassFile_preload(i);
		else
			return null;
	
	}
	
	/**
	 * Loads the class on demand through getClassFileIndex when it is not present yet.
	 */
	ClassFile getClassFile(String cname) throws ClassNotFoundException, ClassReadingException {

		return getClassFile(getClassFileIndex(cname));

	}
	
	int getClassFileIndex_preload(String cname) {
		
		int cfile = -1;

		for (int i = 0; i < classes.size(); i++) {
			ClassFile cls = classes.get(i);
			if (cls.getClassName().compareTo(cname) == 0)
				return i;
		}

		return cfile;

	}

	/**
	 * Returns the index of the class with the given name, loading the class
	 * if it is not loaded yet.
	 *
	 * @param cname
	 * @return
	 * @throws ClassReadingException 
	 * @throws ClassNotFoundException 
	 */
	int getClassFileIndex(String cname) throws ClassNotFoundException, ClassReadingException {
		
		int cfile = -1;

		for (int i = 0; i < classes.size(); i++) {
			ClassFile cls = classes.get(i);
			if (cls.getClassName().compareTo(cname) == 0)
				return i;
		}

		if (cfile == -1) {
			try {
				addClassFile(cname);
				cfile = classes.size() - 1;
			} catch (ClassNotFoundException e) {
			}
		}
		
		if (cfile == -1) 
			throw new ClassNotFoundException("class could not be found: " + cname + ".class"); 

		return cfile;
	
	}
	
	Method getMethod(int classfileInd, int methodInd) throws ClassNotFoundException {
		return getClassFile(classfileInd).getMethod(methodInd);
	}
	
	Method getMethod(ClassFile classfile, String mname, String mdesc) throws ClassNotFoundException, ClassReadingException {
		
		for (int i = 0; i < classfile.getMethodCount(); i++) {
			if (classfile.getMethod(i).getSMethodName().compareTo(mname) == 0
				&& classfile.getMethod(i).getSMethodDescriptor().compareTo(mdesc) == 0) {
				return classfile.getMethod(i);
			}
		}
		if (classfile.getSuperClassName() == null) 
			return null;
						
		// Walks up the superclass chain and returns null once a class has no superclass.
		classfile = getClassFile(getClassFileIndex(classfile.getSuperClassName()));
		return getMethod(classfile, mname, mdesc);
		
	}
	
	int getMethodIndex(int classfileInd, String mname, String mdesc) {

		ClassFile classfile = getClassFile(classfileInd);
		int meth = -1;
		
		for (int i = 0; i < classfile.getMethodCount(); i++) {
			if (classfile.getMethod(i).getSMethodName().compareTo(mname) == 0
				&& classfile.getMethod(i).getSMethodDescriptor().compareTo(mdesc) == 0) {
						// With several matches, the last one wins; -1 means no match.
						meth = i;
			}
		}

		return meth;
	}
	
	Field getField(int classfileInd, int fieldInd) {	
		return getClassFile(classfileInd).getField(fieldInd);
	}
	
	int getFieldIndex(int classfileInd, String fname, String fdesc) {

		ClassFile classfile = getClassFile(classfileInd);
		int field = -1;
		
		for (int i = 0; i < classfile.getFieldCount(); i++) {
			if (classfile.getField(i).getFieldName().compareTo(fname) == 0
				&& classfile.getField(i).getFieldDescriptor().compareTo(fdesc) == 0) {
						field = i;
			}
		}	
		
		return field;
	}
	
	/**
	 * Loads all classes referenced in the Constant Pool of the given class file.
	 *
	 * @throws ClassReadingException 
	 * @throws ClassNotFoundException 
	 */
	private void loadReferencedClasses(ClassFile cfClassFile) throws ClassNotFoundException, ClassReadingException {

		// local variables
		String   sCPEClassName;
		boolean  loaded;
		boolean  primitive;

		ConstantPoolEntry constantPool[] = cfClassFile.getNonResConstantPool();
				
		int constantPoolCount = cfClassFile.getConstantPoolCount();
		
		// Pool entry 0 is unused in a class file, so the scan starts at 1.
		for (int i = 1; i < constantPoolCount; i++) {

			// Class reference constant found ...
			if (constantPool[i].getTag() == ConstantPoolEntry.CONSTANT_Class) {

				// determine class name and store
				int     nameIndex = constantPool[i].getIntegerValue1();
				sCPEClassName = constantPool[nameIndex].getStringValue();

				primitive = false;

				// if referenced class is an array type
				if (sCPEClassName.substring(0, 1).equals("[")) {

					// Array class names are reduced to the element class between 'L' and ';'.
					// Primitive arrays reduce to an empty name and are not loaded.
					String s = sCPEClassName.substring(sCPEClassName.length()-2, sCPEClassName.length()-1);

					if (s.equals("[")) {
						primitive = true;
					}

					boolean  check = false;
					String   newName = "";
					for (int j = 0; j < sCPEClassName.length(); j++) {
						if (sCPEClassName.substring(j, j + 1).equals(";")) {
							check = false;
						}
						if (check) {
							newName = newName + sCPEClassName.substring(j, j + 1); 
						}
						if (sCPEClassName.substring(j, j + 1).equals("L")) {
							check = true;
						}
					}

					sCPEClassName = newName;
				}

				if (!sCPEClassName.equals(cfClassFile.getClassName())) {
					if (!classIsLoaded(sCPEClassName)) {		// once is enough ...
						if (!primitive) {
							// add application classfile
							loaded = false;
							try {
								addClassFile(sCPEClassName);
							} catch (ClassReadingException cre) {
								// A read failure is retried with each classpath entry prefixed to
								// the name. A ClassNotFoundException is not caught here and
								// propagates.
								for (int index = 0; index < classpaths.size(); index++) {
									try {
										addClassFile(classpaths.get(index) + sCPEClassName);
										loaded = true;
									} catch (ClassReadingException cre1) {
									}
								}
							}
						}
					}
				}

			}

			// double and long entries take two slots
			if (constantPool[i].getTag() == ConstantPoolEntry.CONSTANT_Double || constantPool[i].getTag() == ConstantPoolEntry.CONSTANT_Long) {
				// Long and double entries take two pool slots, so the second slot is skipped
				// rather than read as a tag.
				i++;
			}

		}

	}

	/**
	 * returns true if the classname is present in the loaded classes, else returns false
	 *
	 * @param sClassName
	 * @return
	 */
	private boolean classIsLoaded(String sClassName) {

		ClassFile cfClassFile = null;
		
		cfClassFile = getClassFile_preload(sClassName);

		if (cfClassFile == null)
			return false;
		else
			return true;

	}

	/**
	 * This method returns the full class name of the class implementing the class file name 
	 * given as parameter.
	 * If no match could be found, the load name of the last class is returned.
	 * If more than one class implements the same class file name the value of the first 
	 * match is returned.
	 */
	private String getClassNameFromClassLoadName(String cLoadName) {

		String cName = null;

		Iterator<ClassFile> iter = this.classes.iterator();
		
		while (iter.hasNext()) {
			ClassFile cf = iter.next();
			cName = cf.getClassLoadName();
			if (cName.equals(cLoadName)) {
				return cf.getClassName();
			}
		}

		return cName;
		
	}

	/**
	 * This method returns the number of methods that will overwritten
	 * during inheritance.
	 *
	 * @param superMethods
	 * @param thisMethods
	 * @return
	 */
	private int getMethodOverRiddenCount(Method[] superMethods, Method[] thisMethods) {

		int     iCount = 0;

		for (int i = 0; i < thisMethods.length; i++) {
			for (int j = 0; j < superMethods.length; j++) {
				if (equalNameAndTypeMethods(thisMethods[i], superMethods[j])) {
					if (!superMethods[j].getSMethodName().equals("<init>")) {
						if (!superMethods[j].getSMethodName().equals("<clinit>")) {
							iCount++;
						}
					}
				}
			}
		}

		return iCount;

	}

	/**
	 * This method returns the number of superClass-methods that will be
	 * inherited to the SubClass.
	 *
	 * @param superMethods
	 * @return
	 */
	private int getMethodInheritanceCount(Method[] superMethods) {

		int     iCount = 0;

		for (int i = 0; i < superMethods.length; i++) {
			if (!superMethods[i].getSMethodName().equals("<init>")) {
				if (!superMethods[i].getSMethodName().equals("<clinit>")) {
					iCount++;
				}
			}
		}

		return iCount;

	}

	/**
	 * Returns the number of inherited Fields
	 *
	 * @param superFields
	 * @return
	 */
	private int getFieldInheritanceCount(Field[] superFields) {

		int     iCount = 0;

		for (int i = 0; i < superFields.length; i++) {
			if (fieldIsVisible(superFields[i])) {
				iCount++;
			}
		}

		return iCount;

	}

	/**
	 * Sorts the methods in the Classes methodTable. The methods will be sorted
	 * in a way such that the public and the protected methods are stored
	 * directly one after each other in front of the other methods.
	 *
	 * @param thisMethods
	 * @return
	 */
	private Method[] sortThisMethods(Method[] thisMethods) {
		boolean         ready = true;
		Method            mHelp = null;
		// Swaps the last visible method into the first non-visible slot, so visible methods end up
		// in front. The original order is not kept.
		for (int i = 0; i < thisMethods.length - 1; i++) {
			if (!methodIsVisible(thisMethods[i])) {
				for (int j = thisMethods.length - 1; j > i; j--) {
					if (methodIsVisible(thisMethods[j])) {
						mHelp = thisMethods[i];
						thisMethods[i] = thisMethods[j];
						thisMethods[j] = mHelp;
						j = i;
						ready = false;
					}
				}
				if (ready) {
					i = thisMethods.length;
				}
			}
		}
		return thisMethods;
	}

	/**
	 * sorts the Fields of the class in a way so that the visible once are
	 * placed one after each other
	 *
	 * @param thisFields
	 * @return
	 */
	private Field[] sortThisFields(Field[] thisFields) {
		boolean     ready = true;
		Field       fHelp = null;
		for (int i = 0; i < thisFields.length - 1; i++) {
			if (!fieldIsVisible(thisFields[i])) {
				for (int j = thisFields.length - 1; j > i; j--) {
					if (fieldIsVisible(thisFields[j])) {
						fHelp = thisFields[i];
						thisFields[i] = thisFields[j];
						thisFields[j] = fHelp;
						j = i;
						ready = false;
					}
				}
				if (ready) {
					i = thisFields.length;
				}
			}
		}
		return thisFields;
	}

	/**
	 * determines if the methods have the same Name and Type.
	 *
	 * @param thisMethod
	 * @param superMethod
	 * @return
	 */
	private boolean equalNameAndTypeMethods(Method thisMethod,
		Method superMethod) {

		// variable erzeugen
		String superName = superMethod.getSMethodName();
		String superDescriptor = superMethod.getSMethodDescriptor();
		String thisName = thisMethod.getSMethodName();
		String thisDescriptor = thisMethod.getSMethodDescriptor();

		if (!superName.equals(thisName)) {
			return false;
		}

		if (!superDescriptor.equals(thisDescriptor)) {
			return false;
		}

		return true;
	}

	/**
	 * This method determines if the classfile represents an interface.
	 *
	 * @param cfClassFile
	 * @return
	 */
	public static boolean classIsInterface(ClassFile cfClassFile) {
		int     access = cfClassFile.getAccessFlags();

		if ((access & ClassFile.ACC_INTERFACE) == ClassFile.ACC_INTERFACE) {
			return true;
		}

		return false;
	}

	/**
	 * This method determines if the method has public or protected
	 * access-Rights.
	 *
	 * @param method
	 * @return
	 */
	public static boolean methodIsVisible(Method method) {
		int     access = method.getIAccessFlags();

		if (!((access & ClassFile.ACC_PUBLIC) == ClassFile.ACC_PUBLIC)) {
			if (!((access & ClassFile.ACC_PROTECTED) == ClassFile.ACC_PROTECTED)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * This method determines if the field has public or protected
	 * access-Rights.
	 *
	 * @param field
	 * @return
	 */
	public static boolean fieldIsVisible(Field field) {
		int     access = field.getAccessFlags();

		// A field is excluded only when it is private without public or protected. Fields with no
		// access flag therefore count as visible and are inherited.
		if (!((access & ClassFile.ACC_PUBLIC) == ClassFile.ACC_PUBLIC) && (access & ClassFile.ACC_PRIVATE) == ClassFile.ACC_PRIVATE) {
			if (!((access & ClassFile.ACC_PROTECTED) == ClassFile.ACC_PROTECTED)) {
				return false;
			}
		}

		return true;
	}

	public static boolean fieldIsStatic(Field field) {
		int     access = field.getAccessFlags();

		if ((access & ClassFile.ACC_STATIC) == ClassFile.ACC_STATIC) {
			return true;
		}

		return false;
	}

	/**
	 * Resolve all the method table of all classes
	 *
	 * @throws ClassNotFoundException
	 */
	private void resolveMethodTables() throws ClassNotFoundException, ClassReadingException {
		for (int i = 0; i < classes.size(); i++) {
			// A class can already be resolved through recursion from a subclass, so the flag is
			// checked to avoid building the table twice.
			if (!classes.get(i).getResolvedMethods()) {
				createCompleteMethodTable(i);
			}
		}
	}

	/**
	 * Resolve the field table of all classes.
	 *
	 * @throws ClassNotFoundException
	 */
	private void resolveFieldTables() throws ClassNotFoundException, ClassReadingException {
		for (int i = 0; i < classes.size(); i++) {
			if (!classes.get(i).getResolvedFields()) {
				createCompleteFieldTable(i);
			}
		}
	}

	/**
	 * Resolve the constantPool of all classes
	 *
	 * @throws ClassReadingException 
	 * @throws ClassNotFoundException
	 */
	private void resolveConstantPools() throws ClassNotFoundException, ClassReadingException {
		for (int i = 0; i < classes.size(); i++) {
			if (!classes.get(i).constantPoolIsResolved()) {
				resolveConstantPool(i);
			}
		}
	}

	/**
	 * creates the new MethodTable for the class at the given index
	 *
	 * @param index
	 *
	 * @throws ClassNotFoundException
	 */
	private void createCompleteMethodTable(int index) throws ClassNotFoundException, ClassReadingException {

		ClassFile cfThisClass = getClassFile(index);
		String    sSuperClassName = cfThisClass.getSuperClassName();
		Method[]  mThisMethods = cfThisClass.getMethods();
		int       iThisMethodCount = mThisMethods.length;
		mThisMethods = sortThisMethods(mThisMethods);
		Method[]  mNewMethodTable = new Method[iThisMethodCount];
		int       iOverRiddenCount = 0;
		int       iInheritanceCount = 0;
		int		  iPos = 0;
		if (sSuperClassName != null) {
			ClassFile cfSuperClass = getClassFile(sSuperClassName);
			// The superclass is resolved before its methods are read, so the whole ancestor chain
			// is processed once and top-down.
			if (!cfSuperClass.getResolvedMethods()) {
				createCompleteMethodTable(getClassFileIndex(sSuperClassName));
			}
			Method[]  mSuperMethods = cfSuperClass.getMethods();
			int       iSuperMethodCount = mSuperMethods.length;

			iOverRiddenCount = getMethodOverRiddenCount(mSuperMethods,
					mThisMethods);
			iInheritanceCount = getMethodInheritanceCount(mSuperMethods);
			
			// Constructors and static initializers are not inherited, and each override reuses an
			// inherited slot. Example: a superclass with <init>, a(), b() gives 2 inherited. This
			// class has <init> and b(), so 1 is overridden and there are 2 own methods. The table
			// size is 2 - 1 + 2 = 3: a, this b, <init>.
			int		iNewMethodTableSize = iInheritanceCount - iOverRiddenCount + iThisMethodCount;
			mNewMethodTable = new Method[iNewMethodTableSize];
			int		j = 0;
			while(j < iSuperMethodCount) {
				if (!mSuperMethods[j].getSMethodName().equals("<init>")) {
					if (!mSuperMethods[j].getSMethodName().equals("<clinit>")) {
						mNewMethodTable[iPos] = mSuperMethods[j];
						iPos++;
					}
				}
				j++;
			}
		}

		// Own methods that override nothing are appended after the inherited block.
		int     iPos2 = iInheritanceCount;
		for (int j = 0; j < iThisMethodCount; j++) {
			boolean blnOverwritten = false;
			for (int k = 0; k < iPos; k++) {
				if (equalNameAndTypeMethods(mThisMethods[j],
						mNewMethodTable[k])) {
					// An overriding method takes the superclass method's slot, so it keeps the
					// same index as in the superclass.
					mNewMethodTable[k] = mThisMethods[j];
					blnOverwritten = true;
				}
			}
			if (!blnOverwritten) {
				mNewMethodTable[iPos2] = mThisMethods[j];
				iPos2++;
			}
		}

		// the inherited methods keep their slots: constructors and initializers go last
		List<Method> lMethods = new LinkedList<Method>(), lInits = new LinkedList<Method>();
		for (Method m : mNewMethodTable) {
			(m.getSMethodName().startsWith("<") ? lInits : lMethods).add(m);
		}
		lMethods.addAll(lInits);
		mNewMethodTable = lMethods.toArray(new Method[0]);
		cfThisClass.setMethodTable(mNewMethodTable);
		cfThisClass.setResolvedMethods();
	}

	/**
	 * Creates the FieldTable for the class at the given index in a way so that
	 * all the visible fields of the superclass will be present.
	 *
	 * @param index
	 *
	 * @throws ClassNotFoundException
	 */
	private void createCompleteFieldTable(int index)
		throws ClassNotFoundException, ClassReadingException {
		ClassFile cfThisClass = getClassFile(index);

		String    sSuperClassName = cfThisClass.getSuperClassName();
		Field[]   fThisFields = cfThisClass.getFields();
		int       iThisFieldCount = fThisFields.length;
		fThisFields = sortThisFields(fThisFields);

		int       iInheritanceCount = 0;
		int		  iPos = 0;
		Field[]   fNewFieldTable = new Field[iThisFieldCount];
		if (sSuperClassName != null) {
			ClassFile cfSuperClass = getClassFile(sSuperClassName);
			// The superclass must be complete first, so its allocation size already includes its
			// own ancestors.
			if (!cfSuperClass.getResolvedFields()) {
				createCompleteFieldTable(getClassFileIndex(sSuperClassName));
			}

			Field[]   fSuperFields = cfSuperClass.getFields();
			int       iSuperFieldCount = fSuperFields.length;
			// the superclass's instance fields come first in an object
			for (int j = 0; j < iThisFieldCount; j++) {
				if (!fieldIsStatic(fThisFields[j])) {
					// A subclass object starts with its superclass's instance fields. Own instance
					// fields shift by the superclass allocation size, and static fields are left
					// alone. Example: a superclass size of 8 moves an own field from offset 0 to
					// 8. The class size grows by the same amount. Running this twice for one class
					// would shift twice, which is why the resolved flag is set at the end.
					fThisFields[j].setOffset(fThisFields[j].getOffset() + cfSuperClass.getAllocSize());
				}
			}
			cfThisClass.setAllocSize(cfThisClass.getAllocSize() + cfSuperClass.getAllocSize());
			iInheritanceCount = getFieldInheritanceCount(fSuperFields);
			int		iNewFieldTableSize = iInheritanceCount + iThisFieldCount;
			fNewFieldTable = new Field[iNewFieldTableSize];
			for (int j = 0; j < iSuperFieldCount; j++) {
				if (fieldIsVisible(fSuperFields[j])) {
					fNewFieldTable[iPos] = fSuperFields[j];
					iPos++;
				}
			}
		}

		int     iPos2 = iInheritanceCount;
		for (int j = 0; j < iThisFieldCount; j++) {
			fNewFieldTable[iPos2] = fThisFields[j];
			iPos2++;
		}

		cfThisClass.setFieldTable(fNewFieldTable);
		cfThisClass.setResolvedFields();
	}

	/**
	 * Resolves the constantPool for a specific class.
	 *
	 * @param index
	 *
	 * @throws ClassNotFoundException
	 */
	private void resolveConstantPool(int index) throws ClassNotFoundException, ClassReadingException {

		ClassFile cfClassFile = classes.get(index);

		// werte abfragen
		int constantPoolCount = cfClassFile.getConstantPoolCount();
		ConstantPoolEntry cpeConstantPool[] = cfClassFile.getNonResConstantPool();

		// neuen Pool erzeugen
		int[] resolvedConstantPool = new int[constantPoolCount];

		// Variablen deklarieren
		Method mMethod = null;

		// Abarbeiten der Pool
		for (int i = 1; i < constantPoolCount; i++) {
			switch (cpeConstantPool[i].getTag()) {

				case ConstantPoolEntry.CONSTANT_Integer:
				case ConstantPoolEntry.CONSTANT_Float:
					resolvedConstantPool[i] = cpeConstantPool[i].getIntegerValue1();
					break;

				case ConstantPoolEntry.CONSTANT_Long:
				case ConstantPoolEntry.CONSTANT_Double:
					resolvedConstantPool[i] = cpeConstantPool[i].getIntegerValue1();
					// Long and double constants occupy two pool slots, and both halves are stored
					// in consecutive resolved slots.
					resolvedConstantPool[i+1] = cpeConstantPool[i].getIntegerValue2();
					i++;
					break;

				case ConstantPoolEntry.CONSTANT_Class:
					int cIndex = cpeConstantPool[i].getIntegerValue1();
					String sClassName = cpeConstantPool[cIndex].getStringValue();

					boolean primitive = false;

					if (sClassName.substring(0, 1).equals("[")) {
						boolean  check = false;

						// An array name counts as primitive when its second-to-last character is
						// '['. For example, "[I" and "[[I" are primitive, but
						// "[Ljava/lang/String;" is not and reduces to java/lang/String.
						String s = sClassName.substring(sClassName.length()-2, sClassName.length()-1);

						if (s.equals("[")) {
							primitive = true;
						}

						String newName = "";
						for (int j = 0; j < sClassName.length(); j++) {
							if (sClassName.substring(j, j + 1).equals(";")) {
								check = false;
							}
							if (check) {
								newName = newName + sClassName.substring(j, j + 1); 
							}
							if (sClassName.substring(j, j + 1).equals("L")) {
								check = true;
							}
						}
						sClassName = newName;
					}

					// Classreference
					if (!primitive)
						resolvedConstantPool[i] = getClassFileIndex(sClassName);
					else {
						
						sClassName = cpeConstantPool[cIndex].getStringValue();

						// The last descriptor character selects the T_ code, which is stored
						// negated. For example, "[I" and "[[I" both resolve to -10. An unlisted
						// letter leaves 0.
						String ptype = sClassName.substring(sClassName.length()-1, sClassName.length());
						
						int arraytype = 0;
						
						if (ptype.equals("B")) arraytype = T_BYTE;
						if (ptype.equals("C")) arraytype = T_CHAR;
						if (ptype.equals("D")) arraytype = T_DOUBLE;
						if (ptype.equals("F")) arraytype = T_FLOAT;
						if (ptype.equals("I")) arraytype = T_INT;
						if (ptype.equals("J")) arraytype = T_LONG;
						if (ptype.equals("S")) arraytype = T_SHORT;
						if (ptype.equals("Z")) arraytype = T_BOOLEAN;
						
						// primitive array types are stored as negated type codes
						resolvedConstantPool[i] = arraytype * -1;
						
					}
					
					
					break;

				case ConstantPoolEntry.CONSTANT_Fieldref:
				case ConstantPoolEntry.CONSTANT_Methodref:
				case ConstantPoolEntry.CONSTANT_InterfaceMethodref:
					// Class ablesen
					int cIndex2 = cpeConstantPool[i].getIntegerValue1();
					int cIndex3 = cpeConstantPool[cIndex2].getIntegerValue1();
					String sClassName2 = cpeConstantPool[cIndex3].getStringValue();

					// NameType Index lesen
					int natIndex = cpeConstantPool[i].getIntegerValue2();
					int nIndex = cpeConstantPool[natIndex].getIntegerValue1();
					int dIndex = cpeConstantPool[natIndex].getIntegerValue2();
					String name = cpeConstantPool[nIndex].getStringValue();
					String descriptor = cpeConstantPool[dIndex].getStringValue();

					// ClassFile besorgen
					ClassFile cFile = getClassFile(sClassName2);

					// FieldRef Klasse des Pools
					switch (cpeConstantPool[i].getTag()) {
						case ConstantPoolEntry.CONSTANT_Fieldref:
							Field fiFieldInfo = cFile.getFieldInfo(name, descriptor);
							fiFieldInfo.getAccessFlags();
							// Field and method references resolve to an index into the referenced
							// class's table, not into this pool.
							resolvedConstantPool[i] = cFile.getFieldInfoIndex(name, descriptor);
							break;

						case ConstantPoolEntry.CONSTANT_Methodref:
						case ConstantPoolEntry.CONSTANT_InterfaceMethodref:
							mMethod = cFile.getMethod(name,
								descriptor);
							mMethod.getIAccessFlags();
							resolvedConstantPool[i] = cFile.getMethodIndex(
								name, descriptor);
							break;
					}
					break;
			}
		}

		cfClassFile.setResolvedConstantPool(resolvedConstantPool);
		cfClassFile.setConstantPoolResolved();
	}

	/**
	 * Adjust method bytecodes
	 * (Invocations , field accessors, etc.)
	 */
	private void patchMethodCodeAttributes() throws ClassNotFoundException, ClassReadingException {
		
		// go through all Classfiles
		for (int i = 0; i < classes.size(); i++) {
			ClassFile cfClassFile = classes.get(i);

			// go through every method
			Method[] mMethods = cfClassFile.getMethods();

			for (int j = 0; j < mMethods.length; j++) {
			
				// check if already done
				if (!mMethods[j].isPatched()) {

					// get the methods code field
					byte[] code = mMethods[j].getCode();
					if (code != null) {

						// hack for the clinit's
						if (mMethods[j].getSMethodName().equals("<clinit>")) {
							code[code.length-1] = (byte)0x00;
						}

						code = patchByteCode(code, mMethods[j]);

						// write back code --> store in method
						mMethods[j].setCode(code);
						mMethods[j].setResolved();

					}

				}

			}
		}

	}

	/**
	 * Rewrites opcodes in place and keeps every instruction at its original length. Branch offsets
	 * therefore stay valid, but each replacement operand must fit in the bytes it overwrites. The
	 * index advances by the operand length and the loop adds the final 1.
	 */
	private byte[] patchByteCode(byte[] code, Method method) throws ClassNotFoundException, ClassReadingException {
		ClassFile cfClassFile = method.getClassFile();

		for (int index = 0; index < code.length; index++) {
			switch (code[index]) {
				case (byte) 0xc7:
				case (byte) 0xc6:
				case (byte) 0x99:
				case (byte) 0x9a:
				case (byte) 0x9b:
				case (byte) 0x9c:
				case (byte) 0x9d:
				case (byte) 0x9e:
				case (byte) 0x9f:
				case (byte) 0xa0:
				case (byte) 0xa1:
				case (byte) 0xa2:
				case (byte) 0xa3:
				case (byte) 0xa4:
				case (byte) 0xa5:
				case (byte) 0xa6:
				case (byte) 0xa7:
				case (byte) 0xa8:
				case (byte) 0x84: // iinc
					// 2 byte
					index += 2;
					break;
				case (byte) 0xa9: // ret
					index += 1;
					break;
				case (byte) 0x11: // sipush
					// 3 byte
					index += 2;
					break;
				case (byte) 0x10: // bipush
				case (byte) 0x16: //lload
				case (byte) 0x18: //dload
				case (byte) 0x15: // iload
				case (byte) 0x17: // fload
				case (byte) 0x19: // aload
				case (byte) 0x38: //fstore
				case (byte) 0x3a: //astore
				case (byte) 0x37: //lstore
				case (byte) 0x39: //dstore
				case (byte) 0x36: //istore 
					// 2 byte
					index += 1;
					break;
				case (byte) 0x12: // ldc
					code[index] = (byte) 0xca;
					// 2 byte
					index += 1;
					break;
				case (byte) 0x13: // ldc_w
					code[index] = (byte) 0xcb;
					// 3 byte
					index += 2;
					break;
				case (byte) 0x14: //ldc2_w
					code[index] = (byte) 0xcc;
					// 3 byte
					index += 2;
					break;
				// Padding is measured from the start of the code array. The default word starts at
				// the next multiple of 4 after the opcode. Example: opcode at 5 puts the default
				// at 8, npairs at 12 and pairs at 16. With npairs = 2, index ends at 31, and the
				// loop's increment moves to 32.
				case (byte) 0xab:

					// align index
					index = (index + 4) & ~3;
					// 4 byte
					index += 4;

					// LookupSwitch: <0-3 byte pad>, default-byte, npairs-byte1, npairs-byte2, npairs-byte3, npairs-byte4, 
					//                <<match ,offset>,<match ,offset> ... 8bytes each
					int npairs1 = ((code[index] & 0xFF)<<24) | ((code[index+1] & 0xFF)<<16) | 
									((code[index + 2] & 0xFF)<<8) | (code[index + 3] & 0xFF);
					
					index += 4;
					// 8 byte (4 byte for match, 4 byte for offset)
					index += npairs1 * 8 - 1;
					break;

				// Same alignment as lookupswitch. Example: opcode at 5 puts default at 8, low at
				// 12, high at 16 and offsets at 20. With low = 0 and high = 2 there are three
				// offsets (20..31), so index ends at 31 and the next instruction is at 32.
				case (byte) 0xaa:
					// TableSwitch : <0-3 byte pad>, default-bytes, low-bytes, high-bytes, 
					//                jump offsets (high-low+1 words)

					// align index
					index = (index + 4) & ~3;

					// 4 byte
					index += 4;
					
					int low1 = ((code[index] & 0xFF)<<24) | ((code[index+1] & 0xFF)<<16) | 
								((code[index + 2] & 0xFF)<<8) |  (code[index + 3] & 0xFF);
					
					// 4 byte
					index += 4;
					
					int high1 = ((code[index] & 0xFF)<<24) | ((code[index+1] & 0xFF)<<16) | 
								 ((code[index + 2] & 0xFF)<<8) | (code[index + 3] & 0xFF);
									
					// 4 byte
					index += 4;
					// high-low+1 words
					index += (high1 - low1 + 1) * 4 - 1;
					break;

				case (byte) 0xac: // ireturn
				case (byte) 0xae: // freturn
				case (byte) 0xb0: // areturn
					// synchronized, non-static methods
					if (((method.getIAccessFlags() & ClassFile.ACC_SYNCHRONIZED) != 0)
						&& ((method.getIAccessFlags() & ClassFile.ACC_STATIC) == 0)) {
						// Only synchronized instance methods get the replacement return opcode;
						// static synchronized methods keep the plain return.
						code[index] = (byte) 0xf5;
					}
					break;
				case (byte) 0xad: // lreturn
				case (byte) 0xaf: // dreturn
					if (((method.getIAccessFlags() & ClassFile.ACC_SYNCHRONIZED) != 0)
						&& ((method.getIAccessFlags() & ClassFile.ACC_STATIC) == 0)) {
						code[index] = (byte) 0xf4;
					}
					break;
				case (byte) 0xb1: // return
					if (((method.getIAccessFlags() & ClassFile.ACC_SYNCHRONIZED) != 0)
						&& ((method.getIAccessFlags() & ClassFile.ACC_STATIC) == 0)) {
						code[index] = (byte) 0xf6;
					}
					break;

				case (byte) 0xb2: // getstatic
				case (byte) 0xb3: // putstatic

					// get pool index
					int statfield_cpindex = ((code[index + 1] & 0xFF) << 8) | (code[index + 2] & 0xFF);
					// index to cp_info
					int class_cpindex = cfClassFile.getCPEIntegerValue1(statfield_cpindex);
					// index to class name
					int classname_cpindex = cfClassFile.getCPEIntegerValue1(class_cpindex);
					// get class file index
					int classindex = getClassFileIndex(cfClassFile.getCPEUtf8Value(classname_cpindex));

					// The static operand becomes one byte of class index and one byte of
					// field-table index, replacing the two-byte pool index.
					int statfield_field_index = cfClassFile.getResolvedConstantPoolValue(statfield_cpindex);
					String getstatic_descriptor = getClassFile(classindex).getField(statfield_field_index).getFieldDescriptor();

					//check field type
					if (getstatic_descriptor.equals ("D") || getstatic_descriptor.equals ("J")) {
						if (code [index] == (byte)0xb2)
							code [index] = (byte)0xd4;
						if (code [index] == (byte)0xb3)
							code [index] = (byte)0xd5;
					} else {
						char [] testchar1 = new char[1];
						testchar1 [0] = getstatic_descriptor.charAt (0);

						if (new String (testchar1).equals ("[")) {
							if (code [index] == (byte)0xb2)
								code [index] = (byte)0xe3;
							if (code [index] == (byte)0xb3)
								code [index] = (byte)0xe4;
						} else {
							if (code [index] == (byte)0xb2)
								code [index] = (byte)0xd2;
							if (code [index] == (byte)0xb3)
								code [index] = (byte)0xd3;
						}
					}

					// store class index and field index
					code[index + 1] = (byte)classindex;
					code[index + 2] = (byte)statfield_field_index;

					index += 2;

					break;
				case (byte) 0xb4: // getfield
					
					// get pool index
					int field_cpindex2 = ((code[index + 1] & 0xFF) << 8) | (code[index + 2] & 0xFF);
					// index to cp_info
					int cpe_index_class2 = cfClassFile.getCPEIntegerValue1(field_cpindex2);
					// index to class name
					int cpe_index_classname2 = cfClassFile.getCPEIntegerValue1(cpe_index_class2);
					// get class name
					String cpe_classname2 = cfClassFile.getCPEUtf8Value(cpe_index_classname2);
					// get class file
					
					ClassFile cf2 = getClassFile(cpe_classname2);
					
					// Instance field accesses are rewritten to carry the field's offset rather
					// than its index. That offset already includes the superclass's allocation
					// size added in createCompleteFieldTable.
					int field_field_index2 = cfClassFile.getResolvedConstantPoolValue (field_cpindex2);
					String getfield_descriptor2 = cf2.getField(field_field_index2).getFieldDescriptor();
					
					//check field type
					if (getfield_descriptor2.equals ("D") || getfield_descriptor2.equals ("J"))
						code [index] = (byte)0xd0;
					else {
					//int type
				    char [] testchar = new char[1];
					testchar [0] = getfield_descriptor2.charAt (0);
					
					if (new String (testchar).equals ("[") || new String (testchar).equals ("L"))
						code [index] = (byte)0xce;
					else code [index] = (byte)0xcd; //int or other type
				
					}
				 
					//get index
					int field_field_offset2 = cf2.getField(field_field_index2).getOffset();
			
				 	// store short variant
					code[index + 1] = (byte)(field_field_offset2 >> 8);
					code[index + 2] = (byte)(field_field_offset2 & 0xFF);
					
					index += 2;
					
					break;
				case (byte) 0xb5: //putfield
					
					// get pool index
					int field_cpindex = ((code[index + 1] & 0xFF) << 8) | (code[index + 2] & 0xFF);
					// index to cp_info
					int cpe_index_class = cfClassFile.getCPEIntegerValue1(field_cpindex);
					// index to class name 
					int cpe_index_classname = cfClassFile.getCPEIntegerValue1(cpe_index_class);
					// get class name
					String cpe_classname = cfClassFile.getCPEUtf8Value(cpe_index_classname);
					// get class file
										
					ClassFile cf = getClassFile(cpe_classname);
					
					int field_field_index = cfClassFile.getResolvedConstantPoolValue (field_cpindex);
					String getfield_descriptor = cf.getField(field_field_index).getFieldDescriptor();
					
					//check field type
					if (getfield_descriptor.equals ("D") || getfield_descriptor.equals ("J")) {
						if (code [index] == (byte)0xb5)
							code [index] = (byte)0xd1;
					} else 
					 if (code [index] == (byte)0xb5) {
					//int type
					 char [] testchar = new char[1];
					 testchar [0] = getfield_descriptor.charAt (0);
				
					 if (new String (testchar).equals ("[") || new String (testchar).equals ("L"))
						code [index] = (byte)0xed;
					 else code [index] = (byte)0xcf; //int or other type
					 }
					//get index
					int field_field_offset = cf.getField(field_field_index).getOffset();
					
					 // store short variant
					code[index + 1] = (byte)(field_field_offset >> 8);
					code[index + 2] = (byte)(field_field_offset & 0xFF);
					
					index += 2;
				
					break;
				case (byte) 0xb9: //invokeinterface
					index += 4;
					break;
				case (byte) 0xb6: // invokevirtual
					int invokevirtual_cpindex = ((code[index + 1] & 0xFF) << 8) | (code[index + 2] & 0xFF);
					// The resolved value of a Methodref is the method's index in the referenced
					// class's merged method table. It depends on resolveConstantPools having run.
					short iMethodIndex_invokevirtual = (short) cfClassFile.getResolvedConstantPoolValue(invokevirtual_cpindex);
					
					// The first value of the Methodref is its Class entry; that entry's resolved
					// value is the index into classes.
					int iClassIndex =  cfClassFile.getResolvedConstantPoolValue(cfClassFile.getCPEntry(invokevirtual_cpindex).getIntegerValue1());
					
					short iParamWords_invokevirtual = (short) (classes.get(iClassIndex)).getMethod(iMethodIndex_invokevirtual).getNumParams();
					
					if (classes.get(iClassIndex).getMethod(iMethodIndex_invokevirtual).isNative()) {
						
						// A native method found in NATIVE_METHODS is fully rewritten here, and the
						// instruction is finished. Otherwise the normal invoke patching below
						// still applies.
						if (patchNative(iClassIndex, iMethodIndex_invokevirtual, code, index)) {
							index += 2;
						
							break;
						}
					}

					// only short variant is patched
					if ((iParamWords_invokevirtual < 0x100)
						&& (iMethodIndex_invokevirtual < 0x100)) {
						// Reached only when the parameter word count and the method index both fit
						// in one byte. Otherwise the instruction keeps its standard opcode and
						// constant pool operand. Calls on java/lang/Object use the
						// class-and-method form instead of the parameter-count form.
						if (!getClassFile(iClassIndex).getClassName().equals("java/lang/Object")) {
							if (isSynchronizedMethod(iClassIndex, iMethodIndex_invokevirtual))
								code[index] = (byte)0xfa;
							else code[index] = (byte)0xd6;
							
							code[index + 1] = (byte)iParamWords_invokevirtual;
							code[index + 2] = (byte)iMethodIndex_invokevirtual;
							//only for invokevirtual	
							method.addExpectedClass(index, iClassIndex);
							
						} else {
							code[index] = (byte)0xd7;
							code[index + 1] = (byte)iClassIndex;
							code[index + 2] = (byte)iMethodIndex_invokevirtual;
						}
					}
					index += 2;
					break;
				case (byte) 0xb7: // invokespecial
				case (byte) 0xb8: // invokestatic
					
					int invoke_cpindex = ((code[index + 1] & 0xFF) << 8) | (code[index + 2] & 0xFF);
					
					int cpe_index_class3 = cfClassFile.getResolvedConstantPoolValue(cfClassFile.getCPEntry(invoke_cpindex).getIntegerValue1());
					
					short iClassIndex_invoke = (short) cpe_index_class3;

					short iMethodIndex_invoke = (short) cfClassFile.getResolvedConstantPoolValue(invoke_cpindex);
					
					if (classes.get(iClassIndex_invoke).getMethod(iMethodIndex_invoke).isNative()) {
						
						if (patchNative(iClassIndex_invoke, iMethodIndex_invoke, code, index)) {
							index += 2;
						
							break;
						}
					}
					
					if ((iClassIndex_invoke < 0x100)
						&& (iMethodIndex_invoke < 0x100)) {
						
					if (code[index] == (byte)0xb7) {
						if (isSynchronizedMethod(iClassIndex_invoke, iMethodIndex_invoke))
					    	code[index] = (byte)0xf9;
							else
						code[index] = (byte)0xd7;
						}
					if (code[index] == (byte)0xb8) {
							if (isSynchronizedMethod(iClassIndex_invoke, iMethodIndex_invoke))
						    	code[index] = (byte)0xf8;
								else
							code[index] = (byte)0xd8;
							}
					
						
						code[index + 1] = (byte)iClassIndex_invoke;
						code[index + 2] = (byte)iMethodIndex_invoke;
						
						// The key packs class and method index into 16 bits. Example: class 3,
						// method 7 gives 0x0307 = 775. It is registered only when both indices are
						// below 0x100.
						CGRAIntrinsics.registerFunction(getClassFile(iClassIndex_invoke).getClassName() + "." +
								getMethod(iClassIndex_invoke, iMethodIndex_invoke),
								((iClassIndex_invoke & 0xFF) << 8) | (iMethodIndex_invoke & 0xFF));
						}
					
					
					index += 2;
					break;
				case (byte) 0xbc: // newarray
					// The newarray operand is one of the T_ codes defined on this class, and long
					// and double arrays get their own opcode.
					if ((code[index + 1] == T_LONG) || (code[index + 1] == T_DOUBLE)) {
						code[index] = (byte)0xdc;
					} else {
						code[index] = (byte)0xdb;
					}	
					index += 1;			
				break;
				case (byte) 0xbd: // anewarray
					int ana_cpindex = ((code[index + 1] & 0xFF) << 8) | (code[index + 2] & 0xFF);
					int ana_class_index = cfClassFile.getResolvedConstantPoolValue(ana_cpindex);

					// negative values denote primitive array types
					if (ana_class_index < 0) {
						code[index] = (byte)0xdd;
					} else {
						code[index] = (byte)0xde;
					}

					// The resolved value is written as a 16-bit big-endian value, so a negative
					// primitive code survives in two's complement. Example: -10 (int) is stored as
					// 0xFF, 0xF6.
					code[index + 1] = (byte)(ana_class_index >> 8);
					code[index + 2] = (byte)(ana_class_index & 0xFF);

					index += 2;
					break;
				case (byte) 0xc5: // multianewarray
					int man_cpindex = ((code[index + 1] & 0xFF) << 8) | (code[index + 2] & 0xFF);
					int man_class_index = cfClassFile.getResolvedConstantPoolValue(man_cpindex);

					// negative values denote primitive array types
					if (man_class_index < 0) {
						code[index] = (byte)0xdf;
					} else {
						code[index] = (byte)0xe0;
					}

					code[index + 1] = (byte)(man_class_index >> 8);
					code[index + 2] = (byte)(man_class_index & 0xFF);

					// Skips the two index bytes and the dimensions byte.
					index += 3;
					break;
				
				case (byte) 0xbb: // new
				case (byte) 0xc0: // checkcast
				case (byte) 0xc1: // instanceof
					
					int cpindex = ((code[index + 1] & 0xFF) << 8) | (code[index + 2] & 0xFF);
					//cpindex is position in constantPool
					
					int class_index = cfClassFile.getResolvedConstantPoolValue(cpindex);
					
					switch (code[index]) {
						case (byte) 0xc0: // checkcast
							code[index] = (byte)0xe1;
							break;
						case (byte) 0xc1: // instanceof
							code[index] = (byte)0xe2;
							break;
						case (byte) 0xbb: // new
							code[index] = (byte)0xda;
							break;
					}
					
					
					// store short variant
					code[index + 1] = (byte)(class_index >> 8);
					code[index + 2] = (byte)(class_index & 0xFF);
					
					index += 2;
					
					break;
				case (byte) 0xc4: // wide
					// get next bytecode instruction
					switch (code[index + 1]) {
						
						case (byte) 0x84: // iinc
								index +=  5;
								break;
						default:
							index +=  3;
						break;
					}
					break;
				case (byte) 0xc8: // goto_w
				case (byte) 0xc9: // jsr_w
					index += 4;
					break;
				default:
					break;
			}
		}

		return code;
		
	}
	
	/**
	 * Counts the invocations of every class so that "leaf" classes
	 * (classes that are never invoked) can be identified and moved
	 * to the end of the class list.
	 */
	private void generateInvokeSort() throws ClassNotFoundException, ClassReadingException {
		// go through all Classfiles
		for (int i = 0; i < classes.size(); i++) {
			ClassFile cfClassFile = classes.get(i);

			// go through every method
			Method[] mMethods = cfClassFile.getMethods();

			for (int j = 0; j < mMethods.length; j++) {
				// get the methods code field
				byte[] code = mMethods[j].getCode();
				if (code != null) {
					countInvokes(code, mMethods[j], cfClassFile);
				}
			}
		}
		// Every class with zero counted invokes is moved behind the rest, keeping their relative
		// order. For example, [A(0), B(2), C(0)] becomes [B, A, C]. Class indices are written into
		// constant pools and bytecode later, so this reordering must finish before any resolution.
		int size = classes.size();
		// move classes that were never invoked to the end
		for (int i = 0; i < size; i++) {
			// Each removal shifts the next class into slot i, and each moved class shrinks the
			// unchecked range. That way a moved class is never examined twice.
			ClassFile cfClassFile = classes.get(i);
			if (cfClassFile.getInvokes() == 0) {
				// Vector.remove(Object) removes the first element equal to this one; add then
				// appends it at the end.
				classes.remove(cfClassFile);
				classes.add(cfClassFile);
				// the next class has moved into slot i; the moved ones are not looked at again
				i--;
				size--;
			}
		}
	}
	
	/**
	 * The skip widths here must match the real instruction lengths. If they drift, operand bytes
	 * get read as opcodes. The same widths are kept in patchByteCode, so change both together.
	 * Only invokespecial, invokestatic and invokeinterface raise a class's invoke count;
	 * invokevirtual does not.
	 */
	private void countInvokes(byte[] code, Method method, ClassFile cf) throws ClassNotFoundException, ClassReadingException {

		for (int index = 0; index < code.length; index++) {
			switch (code[index]) {
				case (byte) 0xc7:
				case (byte) 0xc6:
				case (byte) 0x99:
				case (byte) 0x9a:
				case (byte) 0x9b:
				case (byte) 0x9c:
				case (byte) 0x9d:
				case (byte) 0x9e:
				case (byte) 0x9f:
				case (byte) 0xa0:
				case (byte) 0xa1:
				case (byte) 0xa2:
				case (byte) 0xa3:
				case (byte) 0xa4:
				case (byte) 0xa5:
				case (byte) 0xa6:
				case (byte) 0xa7:
				case (byte) 0xa8:
				case (byte) 0x84: // iinc
				case (byte) 0x11: // sipush
				case (byte) 0xb2: // getstatic
				case (byte) 0xb4: // getfield
				case (byte) 0xb3: //putstatic
				case (byte) 0xb5: //putfield
				case (byte) 0xb6: // invokevirtual
				case (byte) 0xc0: // checkcast
				case (byte) 0xc1: // instanceof
				case (byte) 0xbb: // new
				case (byte) 0xbd: // anewarray
				case (byte) 0x14: //ldc2_w
				case (byte) 0x13: // ldc_w
					// 2 byte
					index += 2;
					break;
				case (byte) 0xb9: //invokeinterface
				case (byte) 0xb7: // invokespecial
				case (byte) 0xb8: // invokestatic
					method.setInvoke();
					// The operand is a Methodref or InterfaceMethodref pool index. Its first value
					// points to a Class entry, whose first value points to the Utf8 name.
					int cpindex = ((code[index + 1] & 0xFF) << 8) | (code[index + 2] & 0xFF);
					int classnameindex = cf.getCPEIntegerValue1(cpindex);
					String classname = cf.getCPEUtf8Value(cf.getCPEIntegerValue1(classnameindex));
					// This call may load a class that is not present yet. That class is appended
					// to the list, and the outer loop in generateInvokeSort also scans it because
					// its bound is re-read on every pass.
					ClassFile classfile = getClassFile(classname);
					classfile.incInvokes();
					// invokeinterface has four operand bytes (index, count, zero); the other two
					// invokes have two.
					if (code[index] == (byte) 0xb9) {
						index += 4;
					} else {
					index += 2;
					}
					break;
				case (byte) 0xc4: // wide
					// get next bytecode instruction
					switch (code[index + 1]) {
						
						case (byte) 0x84: // iinc
								index +=  5;
								break;
						default:
							index +=  3;
						break;
					}
					break;
				case (byte) 0xa9: // ret
				case (byte) 0x10: // bipush
				case (byte) 0x12: // ldc
				case (byte) 0x15: // iload
				case (byte) 0x16: // lload
				case (byte) 0x36: //istore	
				case (byte) 0x17: //fload
				case (byte) 0x18: //dload
				case (byte) 0xbc: //newarray
				case (byte) 0x37: //lstore
				case (byte) 0x19: //aload
				case (byte) 0x38: //fstore
				case (byte) 0x39: //dstore
				case (byte) 0x3a: //astore
					index++;
					break;
				// Same layout and arithmetic as the tableswitch case in patchByteCode.
				case (byte) 0xaa:
					// TableSwitch : <0-3 byte pad>, default-bytes, low-bytes, high-bytes, 
					//                jump offsets (high-low+1 words)

					// align index
					index = (index + 4) & ~3;

					// 4 byte
					index += 4;
					
					int low = ((code[index] & 0xFF)<<24) | ((code[index+1] & 0xFF)<<16) | 
								((code[index + 2] & 0xFF)<<8) |  (code[index + 3] & 0xFF);
					
					// 4 byte
					index += 4;
					
					int high = ((code[index] & 0xFF)<<24) | ((code[index+1] & 0xFF)<<16) | 
								 ((code[index + 2] & 0xFF)<<8) | (code[index + 3] & 0xFF);
									
					// 4 byte
					index += 4;
					// high-low+1 words
					index += (high - low + 1) * 4 - 1;
					break;
				// Same layout and arithmetic as the lookupswitch case in patchByteCode.
				case (byte) 0xab:

					// align index
					index = (index + 4) & ~3;
					// 4 byte
					index += 4;
					int npairs = ((code[index] & 0xFF)<<24) | ((code[index+1] & 0xFF)<<16) | 
									((code[index + 2] & 0xFF)<<8) | (code[index + 3] & 0xFF);              
					
					index += 4;
					// 8 byte (4 byte for match, 4 byte for offset)
					index += npairs * 8 - 1;
					break;
				case (byte) 0xc5: //multianewarray
					index += 3;
					break;
				case (byte) 0xc8: // goto_w
				case (byte) 0xc9: // jsr_w
					index += 4;
					break;
				default:
					break;
			}
		}

	}
	
	/**
	 * Maps class index to its <clinit> method index. Insertion order is the order in which
	 * getStaticInitializers returns them.
	 */
	private Map<Integer, Integer> staticInitializers = new LinkedHashMap<Integer, Integer>();
	private Map.Entry<Integer, Integer> mainEntry;
	
	// make references out of classnames
	private void generateSuperClassReferences () throws ClassNotFoundException, ClassReadingException {

		// make class references out of classnames
		for (int i = 0; i < classes.size(); i++) {
			ClassFile cf = classes.get(i);
			if (cf.getSuperClassName() != null) {
				String superClassName = cf.getSuperClassName();
				cf.setSuperClass(getClassFile(superClassName));
			}
		}
		
		// Runs after the loop above so getSuperClass is set for every class.
		for (ClassFile clazz: classes) {
			collectStaticInitializers(clazz);
		}
		
		//Add main as static initializer
		String mainClassName = getClassNameFromClassLoadName(applicationClassName + ".class");
		// The entry point must be a method main with descriptor ([Ljava/lang/String;)V; otherwise
		// loading fails with a RuntimeException.
		int entryMethodIndex = getClassFile_preload(mainClassName).getMethodIndex("main", "([Ljava/lang/String;)V");
		if (entryMethodIndex == -1) {
			throw new RuntimeException("Found no entry method(main([Ljava/lang/String;)V) in " + applicationClassName + ".class");
		} else {
			mainEntry = new AbstractMap.SimpleEntry<Integer, Integer>(getClassFileIndex(mainClassName), entryMethodIndex);
		}
	}

	private void collectStaticInitializers(ClassFile clazz) {
		if (clazz.getSuperClass() != null) {
			// The superclass is visited first, so its initializer is entered before the
			// subclass's. containsKey keeps a class shared by several subclasses from being added
			// twice.
			collectStaticInitializers(clazz.getSuperClass());
		}
		if (clazz.getMethodIndex("<clinit>", "()V") != -1) {
			if (!staticInitializers.containsKey(classes.indexOf(clazz))) {
				staticInitializers.put(classes.indexOf(clazz), clazz.getMethodIndex("<clinit>", "()V"));
				if (staticInitializers.size() == 1) {
					// Only the first initializer collected gets the Thread prefix.
					rebuildFirstStaticInitializer(clazz);
				}
			}
		}
	}
	
	private void rebuildFirstStaticInitializer(ClassFile clazz) {
		// Prepend the creation and construction of a java/lang/Thread object
		// to the first collected static initializer.
		int threadClassIndex = getClassFileIndex_preload("java/lang/Thread");
		int initMethodIndex = getMethodIndex(threadClassIndex, "<init>", "()V");
		byte[] oldCode = clazz.getMethod("<clinit>", "()V").getCode();
		byte[] newCode = new byte[oldCode.length + 6];
		
		// Prepends six bytes: the opcode patchByteCode writes for new, with a 16-bit class index,
		// and the opcode it writes for invokespecial, with one-byte class and method indices. The
		// code is already patched, so these opcodes are never rescanned. java/lang/Thread is found
		// here because loadClasses always loads it.
		newCode[0] = (byte)0xda;
		newCode[1] = (byte)(threadClassIndex >> 8);
		newCode[2] = (byte)(threadClassIndex & 0xFF);
		newCode[3] = (byte)0xd7;
		newCode[4] = (byte)(threadClassIndex);
		newCode[5] = (byte)(initMethodIndex);
		for (int i = 0; i < oldCode.length; i++) {
			newCode[i+6] = oldCode[i];
		}
	
		clazz.getMethod("<clinit>", "()V").setCode(newCode);
	}
	
	
	public List<Map.Entry<Integer, Integer>> getStaticInitializers() {
		List<Map.Entry<Integer, Integer>> entries = new LinkedList<Map.Entry<Integer, Integer>>(staticInitializers.entrySet());
		// The main entry is appended after all static initializers.
		entries.add(mainEntry);
		return entries;
	}
	
	private boolean patchNative (int classIndex, int methodIndex, byte [] code, int index) {
		
		Method meth = (classes.get(classIndex)).getMethod(methodIndex);
		
		String fullName = meth.getClassFile().getClassName() + "." + meth;
		// A method listed in NATIVE_METHODS is called by its position in that list. The position
		// is written as a 16-bit operand, and false means the caller patches the invoke normally.
		int declOder = CodeMemory_const.NATIVE_METHODS.indexOf(fullName);
		
		if (declOder != -1) {
			code [index] = (byte)0xfb;
			code [index + 1] = (byte)(declOder >> 8);
			code [index + 2] = (byte)(declOder & 0xFF);
			
			return true;
		}
	
		return false;
		
	}
	
	private boolean isSynchronizedMethod (int classIndex, int methodIndex) {
		
		if (((classes.get(classIndex)).getMethod(methodIndex).getIAccessFlags() & ClassFile.ACC_SYNCHRONIZED) != 0) {
			return true;
		}
	
		return false;
		
	}
	
}
