package zentaren.components;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.StackFoldingTokenSet;
import zentaren.communication.Token;
import zentaren.communication.TokenSet;
import zentaren.java.ByteCode;
import zentaren.java.ClassReadingException;
import zentaren.statistics.ItemCounter;

/**
 * Implements a folding token producing mechanism.
 * One can fold bytecode sequences and reuse folded TokenSets.<p>
 *
 * The folding itself is essentially controlled by the PatternDetector and
 * only leaves the TokenMachine with the implementation of a bytecode limit.
 *
 */
public class PatternFoldingJavaTokenMachine extends JavaTokenMachine
{
	public static IOFacility tracer        = IOManager.get().acquiref("folding","stdout","stdin");
	public static IOFacility foldingstats  = IOManager.get().acquiref("foldingstats","stdout","stdin");
	
	/**
	 * Provides pattern detection capabilities. Is loaded by reflection using its
	 * first public constructor, which receives the Core.<p>
	 * 
	 */
	public static abstract class PatternDetector
	{
		public static final int FOLDING_TYPE_NONE = 0;
		
		public ItemCounter<ByteBuffer> sequenceOccurences     = new ItemCounter<ByteBuffer>();
		public ItemCounter<List<Integer>> genericityOccurences   = new ItemCounter<List<Integer>>();
		public ItemCounter<List<Integer>> patternOccurences   = new ItemCounter<List<Integer>>();
		protected Core c;
		protected  int[] instSkip;
		protected  int[] instFoldingType;
		
		public PatternDetector(Core c) 
		{
			this.c=c;
			
			// Both arrays hold one entry per instruction slot, so FOLDING_GROUP_SIZE caps how many
			// instructions a sequence can span.
			instSkip = new int[ ((Integer) c.cf().getv("FOLDING_GROUP_SIZE")).intValue() ];
			instFoldingType = new int[ ((Integer) c.cf().getv("FOLDING_GROUP_SIZE")).intValue() ]; 
		}
		
		/**
		 * Should return the folding-category of the given byte.
		 * 
		 * @param b byte
		 */
		protected abstract int getFoldingTypeOf(byte b);

		protected abstract void detectSequenceType();

		/**
		 * A single instruction is not a sequence; decodeInstruction decodes it directly instead of
		 * folding it.
		 */
		public boolean hasSequence() {
			return length > 1;
		}
		
		
		protected int offset = 0;
		
		public int getOffset() {
			return offset;
		}

		/**
		 * Returns the byte offset of the last instruction's opcode within the sequence, and needs
		 * length of at least 1. With skips 1, 3, 2 and length 3 the offset is 6 and this returns
		 * 4.
		 */
		public int getOffsetQuirks() {
			return offset-instSkip[length-1];
		}
		
		
		protected ByteBuffer bytes = null;
		
		public ByteBuffer getBytes() {
			return bytes;
		}
		
		
		protected int length = 0;
		
		public int getLength() {
			return length;
		}
		

		protected List<Integer> genericity = null;
		
		public List<Integer> getGenericity() {
			return genericity;
		}
		
		
		protected List<Integer> pattern = null;
		
		public List<Integer> getPattern() {
			return pattern;
		}
		
		
		

