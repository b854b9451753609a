package zentaren.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zentaren.communication.Core;
import zentaren.communication.Token;
import zentaren.java.ByteCode;
import zentaren.java.ClassReadingException;
import zentaren.statistics.ItemCounter;

/**
 *
 * This class implements a Java Token Machine which caches generic byte-code sequences rather than caching specific byte-code sequences.
 *
 */
public class CachedPatternFoldingJavaTokenMachine extends PatternFoldingJavaTokenMachine
{
	/**
	 * Specifies how many sequences might be cached simultaneously. Corresponds to the associative set-degree of a
	 * regular set-associative token cache.
	 */
	private final int CACHESIZE;
	
	/**
	 * number of occurences after which a sequence should be cached 
	 */
	private final int THRESHOLD;
	
	/**
	 * Counts how often each generic sequence was detected. An entry is reset when its sequence is
	 * evicted, so it must reach THRESHOLD again before it is re-cached.
	 */
	ItemCounter<List<Integer>> occurences;
	
	/**
	 * The cache itself maps each generic sequence to the tag of its latest use. Holding a key
	 * means the sequence is cached, and the smallest tag is the least recently used.
	 */
	Map<List<Integer>,Integer> lastOccurences;
	
	/**
	 * General constructor, required by components<BR>
	 * Invokes the super constructor.
	 * @param	core					the core this Core-Unit will belong to
	 * @param	chipSize				the size of this Core-Unit's chip
	 * @param	priority				the priority for result exchange of this Core-Unit
	 * @param	name					the name of this chip
	 * @param	classpaths				the list of paths where the targetclass is located
	 * @param	cname					the currently executed class
	 */
	public CachedPatternFoldingJavaTokenMachine(Core core, int chipSize, int priority, String name, ArrayList<String> classpaths, String cname) throws ClassNotFoundException, ClassReadingException
	{
		super(core,chipSize,priority,name,classpaths,cname);
		// TOKEN_MACHINE fields 1 and 2 give the cache size and the occurrence threshold; field 0
		// is ignored here.
		String[] tokenMachineArguments = ((String) core.cf().getv("TOKEN_MACHINE")).split("\\s+");
		this.CACHESIZE = Integer.parseInt(tokenMachineArguments[1]);
		this.THRESHOLD = Integer.parseInt(tokenMachineArguments[2]);
		this.occurences = new ItemCounter<>();
		this.lastOccurences = new HashMap<>();
	}

	/**
	 * Decodes the next instruction, folding it with its successors if their
	 * generic sequence is cached.
	 *
	 * @throws	TokenMachine.Stopped
	 */
	@Override
	protected void decodeInstruction() throws TokenMachine.Stopped
	{
		JavaTokenMachine.tracer.println("<decodeInstruction ir="+dumpRegister(instReg)+">");

		detector.parseInstructions(instReg, instRegFetchOffset);

		tagOffset = 0;
		boolean fold = false;
		
		if(detector.hasSequence())
		{
			List<Integer> genType = detector.getGenericity();
			// Every detection counts, even for a sequence already cached.
			occurences.up(genType);
			
			// is sequence cached?
			if(lastOccurences.containsKey(genType))
			{
				// Refreshing the tag keeps the LRU order correct for later evictions.
				lastOccurences.put(genType, currentTag);
				fold = true;
			}
			// else is occurence threshold reached?
			else if(occurences.count(genType) >= THRESHOLD)
			{
				// is cache full -> remove LRU
				if(lastOccurences.size() >= CACHESIZE)
				{
					// Evicts the entry with the smallest last-use tag, so the cache never exceeds
					// CACHESIZE entries.
					List<Integer> oldestType = Collections.min(lastOccurences.entrySet(), new Comparator<Map.Entry<List<Integer>,Integer>>() {
						@Override public int compare(Map.Entry<List<Integer>,Integer> e1, Map.Entry<List<Integer>,Integer> e2) {
							return e1.getValue().compareTo(e2.getValue());
						}
					}).getKey();
					
					lastOccurences.remove(oldestType);
					
					tracer.println("<genericSequenceCache remove="+oldestType+"/>");
					occurences.reset(oldestType);
				}
				// cache it
				lastOccurences.put(genType, currentTag);
				tracer.println("<genericSequenceCache cache="+genType+"/>");
				fold = true;
			}
		}
		
		try
		{
			int sequenceIndex;

			if(fold)
			{
				// Token sets are kept per concrete byte string. A new pattern match with known
				// bytes reuses its set and is not generated again.
				if (sequenceIndices.containsKey(detector.getBytes()))
				{
					sequenceIndex = sequenceIndices.get(detector.getBytes());

					numByteCodes += detector.getLength();
				}

				else
				{
					// Remembers the tracer state, because generating the token set would otherwise
					// trace its internal decoding. The previous state is restored afterwards.
					boolean jtmta = JavaTokenMachine.tracer.active();

					/* We have to disable the tracer */
					JavaTokenMachine.tracer.deactivate();

					tracer.println("<decodeSequence seq="+detector.getPattern()+" code='"+dumpRegister(detector.getBytes().array())+"'>");

					/* Generate a token sequence for this sequence of byte codes */ 
					sequenceIndex = generateTokenSet(detector.getBytes());

					tracer.println("</decodeSequence si="+sequenceIndex+">");

					/* re-enable the tracer */
					if (jtmta)
						JavaTokenMachine.tracer.activate();

					else
						JavaTokenMachine.tracer.deactivate();
				}

				JavaTokenMachine.tracer.println("<decodeBytecodes bcs='"+ByteCode.mnemonic(detector.getBytes(), "; ")+"' >");

				applyTokenSet(sequenceIndex);
			}

			else
				decodeBytecode();
		}

		catch(TokenMachine.Stopped e)
		{
			JavaTokenMachine.tracer.println("</decodeInstruction stopped >");

			// Rethrown after the closing trace tag, so the trace stays balanced when the machine
			// stops.
			throw e;
		}

		// tagOffset starts at 0 for each decode. Adding it moves currentTag past the tags used by
		// the applied tokens, before the sync token takes the next one.
		currentTag += tagOffset;

		/* Sync chip clocks; DECODE_JUMP with the extended, DECODE_NEXT with the plain instruction register offset */
		bufferToken(this, new Token(currentTag, (useExtInstRegOffset ? DECODE_JUMP : DECODE_NEXT)));

		// The sync token uses one tag of its own.
		++currentTag;

		JavaTokenMachine.tracer.println("</decodeInstruction iro="+(useExtInstRegOffset ? "ext" : instRegOffset)+" to="+tagOffset+" >");
	}
}
