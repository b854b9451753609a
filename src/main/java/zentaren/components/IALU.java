/*
 * Models an integer arithmetic unit as a subclass of ALU. For the opcode currently loaded,
 * determineOperandNumber says how many 32-bit operand words to collect and determineFinishTime
 * gives its latency. determineResult then computes the value from the parent's operands array and
 * queues it on an output Port. A 64-bit value travels as two ints with the high word at the lower
 * operand index, and a 64-bit result leaves as two DataPackets, high word first. Each instance
 * takes a sequential ID from a static counter shared by all IALUs, which resetStatic sets back to
 * zero.
 */
package zentaren.components;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;

/**
 * The IALU class represents an instance of an Integer ALU.
 */
public class IALU extends ALU implements IALU_const{

	/** ID of current ALU */
	int aluid;

	/** Counter for global ALU ID */
	static int globalaluID = 0;

	/**
	 * Constructor for the IALU class, which calls the parent constructor of
	 * the ALU with the correct number of ports.
	 * 
	 * @param c
	 * 		Core this IALU is placed on.
	 * @param chipSize
	 * 		Area of this IALU.
	 * @param priority
	 * 		Priority of this IALU.
	 * @param name
	 * 		Name of this IALU.
	 * 
	 */
	public IALU(Core c, int chipSize, int priority, String name) {
		// The two trailing arguments are passed unchanged to the ALU constructor; the core, area,
		// priority and name come straight from the caller.
		super(c, chipSize, priority, name, 4, 1);
		// IDs are handed out in construction order across all IALUs: the first gets 0, the next 1,
		// and so on until resetStatic runs.
		aluid = globalaluID;
		globalaluID++;
		// Stores the name on this object's name field, which determineOperandNumber prints when it
		// meets an unknown opcode.
		this.name = name;
	}

	/**
	 * Resets the global static variables of this class
	 */
	public static void resetStatic() {
		// Only the counter is reset; IALUs already built keep their aluid, so a unit created
		// afterwards can share an ID with an older one.
		globalaluID = 0;
	}

	/**
	 * This method determines the amount of operands needed for
	 * each operation
	 * 
	 * @return the number of operands
	 */
	@Override
	public int determineOperandNumber() {

		// The count is in 32-bit words, matching how determineResult indexes operands: each long
		// takes two slots, so a 64-bit binary operation needs four.
		switch (getCurrentOperation()) {
			case SUB_32BIT:
			case ADD_32BIT:
			case XOR_32BIT:
			case AND_32BIT:
			case REM_32BIT:
			// NEG_64BIT and the L2x conversions sit here because their single long operand fills
			// two words, operands[0] high and operands[1] low.
			case NEG_64BIT:
			case L2I:
			case DIV_32BIT:
			case L2F:
			case L2D:
			case OR_32BIT:
			case USHR_32BIT:
			case SHL_32BIT:
			case SHR_32BIT:
			case MUL_32BIT:
					return 2;

			case S2I:
			case I2S:
			case I2L:
			case I2F:
			case I2D:
			case I2C:
			case I2B:	
			case C2I:
			case NEG_32BIT:
					return 1;

			// A 64-bit shift takes the long value in two words plus the shift count as a third
			// word, which determineResult reads from operands[2].
			case SHL_64BIT:
			case SHR_64BIT:
			case USHR_64BIT:
					return 3;

			case LCMP:
			case DIV_64BIT:
			case AND_64BIT:
			case XOR_64BIT:
			case ADD_64BIT:
			case SUB_64BIT:
			case OR_64BIT:
			case REM_64BIT:			
			case MUL_64BIT:
					return 4;

			// Any opcode not listed, such as a value above 35, prints a message naming this unit
			// to the "stdio" stream and returns -1 instead of throwing.
			default:{
				IOManager.get().getf("stdio").println("No such operation in functional unit: "+name);
				return -1;
			}
		}
	}

	/**
	 * This method determines the finishing time of
	 * a specific opcode
	 * 
	 * @return latency of a specific operation
	 */
	@Override
	public int determineFinishTime() {

		// Division and remainder cost 4, conversions from int or long to float or double cost 3,
		// and every other listed opcode costs 1.
		switch (getCurrentOperation()) {
		case SUB_32BIT:
			return 1;
		case ADD_32BIT:
			return 1;
		case AND_32BIT:
			return 1;
		case NEG_32BIT:
			return 1;
		case USHR_32BIT:
			return 1;
		case L2I:
			return 1;
		case I2S:
			return 1;
		case S2I:
			return 1;
		case C2I:
			return 1;
		case AND_64BIT:
			return 1;
		case DIV_64BIT:
		// DIV_64BIT falls through to share the latency of DIV_32BIT.
		case DIV_32BIT:
			return 4;
		case XOR_32BIT:
			return 1;
		case OR_32BIT:
			return 1;
		case XOR_64BIT:
			return 1;
		case I2L:
			return 1;
		case L2F:
			return 3;
		case L2D:
			return 3;
		case USHR_64BIT:
			return 1;
		case ADD_64BIT:
			return 1;
		case NEG_64BIT:
			return 1;
		case SUB_64BIT:
			return 1;
		case LCMP:
			return 1;
		case SHL_32BIT:
			return 1;
		case SHL_64BIT:
			return 1;
		case OR_64BIT:
			return 1;
		case SHR_32BIT:
			return 1;
		case I2F:
			return 3;
		case I2D:
			return 3;
		case I2C:
			return 1;
		case I2B:
			return 1;
		case SHR_64BIT:
			return 1;
		case REM_32BIT:
			return 4;
		case REM_64BIT:
			return 4;
		case MUL_32BIT:
			return 1;
		case MUL_64BIT:
			return 1;
		
		// Unlike determineOperandNumber, an unknown opcode here returns -1 without printing
		// anything.
		default:
			return -1;
		}
	}