		/**
		 * Parses the first instructions in the given instruction register up to 
		 * the given limit, starting at offset 0.<p>
		 * 
		 * Extracts a list of all instructions which fully are within the given range
		 * and assigns folding categories to them which then are furtherly analyzed 
		 * by the detectSequenceType()-method.<p>
		 * 
		 * The results are stored within the members:   
		 * <code><pre>
		 * instSkip  (also necessary for multiple token firing)
		 * instFoldingType 
		 * </pre></code>
		 * 
		 * Uses the config fields:<p>
		 * <code><pre>
		 * FOLDING_GROUP_SIZE
		 * FOLDING_GROUP_OFFSET_LIMIT
		 * </pre></code>
		 *
		 * @param instReg
		 * @param limit
		 * 
		 * TODO {buffer offset - 1} make availability of instruction byte offsets customizable if neccessary    
		 */
		protected void parseInstructions(byte[] instReg, int limit) 
		{
			tracer.println("<detectFoldables>");
			
			int i,j;
			byte instruction;
			
			// extract all instruction within register, which are fully 
			// included within it with a max count of FOLDING_GROUP_SIZE
			// and assign a folding category to it which should allow for
			// recurrence recognition
			
			for (i = 0, j = 0
				; j < ((Integer) c.cf().getv("FOLDING_GROUP_OFFSET_LIMIT")).intValue() 
					&& j < limit && i < instFoldingType.length
				; i++
			) 
			{
				// j always points at an opcode byte. The loop stops at the fetched limit, the
				// offset limit or the slot count, so the last instruction taken may reach past
				// limit.
				instruction = instReg[j];
				
				instFoldingType[i] = getFoldingTypeOf(instruction);

				// Skip is the opcode plus its operand bytes, so an opcode with two parameter bytes
				// gives 3.
				instSkip[i] = ByteCode.getParamCount(instruction)+1;
				j += instSkip[i];
			}
			
			// Drop the last instruction when its operands run past the fetched bytes. With limit 4
			// and skips 3 and 3, j ends at 6 and only the first instruction is kept. The i > 0
			// guard keeps the count from going below zero.
			if (
					j > limit
				&&	i > 0
			) 
				i--;
			
			// fill the rest of the array with zeros or noinstruction respectively
			for (
				; i < instFoldingType.length
				; i++
			) 
			{
				// Unused slots get the no-folding type and a skip of 1, so detectSequenceType
				// never sees stale entries from an earlier, longer parse.
				instFoldingType[i]  = FOLDING_TYPE_NONE;
				instSkip[i]         = 1;
			}
			
			
			// now that we have the skip and folding information we can
			// detect a folding candidate
			
			detectSequenceType();

			// from length and skip array we can then produce following information:
			// * detector.offset           // bytes covered by the sequence
			// * detector.genericity       // list of generic instruction types
			// * detector.pattern          // list of folding types
			// * detector.bytes            // the raw bytes of the sequence
			
			offset = 0;
			// New lists on each call, so lists returned earlier by getPattern or getGenericity are
			// not changed by later parses.
			pattern     = new ArrayList<Integer>();
			genericity  = new ArrayList<Integer>();
			for (i=0;i<length;i++) 
			{
				// offset still holds the start of instruction i here, so this reads that
				// instruction's opcode byte.
				genericity.add(JavaTokenMachine.getGenericityType(instReg[offset]));
				
				pattern.add(instFoldingType[i]);
				
				offset +=instSkip[i];
			}
			
			
			// The last instruction may reach past FOLDING_GROUP_OFFSET_LIMIT. In that case folding
			// is given up for this call and only the first instruction is described, which makes
			// hasSequence false.
			if (offset > ((Integer) c.cf().getv("FOLDING_GROUP_OFFSET_LIMIT")).intValue()) 
			{
				length = 1;
				
				genericity.clear();
				genericity.add(JavaTokenMachine.getGenericityType(instReg[0]));
				
				pattern.clear();
				pattern.add(instFoldingType[0]);
				offset = instSkip[0];
			}

			// produce offset aware bytes from instReg-content
			bytes = ByteBuffer.allocate(offset);
			for (i=0;i<offset;i++) 
			{
				bytes.put(i, instReg[i]);
			}
			
			
			// let item counters count all results
			genericityOccurences.up(genericity);
			patternOccurences.up(pattern);
			sequenceOccurences.up(bytes);
			
			tracer.println("</detectFoldables seq=" + pattern + " length=" + length + " offset=" + offset + " >");


		}
		
	}
	
	protected PatternDetector detector;

	
	public PatternFoldingJavaTokenMachine(Core c, int chipSize, int priority, String name,
			ArrayList<String> classpaths, String cname)
		throws ClassNotFoundException,ClassReadingException
	{
		super(c,chipSize, priority, name, classpaths, cname);
		
		// instantiate detector
		String[] patternDetectorArguments = ((String) c.cf().getv("PATTERN_DETECTOR")).split("\\s+");
		// Only the first whitespace-separated word is used, as the class name; further words are
		// not passed to the detector.
		try
		{
			// first string is the actual classname
			Object[] args = {c};
			// getConstructors returns constructors in no defined order, so this depends on the
			// detector declaring a single public constructor that takes one Core. A missing class
			// leaves this constructor as ClassNotFoundException; the caught failures end the
			// process.
			this.detector = (PatternDetector) Class.forName(patternDetectorArguments[0]).getConstructors()[0].newInstance(args);
		} 
		catch (IllegalAccessException ie)
		{
			System.out.println("detector class '" + patternDetectorArguments[0] + "' not found or not accessible! (" + ie + ")");
			System.exit(1);
		}
		catch (InstantiationException ie)
		{
			System.out.println("detector class '" + patternDetectorArguments[0] + "' not found or not accessible! (" + ie + ")");
			System.exit(1);
		}
		catch (InvocationTargetException ie)
		{
			System.out.println("instantiation of '" + patternDetectorArguments[0] + "' failed! (" + ie + ")");
			ie.printStackTrace();
			System.exit(1);
		}
	}
	

	
	
