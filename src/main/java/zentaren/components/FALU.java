/*
 * Models a floating-point functional unit that takes 32-bit operand words, does single- and
 * double-precision arithmetic, comparisons and conversions, and queues the results as data
 * packets. Each operation code from FALU_const selects three things: how many input words
 * determineOperandNumber expects, the latency that determineFinishTime reports, and the
 * computation that determineResult performs. A double travels as two ints, high word first and
 * then low word, both in the operands array and in the output packets. The get*Version methods
 * return alternative units with other latencies, chip sizes or throughput.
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
 * Floating Point ALU Functional Unit, decode the operation and performs the required calculations.
 *
 */
public class FALU extends ALU implements FALU_const {
	/**
	 * Counter shared by every FALU and subclass instance. Each construction takes its current
	 * value and then increments it.
	 */
	static int globalaluID = 0;
	/**
	 * Unique per-unit index taken from globalaluID at construction. For example, the third unit
	 * built after a reset gets 2.
	 */
	int aluid = globalaluID++;
	public FALU(Core c, int chipSize, int priority, String name) {
		super(c, chipSize, priority, name, 4, 1);
		this.name = name;
	}
	
	/**
	 * Restarts numbering so that the next unit constructed gets aluid 0. Units that already exist
	 * keep their ids.
	 */
	public static void resetStatic(){
		globalaluID = 0;
	}
	
	/**
	 * Counts 32-bit input words, not logical operands. A double operand needs two words (high,
	 * low), so a binary double op such as ADD_64BIT needs 4 and a double conversion such as D2F
	 * needs 2.
	 */
	public int determineOperandNumber() {
		switch (getCurrentOperation()) {
/* 0 */		case D2L: 			return 2;//opHi.. opLo..
/* 1 */		case D2I: 			return 2;//opHi.. opLo..
/* 2 */		case F2L: 			return 1;//op
/* 3 */		case REM_64BIT: 	return 4;//op1Hi.. op1Lo.. op2Hi.. op2Lo..
/* 4 */		case D2F: 			return 2;//opHi.. opLo..
/* 5 */		case DCMPL: 		return 4;//op1Hi.. op1Lo.. op2Hi.. op2Lo..
/* 6 */		case MUL_32BIT: 	return 2;//op1.. op2..
/* 7 */		case F2I: 			return 1;//op
/* 8 */		case SUB_32BIT: 	return 2;//op1.. op2..
/* 9 */		case DCMPG: 		return 4;//op1Hi.. op1Lo.. op2Hi.. op2Lo..
/* 10*/		case F2D: 			return 1;//op
/* 11*/		case MUL_64BIT: 	return 4;//op1Hi.. op1Lo.. op2Hi.. op2Lo..
/* 12*/		case SUB_64BIT: 	return 4;//op1Hi.. op1Lo.. op2Hi.. op2Lo..
/* 13*/		case FCMPL: 		return 2;//op1.. op2..
/* 14*/		case ADD_32BIT: 	return 2;//op1.. op2..
/* 15*/		case NEG_32BIT: 	return 1;//op
/* 16*/		case FCMPG: 		return 2;//op1.. op2..
/* 17*/		case ADD_64BIT: 	return 4;//op1Hi.. op1Lo.. op2Hi.. op2Lo..
/* 18*/		case NEG_64BIT: 	return 2;//opHi.. opLo..
/* 19*/		case DIV_32BIT: 	return 2;//op1.. op2..
/* 20*/		case DIV_64BIT: 	return 4;//op1Hi.. op1Lo.. op2Hi.. op2Lo..
/* 21*/		case REM_32BIT: 	return 2;//op1.. op2..

		}
		
		// An unknown opcode is reported on the stdio stream and yields -1 rather than throwing.
		IOManager.get().getf("stdio").println("No such operation in functional unit: " + name); 
		return -1;
	}
	