	/**
	 * This method determines the result of the 
	 * current operation with the operands which
	 * are stored in the "operand" array from the parent class.
	 * 
	 *  @param outport
	 *  	Port object the resulting data packets are queued on
	 */
	@Override
	public void determineResult(Port outport) {
		// The operation comes from the first queued token rather than from getCurrentOperation(),
		// and the same token supplies the tag, target unit and port for every packet built below.
		Token token = tokenList.getFirst();
		// There is no default case, so an opcode not listed queues no packet and leaves outputData
		// as it was.
		switch (token.getOperation()) {
			case SUB_32BIT:{
				int data = operands[0] - operands[1];
				
				// incTag() is called once per packet, so each two-packet 64-bit case calls it
				// twice, high word first.
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case ADD_32BIT:{
				int data = operands[0] + operands[1];
				
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case AND_32BIT:{
				int data = operands[0] & operands[1];
				
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case NEG_32BIT:{
				int data = -operands[0];	
				
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case USHR_32BIT:{
				// For 32-bit shifts Java uses only the low five bits of operands[1], so a count of
				// 33 shifts by 1; the same holds for SHL_32BIT and SHR_32BIT.
				int data = operands[0] >>> operands[1];
				
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case I2S:{
				// The short cast keeps the low 16 bits and sign-extends them, so 40000 becomes
				// -25536.
				int data = (short) operands[0];
				
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case C2I:{
				// sign-extend from bit 7
				if ((operands[0] >> 7) == 1){
					// Extension fires only when operands[0] >> 7 equals exactly 1, meaning a value
					// from 128 to 255. For example, 0xC8 (200) becomes 0xFFFFFFC8, which is -56,
					// while larger or negative inputs pass through unchanged. The result
					// overwrites operands[0] in place.
					operands[0] = operands[0] | 0xffffff00;
				}
				
				outputData = new DataPacket(token.incTag(), operands[0], token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case S2I:{
				// sign-extend from bit 15
				if ((operands[0] >> 15) == 1){
					// The same rule applies at bit 15: only values 0x8000 to 0xFFFF are extended,
					// so 0x8001 becomes 0xFFFF8001, which is -32767.
					operands[0] = operands[0] | 0xffff0000;
				}
					
				outputData = new DataPacket(token.incTag(), operands[0], token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case DIV_64BIT: {
				// Because & binds tighter than |, the low word is masked to 32 bits before the OR;
				// without the mask a negative low word would sign-extend over the high half. For
				// operands 0 and -1 this gives 0x00000000FFFFFFFF, not -1.
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2] << 32 | operands[3] & 0xFFFFFFFFL;
				// A zero divisor throws ArithmeticException out of this method before any packet
				// is queued; the same holds for DIV_32BIT, REM_32BIT and REM_64BIT.
				long res = val1 / val2;

				// An arithmetic shift by 32 moves the high word into the low 32 bits for the int
				// cast.
				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				// ~0L is all ones, so the mask leaves res unchanged and the int cast alone keeps
				// the low 32 bits.
				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case DIV_32BIT:{
				int data = operands[0] / operands[1];
				
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case AND_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2] << 32 | operands[3] & 0xFFFFFFFFL;
				long res = val1 & val2;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case XOR_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2] << 32 | operands[3] & 0xFFFFFFFFL;
				long res = val1 ^ val2;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case XOR_32BIT:{
				int data = operands[0] ^ operands[1];
				
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case L2I:{
			
				// Only the low word survives the int cast, so the result equals operands[1] and
				// operands[0] has no effect.
				long res = ((long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL);

				outputData = new DataPacket(token.incTag(), (int) res, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
							}
			case L2F:{
				long res = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;

				// The long is widened to float, which rounds beyond 24 bits of precision, and the
				// packet carries the float's raw bit pattern: a long of 1 sends 0x3F800000.
				outputData = new DataPacket(token.incTag(), Float.floatToIntBits(res), token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case L2D: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				// Long-to-double rounds once magnitudes exceed 2^53; the double's raw 64-bit
				// pattern is then split into high and low words like any other long result.
				double d = (double) val1;
				long res = Double.doubleToLongBits(d);

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case I2L: {
				// Widening sign-extends, so the high word is 0 for non-negative input and -1 for
				// negative input: -5 is sent as -1, then -5.
				long res = operands[0];
				
				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case USHR_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				// Only operands[2] serves as the count, and Java uses just its low six bits for a
				// long shift, so a count of 65 shifts by 1; SHL_64BIT and SHR_64BIT behave the
				// same.
				long val2 = (long) operands[2];
				long res = val1  >>> (int) val2;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case ADD_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2] << 32 | operands[3] & 0xFFFFFFFFL;
				long res = val1 + val2;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case NEG_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long res = -val1;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case SUB_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2] << 32 | operands[3] & 0xFFFFFFFFL;
				long res = val1 - val2;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case LCMP:{
				// 999 is always overwritten, since exactly one of the three signed comparisons
				// below holds, so the result is -1, 0 or 1.
				int data = 999;
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2] << 32 | operands[3] & 0xFFFFFFFFL;
				if (val1 == val2)
				{
					data = 0;
				}
				if (val1 > val2)
				{
					data = 1;
				}
				if (val1 < val2)
				{
					data = -1;
				}

				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case SHL_32BIT:{
				int data = operands[0] << operands[1];
	
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case SHL_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2];
				long res = val1 << (int) val2;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case OR_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2] << 32 | operands[3] & 0xFFFFFFFFL;
				long res = val1 | val2;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case OR_32BIT:{
				int data = operands[0] | operands[1];
	
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case SHR_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2];
				long res = val1 >> (int) val2;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case SHR_32BIT:{
				int data = operands[0] >> operands[1];
	
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case I2F:{
				// The int is widened to float before its bits are taken, so values above 2^24 may
				// round: 16777217 is sent as the bits of 16777216.0f.
				outputData = new DataPacket(token.incTag(),  Float.floatToIntBits(operands[0]), token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case I2D: {
				// Every int converts to double exactly, and the 64-bit pattern is then sent high
				// word first.
				long res = Double.doubleToLongBits(operands[0]);
				
				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case I2C:{
				// The char cast keeps the low 16 bits without sign extension, so -1 is sent as
				// 65535.
				outputData = new DataPacket(token.incTag(), (char) operands[0], token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case I2B:{
				// The byte cast keeps the low 8 bits and sign-extends them, so 200 is sent as -56.
				outputData = new DataPacket(token.incTag(), (byte) operands[0], token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case REM_32BIT:{
				// Java's % takes the sign of the dividend: -7 % 3 is -1, and REM_64BIT follows the
				// same rule.
				int data = operands[0] % operands[1];
	
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case REM_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2] << 32 | operands[3] & 0xFFFFFFFFL;
				long res = val1 % val2;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case MUL_32BIT:{
				int data = operands[0] * operands[1];
	
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case MUL_64BIT: {
				long val1 = (long) operands[0] << 32 | operands[1] & 0xFFFFFFFFL;
				long val2 = (long) operands[2] << 32 | operands[3] & 0xFFFFFFFFL;
				// Overflow wraps silently and only the low 64 bits of the product are kept;
				// MUL_32BIT likewise keeps only the low 32 bits.
				long res = val1 * val2;

				int data = (int) (res >> 32);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);

				data = (int) (res & ~0L);
				outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
		}
			
	}

	/**
	 * Instantiates a slower integer ALU.
	 */
	@Override
	public SimpleFU getHigherLatencyVersion() {
		// Each call builds a new unit on this unit's core c. The area and priority arguments are
		// fixed here rather than copied from this unit, which also applies to the fast and
		// pipelined variants.
		return new IALU_slow(c, 50, 10, "slow ialu");
	}

	/**
	 * Instantiates a faster integer ALU.
	 */
	@Override
	public SimpleFU getSmallerLatencyVersion() {
		return new IALU_fast(c, 150, 10, "fast ialu");
	}

	/**
	 * Instantiates a pipelined version of an integer ALU.
	 */
	@Override
	public SimpleFU getHigherThroughputVersion() {
		return new IALU_pipe(c, 120, 10, "pipelined ialu");
	}

	/**
	 * Cannot make the IALU have lower throughput.
	 */
	@Override
	public SimpleFU getSmallerThroughputVersion() {
		// Callers get null and must check for it before using the result.
		return null;
	}

	/**
	 * Getter for the opcode constant fields.
	 */
	@Override
	public List<Field> getStates() throws IllegalArgumentException, IllegalAccessException {
		// Reflection returns the public static opcode constants of IALU_const, and the reflection
		// API promises no particular field order. Arrays.asList returns a fixed-size list.
		return Arrays.asList(IALU_const.class.getDeclaredFields());
	}
}