	/**
	 * Overwritten to use sequence folding.
	 * 
	 * ***
	 * Decodes the first instruction from the InstructionRegister and 
	 * outfolds the related actions of the machine (especially its FUs)
	 * into the token space.<p>
	 * 
	 * Throws Stopped to tell the calling TokenMachines that this machine
	 * has decoded a stop() and has not been reactivated since then.<p>
	 * 
	 * @throws TokenMachine.Stopped If a StopInstruction has been decoded.
	 */
	protected void decodeInstruction() throws Stopped {

		JavaTokenMachine.tracer.println("<decodeInstruction ir=" + dumpRegister(instReg) + ">"); 

		// instRegFetchOffset limits parsing to the bytes already fetched into the register.
		detector.parseInstructions(instReg, instRegFetchOffset);
		
		// Reset before either branch, because both may raise it for the tag adjustment below.
		tagOffset = 0;

		try {
			// represent detected instruction sequences by folded token sets
			if (detector.hasSequence()) {
				
				// generate Token-Set if it isnt availible and use it as a result set for folding
				int sequenceIndex;
				
				if (sequenceIndices.containsKey(detector.getBytes())) {
					sequenceIndex = sequenceIndices.get(detector.getBytes()).intValue();
					numByteCodes +=detector.getLength(); // we still represent multiple instructions!
				}
				else 
				{
					// Recording decodes each bytecode of the sequence. The per-instruction trace
					// is muted during recording and put back to its earlier state afterwards.
					boolean tracerWasActive = JavaTokenMachine.tracer.active();
					JavaTokenMachine.tracer.deactivate();
					
					tracer.println(
						"<decodeSequence seq=" + detector.getPattern() + " code='" + dumpRegister(detector.getBytes().array())  + "'>"
					);
					sequenceIndex = generateTokenSet( detector.getBytes() );
					tracer.println("</decodeSequence si=" + sequenceIndex + ">");
					
					if (tracerWasActive) { JavaTokenMachine.tracer.activate(); } else { JavaTokenMachine.tracer.deactivate(); }
				}
				
				JavaTokenMachine.tracer.println("<decodeBytecodes bcs='" + ByteCode.mnemonic(detector.getBytes(),"; ") + "' />");
				
				// Applied on the first occurrence as well, because generateTokenSet only records
				// into the new set and sends nothing to the token buffer.
				applyTokenSet(sequenceIndex);
				
				/*
				 * the call and return protocol is implicitly handled by constructing the 
				 * foldedTokenSets with a tailored instruction register offset 
				 */
				
			} else {
				decodeBytecode();
			}
		} catch (Stopped e) {
			JavaTokenMachine.tracer.println("</decodeInstruction stopped >");
			throw e;
		}

		// Skip the tags reserved by the decoded instruction or the folded set. With no reservation
		// tagOffset is 0 and only the increment below advances.
		currentTag = (int) (currentTag + tagOffset);

		// moved this below rest to achieve proper fetching
		// DECODE_JUMP: shift by the extended register offset, DECODE_NEXT: regular register shift
		bufferToken(this, new Token(currentTag, useExtInstRegOffset
				? DECODE_JUMP
				: DECODE_NEXT
				)
		);
		currentTag++;

		JavaTokenMachine.tracer.println("</decodeInstruction iro=" + (useExtInstRegOffset ? "ext" : instRegOffset) + " to="
				+ tagOffset + " >");
	}
	
	
	
	/* ********* SEQUENCE EXTRACTION ABSTRACTION LAYER *********************** */
	
	protected boolean inSequenceRecordingMode = false;
	protected StackFoldingTokenSet foldingSequenceTokenSetRecorder = null;
	/**
	 * Keys are the byte contents of sequences and values are indices into foldedTokenSets. Sets
	 * are only ever appended, so an index stays valid.
	 */
	protected Map<ByteBuffer,Integer> sequenceIndices = new HashMap<ByteBuffer, Integer>();
	protected List<StackFoldingTokenSet> foldedTokenSets = new LinkedList<StackFoldingTokenSet>();

	
	
