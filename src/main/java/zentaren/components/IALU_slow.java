/*
 * Keeps the inherited IALU behavior but supplies a per-operation latency table through
 * determineFinishTime. Among the variant getters, only the smaller-latency one returns another
 * unit, a standard IALU.
 */
package zentaren.components;

import zentaren.communication.Core;

/**
	 * Subclass of the normally functional IALU, with its own implementation of the
	 * {@link #determineFinishTime()} method.
	 * 
	 * @see SimpleFU 
	 */
public class IALU_slow extends IALU
{
    /**
	 * Constructor for this {@link FunctionalUnit}
	 */
    public IALU_slow(Core c, int chipSize, int priority, String name) {
        super(c, chipSize, priority, name);
    }

    /**
     * Determines the latency time the execution of this algorithm should take
     * <br>
     * {@inheritDoc}
     */
    @Override public int determineFinishTime() {
        // Simple 32-bit operations, most conversions, NEG_64BIT and I2L cost 1. 64-bit logic,
        // arithmetic and shifts and LCMP cost 2, multiplication 4 or 8, and conversions to float
        // or double 6. Division and remainder cost 10 for 32-bit and 20 for 64-bit.
        switch (getCurrentOperation()) {
            case SUB_32BIT: return 1;
            case ADD_32BIT: return 1;
            case NEG_64BIT: return 1;
            case NEG_32BIT: return 1;
            case USHR_32BIT: return 1;
            case USHR_64BIT: return 2;
            case L2I: return 1;
            case DIV_64BIT: return 20;
            case DIV_32BIT: return 10;
            case XOR_64BIT: return 2;
            case XOR_32BIT: return 1;
            case L2F: return 6;
            case C2I: return 1;
            case L2D: return 6;
            case AND_64BIT: return 2;
            case AND_32BIT: return 1;
            case S2I: return 1;
            case I2S: return 1;
            case ADD_64BIT: return 2;
            case SUB_64BIT: return 2;
            case I2L: return 1;
            case SHL_64BIT: return 2;
            case SHL_32BIT: return 1;
            case SHR_64BIT: return 2;
            case SHR_32BIT: return 1;
            case LCMP: return 2;
            case I2F: return 6;
            case I2D: return 6;
            case I2C: return 1;
            case I2B: return 1;
            case OR_64BIT: return 2;
            case OR_32BIT: return 1;
            case REM_32BIT: return 10;
            case REM_64BIT: return 20;
            case MUL_32BIT: return 4;
            case MUL_64BIT: return 8;
            // -1 marks an operation missing from this table.
            default: return -1;
        }
    }

    @Override public SimpleFU getHigherLatencyVersion() { return null; }

    /**
     * Smaller latency leads back to the standard IALU; the other three directions return null.
     */
    @Override public SimpleFU getSmallerLatencyVersion() {
        return new IALU(c, 100, 10, "ialu");
    }

    @Override public SimpleFU getHigherThroughputVersion() { return null; }

    @Override public SimpleFU getSmallerThroughputVersion() { return null; }
}
