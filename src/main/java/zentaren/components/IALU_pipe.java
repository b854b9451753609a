package zentaren.components;

import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;

/**
	 * IALU for integer based operations as an addendum to the standard IALU FUs. This variant has an
	 * implementation with a pipelined latency evaluation as opposed to the normal Simple FUs of the simulator
	 * 
	 * @see IALU
	 */
public class IALU_pipe extends IALU implements FunctionalUnit.Pipelined
{
    Pipeline[] pipelines;
    DataPacket[] outputData = new DataPacket[2];
    int pipeline = -2;

    public IALU_pipe(Core c, int chipSize, int priority, String name) {
        super(c, chipSize, priority, name);
        pipelines = new Pipeline[4];
        pipelines[0] = new Pipeline(4);
        pipelines[1] = new Pipeline(8);
        pipelines[2] = new Pipeline(8);
        pipelines[3] = new Pipeline(10);
    }

    @Override public int determineFinishTime() {
        return 0;
    }

    @Override public boolean isEmpty() {
        for(int i=0; i<pipelines.length; i++)
            if (!pipelines[i].isEmpty())
                return false;
        return true;
    }

    @Override public void sendResult() { }

    @Override public boolean nextTick(long tick) {
        Port port = getFreeOutport();
        if (port == null) return false;

        if (pipeline == -2) {
            if (port.bufferEntries() != 0)
                return false;
            // no pipeline holds a queued result yet
            pipeline = -1;
        }

        // Remove the previously queued result data
        if (port.bufferEntries() == 0) {
            if (pipeline != -1)
                pipelines[pipeline].removeData();
        } else
            port.deleteDataPacket();

        outputData[0] = null; outputData[1] =null;
        pipeline = -1;

        // Compute result data of the current operation
        if (state == SimpleFU.State.BUSY)
            determineResult();

        // Move each pipeline independent, given a pipeline to be shifted
        for(int i=0; i<pipelines.length; i++)
            if (i == pipeline) {
                if (pipelines[i].shift(outputData[0], outputData[1])) {
                    tokenList.removeFirst();
                    state = SimpleFU.State.IDLE;
                }
            } else {
                pipelines[i].shift(null, null);
            }

        // Search for the oldest available data in the pipelines
        DataPacket oldest = null;
        pipeline = -1;
        for(int i=0; i<pipelines.length; i++) {
            DataPacket data = pipelines[i].getData(false);
            if (oldest == null) {
                if (data != null) {
                    oldest = data;
                    pipeline = i;
                }
            } else if ((data != null) && (data.getTag() < oldest.getTag())) {
                oldest = data;
                pipeline = i;
            }
            data = pipelines[i].getData(true);
            if (oldest == null) {
                if (data != null) {
                    oldest = data;
                    pipeline = i;
                }
            } else if ((data != null) && (data.getTag() < oldest.getTag())) {
                oldest = data;
                pipeline = i;
            }
        }

        // queue oldest result data
        if (oldest != null)
            port.queueOutput(oldest);
        return false;
    }

    /**
     * Determines result of the currently executing operation
     * Also sets pipeline and outputData variables for shifting through the pipeline
     */
    public void determineResult() {
        Token token = tokenList.getFirst();

        switch (token.getOperation()) {
            case 0: { // int subtraction
                int data = operands[0] - operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 1: { // int addition
                int data = operands[0] + operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 2: { // long negation
                long l = ((long) operands[0])<<32 | (((long) operands[1]) & 0xffffffffL);
                l = 0L - l;
                int data = (int) (l >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (l & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 3: { // int negation
                int data = 0 - operands[0];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 4: { // int unsigned shift right
                int data = operands[0] >>> operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 5: { // long unsigned shift right
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 >>> ((int) val2); // only the 6 lower order bits of the shift count are used

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 6: { // long to int
                long ldata = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                outputData[0] = new DataPacket(token.incTag(),
                        (int) ldata, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 7: { // long division
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 / val2;

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 8: { // int division
                int data = operands[0] / operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 2;
                break;
            }

            case 9: { // long xor
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 ^ val2;

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 10: { // int xor
                int data = operands[0] ^ operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 11: { // long to float
                long ldata = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                outputData[0] = new DataPacket(token.incTag(),
                        Float.floatToIntBits(ldata), token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 12: { // int to byte
                if (operands[0] >> 7 == 1) operands[0] |= 0xffffff00;
                int data = operands[0];
                outputData[0] = new DataPacket(token.incTag(),
                        operands[0], token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 13: { // long to double
                long ldata = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                double ddata = ldata;
                ldata = Double.doubleToLongBits(ddata);

                int data = (int) (ldata >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (ldata & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 14: { // long and
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 & val2;

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 15: { // int and
                int data = operands[0] & operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 16: // sign extension of a 16 bit value
                if (operands[0] >> 15 == 1) operands[0] |= 0xffff0000;
                outputData[0] = new DataPacket(token.incTag(),
                        operands[0], token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;

            case 17: // int to short
                outputData[0] = new DataPacket(token.incTag(),
                        (short) operands[0], token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;

            case 18: { // long addition
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 + val2;

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 19: { // long subtraction
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 - val2;

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 20: { // int to long
                long ldata = operands[0];
                int data = (int) (ldata >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (ldata & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 21: { // long shift left
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 << ((int) val2); // only the 6 lower order bits of the shift count are used

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 22: { // int shift left
                int data = operands[0] << operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 23: { // long shift right
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 >> ((int) val2); // only the 6 lower order bits of the shift count are used

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 24: { // int shift right
                int data = operands[0] >> operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 25: { // long comparison
                long l1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long l2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                int data = 0;
                if (l1 == l2)
                    data = 0;
                if (l1 > l2)
                    data = 1;
                if (l1 < l2)
                    data = -1;
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 26: // int to float
                outputData[0] = new DataPacket(token.incTag(),
                        Float.floatToIntBits(operands[0]), token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;

            case 27: { // int to double
                long ldata = Double.doubleToLongBits(operands[0]);
                int data = (int) (ldata >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (ldata & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 28: // int to char
                outputData[0] = new DataPacket(token.incTag(),
                        (char) operands[0], token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;

            case 29: // int to byte
                outputData[0] = new DataPacket(token.incTag(),
                        (byte) operands[0], token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;

            case 30: { // long or
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 | val2;

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 31: { // int or
                int data = operands[0] | operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case 32: { // int remainder
                int data = operands[0] % operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 2;
                break;
            }

            case 33: { // long remainder
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 % val2;

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            case 34: { // int multiplication
                int data = operands[0] * operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 1;
                break;
            }

            case 35: { // long multiplication
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                val1 = val1 * val2;

                int data = (int) (val1 >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (val1 & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 3;
                break;
            }

            default:
                break;
        } // end switch
    }

    @Override public SimpleFU getHigherLatencyVersion() { return null; }

    @Override public SimpleFU getSmallerLatencyVersion() { return null; }

    @Override public SimpleFU getHigherThroughputVersion() { return null; }

    @Override public SimpleFU getSmallerThroughputVersion() {
        return new IALU(c, 100, 10, "ialu");
    }
}
