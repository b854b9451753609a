package zentaren.components;

import zentaren.communication.Core;

public class FALU_slow extends FALU {

    public FALU_slow(final Core c, final int chipSize, final int priority, final String name) {
        super(c, chipSize, priority, name);
    }

    @Override
    public int determineFinishTime() {
        switch (this.getCurrentOperation()) {
            case 10: {
                return 1;
            }
            case 0: {
                return 7;
            }
            case 18: {
                return 1;
            }
            case 1: {
                return 7;
            }
            case 4: {
                return 1;
            }
            case 7: {
                return 7;
            }
            case 17: {
                return 7;
            }
            case 14: {
                return 6;
            }
            case 8: {
                return 6;
            }
            case 12: {
                return 7;
            }
            case 11: {
                return 6;
            }
            case 20: {
                return 52;
            }
            case 19: {
                return 24;
            }
            case 3: {
                return 52;
            }
            case 21: {
                return 24;
            }
            case 6: {
                return 5;
            }
            case 16: {
                return 6;
            }
            case 13: {
                return 6;
            }
            case 9: {
                return 7;
            }
            case 5: {
                return 7;
            }
            case 15: {
                return 1;
            }
            case 2: {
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
