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
        switch (getCurrentOperation()) {
            case 0: return 1;
            case 1: return 1;
            case 2: return 1;
            case 3: return 1;
            case 4: return 1;
            case 5: return 2;
            case 6: return 1;
            case 7: return 20;
            case 8: return 10;
            case 9: return 2;
            case 10: return 1;
            case 11: return 6;
            case 12: return 1;
            case 13: return 6;
            case 14: return 2;
            case 15: return 1;
            case 16: return 1;
            case 17: return 1;
            case 18: return 2;
            case 19: return 2;
            case 20: return 1;
            case 21: return 2;
            case 22: return 1;
            case 23: return 2;
            case 24: return 1;
            case 25: return 2;
            case 26: return 6;
            case 27: return 6;
            case 28: return 1;
            case 29: return 1;
            case 30: return 2;
            case 31: return 1;
            case 32: return 10;
            case 33: return 20;
            case 34: return 4;
            case 35: return 8;
            default: return -1;
        }
    }

    @Override public SimpleFU getHigherLatencyVersion() { return null; }

    @Override public SimpleFU getSmallerLatencyVersion() {
        return new IALU(c, 100, 10, "ialu");
    }

    @Override public SimpleFU getHigherThroughputVersion() { return null; }

    @Override public SimpleFU getSmallerThroughputVersion() { return null; }
}