	protected void bufferToken(FunctionalUnit fu, Token t) {
		// While a sequence is being recorded, tokens go into the recorder instead of the machine's
		// buffer.
		if (inSequenceRecordingMode) {
			foldingSequenceTokenSetRecorder.add(fu, t);
			
			tracer.println(
				"<recording token fu=" + fu.getName() 
				+ " op=" + t.getOperation()
				+ " tag=" + t.getTag() + "+" + t.getIncrement() 
				+ ((t.getTargetFunctionalUnit() != null)
					? " target=" + t.getTargetFunctionalUnit() + "#" + t.getPort()
					: ""
				)
				+ " />");
	
			return;
		}
		super.bufferToken(fu, t);
	}
	
	protected void bufferConstant(long tag, FunctionalUnit fu, int port, int value) {
		// Constants are diverted into the recorder in the same way during recording.
		if (inSequenceRecordingMode) {
			tracer.println("<recording constant tag=" + tag + " fu=" + fu + " port=" + port + " value=" + value + " />");
			foldingSequenceTokenSetRecorder.add(fu, value, port, tag);
			return;
		}
		super.bufferConstant(tag,fu, port, value);
	}
	

	
	/* *************** SEQUENCE FOLDING LAYER ********************************** */
	
	
	public int generateTokenSet(ByteBuffer codeSequence) throws Stopped {
		tracer.println("<generateTokenSet>");
		foldingSequenceTokenSetRecorder = new StackFoldingTokenSet();
		inSequenceRecordingMode = true;
		// Tags are recorded relative to 0 so the set can be replayed at any currentTag. The
		// caller's tag and address are restored at the end.
		int stashTag = currentTag;
		int stashAddress = address;
		currentTag = 0;
		
			for (int i = 0; i < detector.getLength(); i++) {
				
				// the only reason why bytecodes emitting tags start knowing the tag
				// and then emitting tags with some offset later on, is because of INVOKE
				// which generates the call and the later return tag
				// 
				// the loop is shifted (as done in fetchInstruction) to use
				// an increasing tag value in tokensets and not determine the offset from 
				// back to top
				 
				// bytecodes should increase tagOffset accordingly or remain at 0
				// bytecodes must not decrease the tag offset because of the foldingSequence-Hack
				tagOffset = 0;
				// Reset for each instruction, so only the last instruction of the sequence can
				// leave the jump flag set.
				useExtInstRegOffset = false;
	
				decodeBytecode();
	
				// The +1 matches the increment decodeInstruction adds after each instruction.
				// Three instructions with no reserved tags record tags 0, 1 and 2 and end at 3.
				// The set's tag offset is then 2, and decodeInstruction's tagOffset plus its
				// increment again advances by 3.
				currentTag = (int) (currentTag + tagOffset + 1);
				
				
				shiftInstReg();
			}
				
			foldingSequenceTokenSetRecorder.setTagOffset(currentTag - 1);
		
		
		if (useExtInstRegOffset) {
			foldingSequenceTokenSetRecorder.setExtInstRegOffset(true);
			// After a jump, the register offset is the start of the last instruction's opcode
			// rather than the full sequence length.
			foldingSequenceTokenSetRecorder.setInstRegOffset(detector.getOffsetQuirks());
		} else {
			// Otherwise the register advances by the bytes the recording consumed.
			foldingSequenceTokenSetRecorder.setInstRegOffset(address - stashAddress);
		}
		
		// write TokenSet as dot to file
		try {
			// Every new set overwrites the same graph file, and write errors are ignored.
			FileOutputStream fos = new FileOutputStream("/tmp/tokenset.dot");
			PrintStream ps = new PrintStream(fos);
			foldingSequenceTokenSetRecorder.printAsGraph(ps, "", 0);
			ps.close();
		} catch (Exception e) {	}

		
		// Folding runs after the graph dump, so the file shows the recorded set before folding.
		foldingSequenceTokenSetRecorder.applyFolding(opStack);
		
		// add TokenSet to database
		foldedTokenSets.add(foldingSequenceTokenSetRecorder);
		
		// generate index
		int sequenceIndex = foldedTokenSets.size() - 1;

		// save index related to related code sequence
		sequenceIndices.put(codeSequence, sequenceIndex);
		
		tracer.println("</generateTokenSet si=" + sequenceIndex + " iro=" + foldingSequenceTokenSetRecorder.getInstRegOffset()+(useExtInstRegOffset?"+ext":"") + " to=" + currentTag + ">");
		
		foldingSequenceTokenSetRecorder = null;
		// Clears the flag left by the last recorded instruction so it does not carry into the
		// caller's decode; applyTokenSet sets it again from the stored set.
		useExtInstRegOffset = false; //hack fixup
		currentTag = stashTag;
		
		address = stashAddress;
	
		// reset instruction register to let fetch decode the following instructions
		instRegFetchOffset = -address % 4;
		instRegOffset = 0;
		shiftInstReg();
		
		inSequenceRecordingMode = false;
	
		return sequenceIndex;
	}
	
	
	