	/**
	 * Base latencies. Division and remainder of doubles are the slowest at 26, and sign flips and
	 * float/double widening or narrowing are the fastest at 1. An unknown opcode yields -1 without
	 * a message.
	 */
	public int determineFinishTime() {
		switch (getCurrentOperation()){
		/* Latency of each operation */
		case D2L: 			return 6;
		case D2I: 			return 6;
		case F2L: 			return 6;
		case REM_64BIT: 	return 26;
		case D2F: 			return 1;
		case DCMPL: 		return 6;
		case MUL_32BIT:		return 4;
		case F2I: 			return 6;
		case SUB_32BIT:		return 5;
		case DCMPG: 		return 6;
		case F2D: 			return 1;
		case MUL_64BIT:		return 5;
		case SUB_64BIT:		return 6;
		case FCMPL: 		return 5;
		case ADD_32BIT:		return 5;
		case NEG_32BIT: 	return 1;
		case FCMPG: 		return 5;
		case ADD_64BIT:		return 6;
		case NEG_64BIT: 	return 1;
		case DIV_32BIT:		return 12;
		case DIV_64BIT: 	return 26;
		case REM_32BIT:		return 12;

		}
		return -1;
	}
	
	/**
	 * Computes the result for the first token in tokenList from the words already in operands and
	 * queues one packet per output word on outport. Double and long results produce two packets,
	 * high word then low word. Each packet gets its own token.incTag() call. An opcode with no
	 * case queues nothing.
	 */
	public void determineResult(Port outport) {
		Token token = tokenList.getFirst();
		
		switch (token.getOperation()) {
			case D2L: {
				// The double is rebuilt as (hi << 32) | (lo & 0xffffffffL). The mask stops a
				// negative low word from sign-extending over the high bits: lo = -1 would
				// otherwise turn every bit to 1. The Java (long) cast truncates toward zero, maps
				// NaN to 0 and saturates out-of-range values.
				long result = (long)Double.longBitsToDouble((((long)operands[0]) << 32) | (((long)operands[1]) & 0xffffffffL));
				// The long is split by an arithmetic shift for the high word and a plain int cast
				// for the low word, which is the inverse of the assembly above.
				outputData = new DataPacket(token.incTag(), (int)(result >> 32), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				outputData = new DataPacket(token.incTag(), (int)result, token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			}
			case D2I: 
				// The int cast follows Java narrowing rules: 3.9 becomes 3, -3.9 becomes -3, NaN
				// becomes 0, and huge values clamp to the int limits.
				outputData = new DataPacket(token.incTag(), (int)Double.longBitsToDouble((((long)operands[0]) << 32) | (((long)operands[1]) & 0xffffffffL)), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			case F2L: {
				// The float is widened to a long with the same truncating and saturating cast, so
				// this yields two output words from one input word.
				long result = (long)Float.intBitsToFloat(operands[0]);
				outputData = new DataPacket(token.incTag(), (int)(result >> 32), token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				outputData = new DataPacket(token.incTag(), (int)result, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case REM_64BIT: {
				// Uses Java's % on doubles, whose result takes the sign of the dividend. For
				// example, 5.5 % 2.0 = 1.5 and -5.5 % 2.0 = -1.5.
				long result = Double.doubleToLongBits(Double.longBitsToDouble((((long)operands[0]) << 32) | (((long)operands[1]) & 0xffffffffL)) % Double.longBitsToDouble((((long)operands[2]) << 32) | (((long)operands[3]) & 0xffffffffL))); 
				outputData = new DataPacket(token.incTag(), (int)(result >> 32), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				outputData = new DataPacket(token.incTag(), (int)result, token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			}
			case D2F: 
				// Rounds the double to the nearest float and emits one word. floatToIntBits
				// collapses any NaN to the canonical float NaN pattern.
				outputData = new DataPacket(token.incTag(), Float.floatToIntBits((float)Double.longBitsToDouble((((long)operands[0]) << 32) | (((long)operands[1]) & 0xffffffffL))), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			
			
			case DCMPL:
				
				// Both double compares yield 1, 0 or -1. Only one of the three if-tests can hold
				// for non-NaN values, and -0.0 == 0.0 gives 0. For example, 1.0 versus 2.0 gives
				// -1.
				int dcmpl = 0;
			
				double dcmpl1 = Double.longBitsToDouble((((long)operands[0]) << 32) | (((long)operands[1]) & 0xffffffffL));
				double dcmpl2 = Double.longBitsToDouble((((long)operands[2]) << 32) | (((long)operands[3]) & 0xffffffffL));
				
				
				
				// doubleToLongBits maps every NaN to the same canonical bits, so this test catches
				// any NaN payload, not only Double.NaN.
				if (Double.doubleToLongBits(dcmpl1) != Double.doubleToLongBits(Double.NaN) &&
					Double.doubleToLongBits(dcmpl2) != Double.doubleToLongBits(Double.NaN)) {
					if (dcmpl1 > dcmpl2) {dcmpl = 1;}
					if (dcmpl1 == dcmpl2) {dcmpl = 0;}
					if (dcmpl1 < dcmpl2) {dcmpl = -1;}
				} else {
					// NaN yields -1 here, while DCMPG yields +1. This mirrors the JVM dcmpl and
					// dcmpg instructions, so a branch taken on NaN differs between them.
					dcmpl = -1; //at least one of them is NaN
				}
				
				outputData = new DataPacket(token.incTag(), dcmpl, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
				
			case MUL_32BIT:
				// Single-precision ops reinterpret each word as float bits, compute in float, and
				// store the raw result bits back as one int.
				outputData = new DataPacket(token.incTag(), Float.floatToIntBits(Float.intBitsToFloat(operands[0]) * Float.intBitsToFloat(operands[1])), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			case F2I: 
				// Same Java narrowing as D2I: truncation toward zero, NaN to 0, clamping at the
				// int range.
				outputData = new DataPacket(token.incTag(), (int)Float.intBitsToFloat(operands[0]), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			case SUB_32BIT:
				outputData = new DataPacket(token.incTag(), Float.floatToIntBits(Float.intBitsToFloat(operands[0]) - Float.intBitsToFloat(operands[1])), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			case DCMPG: 
				int dcmpg = 0;
				
				double dcmpg1 = Double.longBitsToDouble((((long)operands[0]) << 32) | (((long)operands[1]) & 0xffffffffL));
				double dcmpg2 = Double.longBitsToDouble((((long)operands[2]) << 32) | (((long)operands[3]) & 0xffffffffL));
				
				if (Double.doubleToLongBits(dcmpg1) != Double.doubleToLongBits(Double.NaN) &&
					Double.doubleToLongBits(dcmpg2) != Double.doubleToLongBits(Double.NaN)) {
					if (dcmpg1 > dcmpg2) {dcmpg = 1;}
					if (dcmpg1 == dcmpg2) {dcmpg = 0;}
					if (dcmpg1 < dcmpg2) {dcmpg = -1;}
				} else {
					// For DCMPG, NaN yields +1, the opposite of DCMPL.
					dcmpg = 1; //at least one of them is NaN
				}
				
				outputData = new DataPacket(token.incTag(), dcmpg, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
							
				break;
			case F2D: {
				// Widening float to double is exact, so only the bit layout changes. The 64-bit
				// pattern is then sent high word first.
				long result = Double.doubleToLongBits((double)Float.intBitsToFloat(operands[0])); 
				outputData = new DataPacket(token.incTag(), (int)(result >> 32), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				outputData = new DataPacket(token.incTag(), (int)result, token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			}
			case MUL_64BIT: {
				long result = Double.doubleToLongBits(Double.longBitsToDouble((((long)operands[0]) << 32) | (((long)operands[1]) & 0xffffffffL)) * Double.longBitsToDouble((((long)operands[2]) << 32) | (((long)operands[3]) & 0xffffffffL))); 
				outputData = new DataPacket(token.incTag(), (int)(result >> 32), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				outputData = new DataPacket(token.incTag(), (int)result, token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			}
			case SUB_64BIT: {
				long result = Double.doubleToLongBits(Double.longBitsToDouble((((long)operands[0]) << 32) | (((long)operands[1]) & 0xffffffffL)) - Double.longBitsToDouble((((long)operands[2]) << 32) | (((long)operands[3]) & 0xffffffffL))); 
				outputData = new DataPacket(token.incTag(), (int)(result >> 32), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				outputData = new DataPacket(token.incTag(), (int)result, token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			}
			case FCMPL: 
				int fcmpl = 0;
				
				float fcmpl1 = Float.intBitsToFloat(operands[0]);
				float fcmpl2 = Float.intBitsToFloat(operands[1]);
				
				// floatToIntBits canonicalizes NaN the same way, so any float NaN fails this test
				// and falls to the else branch (-1 here, +1 in FCMPG).
				if (Float.floatToIntBits(fcmpl1) != Float.floatToIntBits(Float.NaN) &&
					Float.floatToIntBits(fcmpl2) != Float.floatToIntBits(Float.NaN)) {
					if (fcmpl1 > fcmpl2) {fcmpl = 1;}
					if (fcmpl1 == fcmpl2) {fcmpl = 0;}
					if (fcmpl1 < fcmpl2) {fcmpl = -1;}
				} else {
					fcmpl = -1; //at least one of them is NaN
				}
				
				outputData = new DataPacket(token.incTag(), fcmpl, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			case ADD_32BIT:
				outputData = new DataPacket(token.incTag(), Float.floatToIntBits(Float.intBitsToFloat(operands[0]) + Float.intBitsToFloat(operands[1])), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			// NEG_32BIT works on the raw bits, with no float arithmetic. For example, 1.0f is
			// 0x3f800000 and becomes 0xbf800000, which is -1.0f. NaN and zero also just swap sign.
			case NEG_32BIT: 
				//flip the sign bit in IEEE 754
				outputData = new DataPacket(token.incTag(), operands[0]^0x80000000, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			case FCMPG: 
								
				int fcmpg = 0;
				
				float fcmpg1 = Float.intBitsToFloat(operands[0]);
				float fcmpg2 = Float.intBitsToFloat(operands[1]);
				
				if (Float.floatToIntBits(fcmpg1) != Float.floatToIntBits(Float.NaN) &&
					Float.floatToIntBits(fcmpg2) != Float.floatToIntBits(Float.NaN)) {
					if (fcmpg1 > fcmpg2) {fcmpg = 1;}
					if (fcmpg1 == fcmpg2) {fcmpg = 0;}
					if (fcmpg1 < fcmpg2) {fcmpg = -1;}
				} else {
					fcmpg = 1; //at least one of them is NaN
				}
				
				outputData = new DataPacket(token.incTag(), fcmpg, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				
				break;
			case ADD_64BIT: {
				long result = Double.doubleToLongBits(Double.longBitsToDouble((((long)operands[0]) << 32) | (((long)operands[1]) & 0xffffffffL)) + Double.longBitsToDouble((((long)operands[2]) << 32) | (((long)operands[3]) & 0xffffffffL))); 
				outputData = new DataPacket(token.incTag(), (int)(result >> 32), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				outputData = new DataPacket(token.incTag(), (int)result, token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			}
			case NEG_64BIT: {
				//flip the sign bit in IEEE 754
				long result = (((long)(operands[0]^0x80000000)) << 32) | ((((long)(operands[1]))) & 0xffffffffL);
				outputData = new DataPacket(token.incTag(), (int)(result >> 32), token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				outputData = new DataPacket(token.incTag(), (int)result, token.getTargetFunctionalUnit(), token.getPort());
				outport.queueOutput(outputData);
				break;
			}
			case DIV_32BIT:
				outputData = new DataPacket(token.incTag(), Float.floatToIntBits(Float.intBitsToFloat(operands[0]) / Float.intBitsToFloat(operands[1])), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			case DIV_64BIT: {
				long result = Double.doubleToLongBits(Double.longBitsToDouble((((long)operands[0]) << 32) | (((long)operands[1]) & 0xffffffffL)) / Double.longBitsToDouble((((long)operands[2]) << 32) | (((long)operands[3]) & 0xffffffffL))); 
				outputData = new DataPacket(token.incTag(), (int)(result >> 32), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				outputData = new DataPacket(token.incTag(), (int)result, token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
			}
			case REM_32BIT: 
				// Float remainder with Java % semantics. The sign follows the dividend, and a zero
				// divisor gives NaN rather than an exception.
				outputData = new DataPacket(token.incTag(), Float.floatToIntBits(Float.intBitsToFloat(operands[0]) % Float.intBitsToFloat(operands[1])), token.getTargetFunctionalUnit(), token.getPort()); 
				outport.queueOutput(outputData);
				break;
		}
	}

	/**
	 * Variant builders return new units bound to the same Core with priority 10, each with its own
	 * chip size and name.
	 */
	public SimpleFU getHigherLatencyVersion() {
		return new FALU_slow(c, 50, 10, "slow falu");
	}

	public SimpleFU getSmallerLatencyVersion() {
		return new FALU_fast(c, 150, 10, "fast falu");
	}

	public SimpleFU getHigherThroughputVersion() {
		return new FALU_pipe(c, 110, 10, "pipelined falu");
	}

	/**
	 * A null result means no lower-throughput variant is offered from this unit.
	 */
	public SimpleFU getSmallerThroughputVersion() {
		return null;
	}

	/**
	 * Reflects over FALU_const, so the list holds exactly the opcode constants declared there.
	 * Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
	 */
	public List<Field> getStates() throws IllegalArgumentException, IllegalAccessException {
		return Arrays.asList(FALU_const.class.getDeclaredFields());
	}

}
