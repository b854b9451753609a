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
 * Represents the Jump Unit for simulation of a Java virtual machine.
 */
public class JumpUnit extends SimpleFU {

    /**
     * Default constructor for the JumpUnit. Creates 4 input ports and one output
     * port.
     *
     * @param c the processor
     * @param chipSize the location of FU on the chip
     * @param priority the processing priority to be assigned
     * @param name the name of this unit
     */
    public JumpUnit(Core c, int chipSize, int priority, String name) {
        // Four input ports and one output port; operands has one entry per input port, but only
        // the first two are read.
        super(c, chipSize, priority, name, 4, 1);
        operands = new int[inports.length];
    }

    public static final int IFEQ = 0;
    public static final int IFNE = 1;
    public static final int IFLT = 2;
    public static final int IFGE = 3;
    public static final int IFGT = 4;
    public static final int IFLE = 5;
    public static final int IFNULL = 6;
    public static final int IFNONNULL = 7;

    /**
     * Determines how many cycles this operation has to wait on all its
     * operands.
     *
     * @return number of operands (a positive number) or -1 in the case of
     * error
     */
    @Override
    public int determineOperandNumber() {
        // read current operation of tokenList head and
        // return number of expected operands
        switch (getCurrentOperation()) {
            case IFEQ:
            case IFNE:
            case IFLT:
            case IFGE:
            case IFGT:
            case IFLE:
            case IFNULL:
            case IFNONNULL:
                // Every test takes two operands: operands[0] is the value tested, and operands[1]
                // is the value sent when the jump is taken.
                return 2;
            default:
                // An unknown operation is reported and -1 is returned to the caller.
                IOManager.get().getf("stdio").println("No such operation in functional unit: " + name);
                return -1;
        }
    }

    /**
     * Determines how many cycles this operation needs to finish.
     *
     * @return number of cycles to finish operation (a postitive number) or -1
     * in the case of an error
     */
    @Override
    public int determineFinishTime() {
        switch (getCurrentOperation()) {
            case IFEQ:
            case IFNE:
            case IFLT:
            case IFGE:
            case IFGT:
            case IFLE:
            case IFNULL:
            case IFNONNULL:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Determines the results depending on operands and the current operation
     * and buffers it in the outputBuffer.
     *
     * @param outport the output port that is to be used to put the result token
     * on
     */
    @Override
    public void determineResult(Port outport) {
        Token token = tokenList.getFirst();
        boolean jmp = false;
        // There is no default case, so an unknown operation leaves jmp false and is treated as not
        // taken.
        switch (token.getOperation()) {
            case IFEQ:
                jmp = operands[0] == 0; // if 0
                break;
            case IFNE:
                jmp = operands[0] != 0; // if not 0
                break;
            case IFLT:
                jmp = operands[0] < 0; // if smaller 0       
                break;
            case IFGE:
                jmp = operands[0] >= 0; // if greater or equal 0
                break;
            case IFGT:
                jmp = operands[0] > 0; // if greater 0
                break;
            case IFLE:
                jmp = operands[0] <= 0; // if less or equal 0
                break;
            case IFNULL:
                // Here the null reference is the value -1, not 0.
                jmp = operands[0] == -1;  //if null
                break;
            case IFNONNULL:
                jmp = operands[0] != -1;  //if not null
                break;
        }
        // Exactly one packet is queued per operation, taken or not; only its data differs
        // (operands[1] or the constant 3).
        int data = jmp ? operands[1] : 3;
        outputData = new DataPacket(token.incTag(), // increment the tag
                data, token.getTargetFunctionalUnit(), token.getPort());
        outport.queueOutput(outputData);
    }

    /**
     * Helper method for simulator ui.
     */
    @Override
    public List<Field> getStates() throws IllegalArgumentException, IllegalAccessException {
        return Arrays.asList(JumpUnit_const.class.getDeclaredFields());
    }
}