	public void applyTokenSet(int sequenceIndex) {
		tokens_tracer.println("<applyTokenSet si=" + sequenceIndex + ">");
		
		// Tags in the set are relative and get currentTag added. They pass through bufferConstant
		// and bufferToken like directly decoded ones.
		StackFoldingTokenSet tokenSet = foldedTokenSets.get(sequenceIndex);
		
		for ( TokenSet.Constant c : tokenSet.getConstants()) {
			bufferConstant( c.getTag() + currentTag, c.getFunctionalUnit(), c.getPort(), c.getValue());
		}
		
		for ( TokenSet.Token t : tokenSet.getTokens() ) {
			bufferToken(t.getFunctionalUnit(), t.getTokenWithTag(currentTag));
		}
		

		// decodeInstruction uses these stored offsets and the jump flag after this returns.
		tagOffset = tokenSet.getTagOffset();
		instRegOffset = tokenSet.getInstRegOffset();
		useExtInstRegOffset = tokenSet.getExtInstRegOffset();
		
		if (useExtInstRegOffset) {
			shiftInstReg();
		}
		
		tokens_tracer.println("</applyTokenSet to=" + tagOffset + " iro=" + instRegOffset+(useExtInstRegOffset?"+ext":"") + ">");
		
	}
	
	public void printFoldingStats() {

		printTableHeader(foldingstats, "folding stats");

		
		Map<StackFoldingTokenSet,ByteBuffer> buffers = new HashMap<StackFoldingTokenSet,ByteBuffer>();
		for (ByteBuffer sequence : sequenceIndices.keySet()) {
			buffers.put(
				foldedTokenSets.get(sequenceIndices.get(sequence).intValue()),
				sequence
			);
		}


		int count;
		
		// The top list holds every counted sequence, including single-instruction ones that never
		// got a token set. Those are skipped below, so the two totals differ.
		List<ByteBuffer> sequences = detector.sequenceOccurences.getTopList();
		
		foldingstats.println("<sec> count sequences");
		foldingstats.println("count  idx                 sequence len MNEMONIC stackops");
		count=0;
		for(ByteBuffer sequence : sequences) {
			if ( sequenceIndices.containsKey(sequence) == false ) continue; // omit uncompiled sequences
			
			count++;
			foldingstats.printf(
					"%6d :: %4d :: %25s :: %3d :: %s :: %4d :: <[seq]>\n"
					,detector.sequenceOccurences.count(sequence)
					,sequenceIndices.get(sequence)
					,dumpRegister(sequence.array(),"")
					,sequence.array().length
					,ByteCode.mnemonic(sequence,"; ")
					,foldedTokenSets.get(sequenceIndices.get(sequence).intValue()).countStackOperations() * detector.sequenceOccurences.count(sequence)
			);
		}
		foldingstats.println("--- " + count + " individual sequences omitting single bytecodes");
		foldingstats.println("--- " + sequences.size() + " individual sequences in total");
		
		foldingstats.println();
		

		List<List<Integer>> genericities = detector.genericityOccurences.getTopList();
				
		foldingstats.println("<sec> count genericity-type");
		count=0;
		for(List<Integer> genericity : genericities) {
			// Single-element lists come from instructions that were not folded and are left out of
			// the count.
			if ( genericity.size() == 1 )
				continue;
			count++;
			foldingstats.printf(
					"%6d :: %s :: <[gen]>\n"
					,detector.genericityOccurences.count(genericity)
					,genericity
			);
		}
		foldingstats.println("--- " + count + " tokensets omitting single bytecode types");
		foldingstats.println("--- " + genericities.size() + " tokensets in total");
		
		foldingstats.println();

		
		List<List<Integer>> patterns = detector.patternOccurences.getTopList();
		
		foldingstats.println("<sec> count pattern");
		count=0;
		for(List<Integer> pattern : patterns) {
			if ( pattern.size() == 1 )
				continue;
			count++;
			foldingstats.printf(
					"%6d :: %s :: <[pat]>\n"
					,detector.patternOccurences.count(pattern)
					,pattern
			);
		}
		foldingstats.println("--- " + count + " patterns omitting single bytecode patterns");
			
	}

}
