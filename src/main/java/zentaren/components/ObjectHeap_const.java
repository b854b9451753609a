package zentaren.components;

/**
 * Operations of the object heap. Operand i arrives on inport i (p0, p1); results go to the token's target.
 * A reference is the word address of the first element/field, null is -1;
 * [ref-1] holds the array length or the object size.
 */
public interface ObjectHeap_const {

	/**
	 * base and address are shared state: READ, WRITE, INCREAD, INCWRITE, FASTREAD, FASTWRITE and
	 * the wide and array operations act on whatever ref the last base-setting operation chose.
	 */
	public static final int WRITEBASE = 0;			// p0 ref: base=ref, address=0 -> no output
	public static final int NEW = 1;				// p1 size: block with size header, base=new ref -> out ref
	public static final int READ = 2;				// p0 index: address=index -> out [base+address]
	public static final int INCREAD = 3;			// -: address++ -> out [base+address]
	public static final int WRITE = 4;				// p0 index, p1 value: address=index, [base+address]=value -> no output
	public static final int MULTIARRAY_INIT = 5;	// p0 class index (<0: primitive type), p1 number of dimensions -> no output
	public static final int MULTIARRAY = 6;		// -: allocates the array with the sizes given by SETDIM -> out ref
	public static final int INCWRITE = 7;			// p1 value: address++, [base+address]=value -> no output
	public static final int SETDIM = 8;			// p1 size: size of the next dimension, the last dimension first -> no output
	public static final int FASTREAD = 9;			// -: -> out [base+address]
	public static final int MULTIARRAY_FILL_OBJECTS = 10;	// p1 object size: an object with the class index for every leaf of the last MULTIARRAY -> no output
	public static final int ARRAYLENGTH = 11;		// p1 ref: base=ref, null check -> out [ref-1] (length)
	public static final int MULTIARRAY_FILL = 12;	// p0 value, p1 block size: a block headed by value for every entry of the last MULTIARRAY -> no output
	/**
	 * Each long/double element takes two consecutive words, high word first.
	 */
	public static final int READ_WIDE = 13;		// p0 index: address=2*index -> out [base+address] (high word; low word by INCREAD)
	public static final int WRITE_WIDE = 14;		// p0 index, p1 value: address=2*index, bounds check, [base+address]=value (high word; low word by INCWRITE) -> no output
	/**
	 * Same layout as NEWARRAY_WIDE; only the wide registration differs, and that decides what
	 * ARRAYWORDS and ELEMENTBASE compute.
	 */
	public static final int NEWARRAY = 15;			// p1 length: array with length header and 2*length zeroed words, base=new ref -> out ref
	public static final int ARRAYSTORE = 16;		// p0 index, p1 value: address=index, bounds check, [base+address]=value -> no output
	public static final int ARRAYLOAD = 17;		// p0 index: address=index, bounds check -> out [base+address]
	public static final int FASTWRITE = 18;		// p1 value: [base+address]=value -> no output
	/**
	 * Without a header the result cannot be used with ARRAYLENGTH, the bound checks or the bursts.
	 */
	public static final int ALLOC = 19;			// p1 words: block without header, base=new address, address=0 -> out address
	public static final int NEWARRAY_WIDE = 20;	// p1 length: NEWARRAY of a long/double array -> out ref
	public static final int ARRAYWORDS = 21;		// p0 ref, p1 count: -> out the words of count elements (2 each in a long/double array)
	public static final int ELEMENTBASE = 22;		// p0 ref, p1 index: base=ref+the words of index elements, address=0 -> no output

	/**
	 * Burst operations keep the unit busy over several ticks, one word per tick, until all words
	 * have moved.
	 */
	public static final int BGET = 252;			// p0 ref: burst -> out length, then the length words of the array
	public static final int BPUT = 253;			// p0 ref, p1 first word: burst, the other length-1 words follow on p1 with the same tag -> no output
	public static final int CGET = 254;			// p0 ref: burst of a long/double array -> out length, then the 2*length words
	public static final int CPUT = 255;			// p0 ref, p1 first word: burst of a long/double array, the other 2*length-1 words follow on p1 -> no output
}
