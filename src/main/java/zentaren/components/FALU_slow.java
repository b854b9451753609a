/*
 * Keeps FALU's behaviour except in two respects: how many ticks each operation takes, and which
 * variant it can swap to. determineFinishTime maps each listed operation to a fixed latency, and
 * the only swap offered is the smaller-latency one, a plain FALU.
 */
package zentaren.components;

import zentaren.communication.Core;

public class FALU_slow extends FALU {

    public FALU_slow(final Core c, final int chipSize, final int priority, final String name) {
        super(c, chipSize, priority, name);
    }

    @Override
    public int determineFinishTime() {
        // Divide and remainder are the slowest, at 52 ticks for the 64-bit forms and 24 for the
        // 32-bit forms. Sign flips, F2D and D2F take 1 tick, and the rest take 5 to 7. Any
        // operation not listed returns -1.
        switch (this.getCurrentOperation()) {
            case F2D: {
                return 1;
            }
            case D2L: {
                return 7;
            }
            case NEG_64BIT: {
                return 1;
            }
            case D2I: {
                return 7;
            }
            case D2F: {
                return 1;
            }
            case F2I: {
                return 7;
            }
            case ADD_64BIT: {
                return 7;
            }
            case ADD_32BIT: {
                return 6;
            }
            case SUB_32BIT: {
                return 6;
            }
            case SUB_64BIT: {
                return 7;
            }
            case MUL_64BIT: {
                return 6;
            }
            case DIV_64BIT: {
                return 52;
            }
            case DIV_32BIT: {
                return 24;
            }
            case REM_64BIT: {
                return 52;
            }
            case REM_32BIT: {
                return 24;
            }
            case MUL_32BIT: {
                return 5;
            }
            case FCMPG: {
                return 6;
            }
            case FCMPL: {
                return 6;
            }
            case DCMPG: {
                return 7;
            }
            case DCMPL: {
                return 7;
            }
            case NEG_32BIT: {
                return 1;
            }
            case F2L: {
                return 7;
            }
            default: {
                return -1;
            }
        }
    }

    @Override
    public SimpleFU getHigherLatencyVersion() {
        return null;
    }

    /**
     * Each call builds a new FALU with fixed size 100, priority 10 and the name falu. The other
     * three swap methods return null, meaning no such variant exists.
     */
    @Override
    public SimpleFU getSmallerLatencyVersion() {
        return new FALU(this.c, 100, 10, "falu");
    }

    @Override
    public SimpleFU getHigherThroughputVersion() {
        return null;
    }

    @Override
    public SimpleFU getSmallerThroughputVersion() {
        return null;
    }
}
