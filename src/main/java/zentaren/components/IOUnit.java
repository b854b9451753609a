/*
 * Simulates an output unit that prints values decoded from operand words through the "appio"
 * IOFacility. determineOperandNumber and determineFinishTime classify the current operation, and
 * determineResult prints it. Char arrays are the exception: they arrive as a length operand
 * followed by one packet per character, gathered over several calls in BURST state before the
 * whole string is printed. burstcount and state are shared with the superclass across those calls.
 */
package zentaren.components;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.Port;
import zentaren.communication.Token;

public class IOUnit extends SimpleFU implements IOUnit_const
{
    /**
     * Collects the characters of one char-array operation; it is reallocated each time a new array
     * length is read.
     */
    private char[] charArray;

    public IOUnit(Core c, int chipSize, int priority, String name) {
        super(c, chipSize, priority, name);
    }

    @Override public int determineOperandNumber() {
        // Operand words per operation: one for 32-bit values and for the char-array length, two
        // for double and long (high word first), and none for PRINTLN. Unknown codes are reported
        // on "errio" and fall through to -1.
        switch(getCurrentOperation()) {
            case PRINT_BOOLEAN:
            case PRINT_CHAR:
            case PRINT_CHAR_ARRAY:
            case PRINT_FLOAT:
            case PRINT_INT:
            case PRINTLN_BOOLEAN:
            case PRINTLN_CHAR:
            case PRINTLN_CHAR_ARRAY:
            case PRINTLN_FLOAT:
            case PRINTLN_INT:
                return 1;
            case PRINT_DOUBLE:
            case PRINT_LONG:
            case PRINTLN_DOUBLE:
            case PRINTLN_LONG:
                return 2;
            case PRINTLN:
                return 0;
            default: IOManager.get().getf("errio").
                        println("No such operation in functional unit: " + name + " : " + getCurrentOperation());
        }
        return -1;
    }

    @Override public int determineFinishTime() {
        int result;

        switch (getCurrentOperation()) {
            case PRINT_CHAR:
            case PRINT_INT:
            case PRINT_FLOAT:
            case PRINT_DOUBLE:
            case PRINT_LONG:
            case PRINT_BOOLEAN:
            case PRINTLN:
            case PRINTLN_BOOLEAN:
            case PRINTLN_CHAR:
            case PRINTLN_INT:
            case PRINTLN_FLOAT:
            case PRINTLN_DOUBLE:
            case PRINTLN_LONG:
                result = 1 ;
                break;

            case PRINTLN_CHAR_ARRAY:
            case PRINT_CHAR_ARRAY:
                // -1 marks the length as unread, so the first determineResult call takes it from
                // operands[0].
                burstcount = -1; // need to evaluate burstcount
                result = 1 ;
                break;

            default:
                result = -1 ;
        }
        return result;
    }

    @Override public void determineResult(Port outport) {
        Token token = tokenList.getFirst();
        IOFacility iof = IOManager.get().getf("appio");
        long l;

        switch (token.getOperation()) {
            case PRINT_CHAR: iof.print((char)operands[0]); break;

            case PRINTLN_CHAR: iof.println(Character.valueOf((char)operands[0])); break;

            case PRINT_INT: iof.print(operands[0]); break;

            case PRINTLN_INT: iof.println(Integer.valueOf(operands[0])); break;

            case PRINT_FLOAT: iof.print(Float.intBitsToFloat(operands[0])); break;

            case PRINTLN_FLOAT:
                iof.println(Float.valueOf(Float.intBitsToFloat(operands[0]))); break;

            case PRINT_DOUBLE:
                // The high word comes from operands[0], and the low word is masked so its sign
                // does not spill into the high half.
                l = ((long)operands[0])<<32 | ((long)operands[1])&0xffffffffL;
                iof.print(Double.longBitsToDouble(l)); break;

            case PRINTLN_DOUBLE:
                l = ((long)operands[0])<<32 | ((long)operands[1])&0xffffffffL;
                iof.println(Double.valueOf(Double.longBitsToDouble(l))); break;

            case PRINT_LONG: iof.print(((long)operands[0])<<32 | ((long)operands[1])&0xffffffffL); break;

            case PRINTLN_LONG: iof.println(Long.valueOf(((long)operands[0])<<32 | ((long)operands[1])&0xffffffffL)); break;

            // Any nonzero word prints as true.
            case PRINT_BOOLEAN: iof.print(Boolean.valueOf(operands[0] != 0)); break;

            case PRINTLN_BOOLEAN: iof.println(Boolean.valueOf(operands[0] != 0)); break;

            case PRINTLN: iof.println(""); break;

            case PRINT_CHAR_ARRAY: {
                // Only the first call reads the length and switches to BURST; later calls skip
                // this block.
                if (burstcount == -1) { // if burstcount not yet set
                    burstcount = operands[0];
                    charArray = new char[burstcount];
                    state = SimpleFU.State.BURST;
                }
                if (state == SimpleFU.State.BURST) {
                    Port port = inports[0];
                    // At most one character is taken per call, and only when the packet at the
                    // head of inports[0] carries this token's tag; other packets stay in the
                    // buffer.
                    if (port.bufferEntries() > 0 && port.getBufferEntry(0).getTag() == token.getTag()) {
                        // The index counts up from 0 as burstcount counts down: with length 3,
                        // burstcount values 3, 2 and 1 fill slots 0, 1 and 2.
                        charArray[charArray.length - burstcount--] = (char)port.getBufferEntry(0).getData();
                        port.deleteDataPacket();
                    }
                    // Once every character is in, state returns to BUSY and the string prints in
                    // one piece.
                    if (burstcount == 0) {
                        state = SimpleFU.State.BUSY;
                        iof.print(String.valueOf(charArray));
                    }
                }
                break;
            }

            case PRINTLN_CHAR_ARRAY: {
                if (burstcount == -1) { // if burstcount not yet set
                    burstcount = operands[0];
                    charArray = new char[burstcount];
                    state = SimpleFU.State.BURST;
                }
                if (state == SimpleFU.State.BURST) {
                    Port port = inports[0];
                    // Same gathering as PRINT_CHAR_ARRAY, followed by a newline once the array is
                    // complete.
                    if (port.bufferEntries() > 0 && port.getBufferEntry(0).getTag() == token.getTag()) {
                        charArray[charArray.length - burstcount--] = (char)port.getBufferEntry(0).getData();
                        port.deleteDataPacket();
                    }
                    if (burstcount == 0) {
                        state = SimpleFU.State.BUSY;
                        iof.print(String.valueOf(charArray));
                        iof.printf("\n");
                    }
                }
                break;
            }
        }
    }

    @Override public List<Field> getStates() throws IllegalArgumentException, IllegalAccessException {

        // Exposes the operation-code constants of IOUnit_const through reflection, not fields of
        // this class.
        return Arrays.asList(IOUnit_const.class.getDeclaredFields());

    }
}
