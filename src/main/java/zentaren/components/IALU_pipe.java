/*
 * Simulates an integer ALU whose results pass through four fixed-depth pipelines instead of
 * waiting out a single finish time, so several operations can be in flight at once. Each nextTick
 * call first settles the packet queued on the free output port last tick. It then computes the
 * current token's result with determineResult, shifts that result into the pipeline chosen for its
 * operation while every other pipeline shifts with no input, and finally queues the lowest-tagged
 * packet found in any pipeline. The pipeline field carries state between these steps:
 * determineResult sets it to the target pipeline, and the search resets it to the pipeline holding
 * the queued packet.
 */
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
    /**
     * Indexed by the value determineResult stores in pipeline: index 0 receives one-word results
     * of the simple operations, 1 only MUL_32BIT, 2 DIV_32BIT and REM_32BIT, and 3 every two-word
     * result. The constructor builds them with arguments 4, 8, 8 and 10.
     */
    Pipeline[] pipelines;
    /**
     * Result packets of the current operation: slot 0 holds the only word of a 32-bit result or
     * the high word of a 64-bit one, and slot 1 holds the low word or null. Both slots are cleared
     * each tick before determineResult runs.
     */
    DataPacket[] outputData = new DataPacket[2];
    /**
     * Starts at -2 so the first nextTick knows no pipeline holds a queued packet yet. Afterwards
     * -1 means nothing was queued, and 0 to 3 names the pipeline whose oldest packet is waiting on
     * the port.
     */
    int pipeline = -2;

    public IALU_pipe(Core c, int chipSize, int priority, String name) {
        super(c, chipSize, priority, name);
        pipelines = new Pipeline[4];
        pipelines[0] = new Pipeline(4);
        pipelines[1] = new Pipeline(8);
        pipelines[2] = new Pipeline(8);
        pipelines[3] = new Pipeline(10);
    }

    /**
     * Always 0; the latency of a result here comes from the pipeline it passes through in
     * nextTick.
     */
    @Override public int determineFinishTime() {
        return 0;
    }

    /**
     * Reports empty only when all four pipelines are empty, so results still in flight count even
     * after their token has left tokenList.
     */
    @Override public boolean isEmpty() {
        for(int i=0; i<pipelines.length; i++)
            if (!pipelines[i].isEmpty())
                return false;
        return true;
    }

    /**
     * Left empty because nextTick queues finished packets on the output port itself.
     */
    @Override public void sendResult() { }

    @Override public boolean nextTick(long tick) {
        // Without a free output port the whole tick is skipped: no pipeline shifts, and the BUSY
        // token and in-flight results wait unchanged.
        Port port = getFreeOutport();
        if (port == null) return false;

        // With pipeline still at -2 this unit has never queued anything, so a packet already in
        // the port buffer came from elsewhere and the unit waits until the port is drained.
        if (pipeline == -2) {
            if (port.bufferEntries() != 0)
                return false;
            // no pipeline holds a queued result yet
            pipeline = -1;
        }

        // Remove the previously queued result data
        if (port.bufferEntries() == 0) {
            // An empty buffer means last tick's packet was taken from the port, so it is dropped
            // from its pipeline. A still-buffered packet is instead withdrawn from the port and
            // stays in its pipeline to compete again in this tick's search.
            if (pipeline != -1)
                pipelines[pipeline].removeData();
        } else
            port.deleteDataPacket();

        // Cleared so that a tick that is not BUSY, or an unknown operation, shifts nothing new in.
        // Resetting pipeline leaves no index for the shift loop to match.
        outputData[0] = null; outputData[1] =null;
        pipeline = -1;

        // Compute result data of the current operation
        if (state == SimpleFU.State.BUSY)
            determineResult();

        // Move each pipeline independent, given a pipeline to be shifted
        for(int i=0; i<pipelines.length; i++)
            if (i == pipeline) {
                // Only when the pipeline accepts the packets is the token retired and the unit set
                // IDLE. A refused shift leaves the token first in tokenList and the state BUSY, so
                // determineResult recomputes the same result on the next tick.
                if (pipelines[i].shift(outputData[0], outputData[1])) {
                    tokenList.removeFirst();
                    state = SimpleFU.State.IDLE;
                }
            } else {
                // Every other pipeline is shifted with no input, so all four advance on the same
                // tick.
                pipelines[i].shift(null, null);
            }

        // Search for the oldest available data in the pipelines
        DataPacket oldest = null;
        // Reset before the search so that, when no pipeline offers data, nothing is removed on the
        // next tick.
        pipeline = -1;
        // Both getData(false) and getData(true) of each pipeline are compared, and only a strictly
        // smaller tag wins, so on equal tags the candidate found first keeps priority. Example: if
        // pipeline 0 offers tag 12 and pipeline 3 offers tag 9, pipeline becomes 3 and the tag-9
        // packet is queued.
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
        // The return value is false on every path, including when work was done.
        return false;
    }

    /**
     * Determines result of the currently executing operation
     * Also sets pipeline and outputData variables for shifting through the pipeline
     */
    public void determineResult() {
        // Reads the head token without removing it. nextTick removes it only after a pipeline
        // accepts the result, so a refused shift makes this method run again on the same operands.
        Token token = tokenList.getFirst();

        // Each case fills outputData and picks a pipeline index. 64-bit operands arrive as two
        // words each, with operands[0] and [2] high and operands[1] and [3] low. The default case
        // leaves pipeline at -1, so nextTick shifts nothing in and the token stays at the head of
        // tokenList.
        switch (token.getOperation()) {
            case SUB_32BIT: { // int subtraction
                int data = operands[0] - operands[1];
                // incTag() is called once for every packet created, so a two-word result makes two
                // calls.
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case ADD_32BIT: { // int addition
                int data = operands[0] + operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case NEG_64BIT: { // long negation
                // The low word is masked after widening so its sign bit does not fill the high
                // half: operands {1, 0xFFFFFFFF} give 0x00000001FFFFFFFF, whereas the unmasked low
                // word (-1 as a long) would set every bit.
                long l = ((long) operands[0])<<32 | (((long) operands[1]) & 0xffffffffL);
                // Negating 1 gives -1, emitted as high word 0xFFFFFFFF and low word 0xFFFFFFFF.
                // Long.MIN_VALUE negates to itself.
                l = 0L - l;
                // The high word goes first in slot 0. The arithmetic shift keeps the sign in it.
                int data = (int) (l >> 32);
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (l & 0xffffffffL);
                outputData[1] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                // Every two-word result goes to pipeline 3, the one built with argument 10.
                pipeline = 3;
                break;
            }

            case NEG_32BIT: { // int negation
                int data = 0 - operands[0];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case USHR_32BIT: { // int unsigned shift right
                int data = operands[0] >>> operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case USHR_64BIT: { // long unsigned shift right
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                // Only operands[3] reaches the shift count, because the cast keeps the low word of
                // val2; operands[2] is ignored.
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

            case L2I: { // long to int
                long ldata = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                // The cast keeps only the low 32 bits, so the result equals operands[1]; one-word
                // results from 64-bit inputs still use pipeline 0.
                outputData[0] = new DataPacket(token.incTag(),
                        (int) ldata, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case DIV_64BIT: { // long division
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                // Java throws ArithmeticException for a zero divisor, and it propagates out of
                // nextTick. The same holds for DIV_32BIT, REM_32BIT and REM_64BIT.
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

            case DIV_32BIT: { // int division
                // Integer.MIN_VALUE / -1 wraps to Integer.MIN_VALUE under Java int arithmetic.
                int data = operands[0] / operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                // Division and remainder share pipeline 2, kept apart from the multiply pipeline 1
                // although both are built with argument 8.
                pipeline = 2;
                break;
            }

            case XOR_64BIT: { // long xor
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

            case XOR_32BIT: { // int xor
                int data = operands[0] ^ operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case L2F: { // long to float
                long ldata = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                // ldata is widened to float before its bit pattern is taken, so the packet carries
                // IEEE single-precision bits rather than the integer. Large values are rounded to
                // the nearest float.
                outputData[0] = new DataPacket(token.incTag(),
                        Float.floatToIntBits(ldata), token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case C2I: { // int to byte
                // Sign-extends from bit 7 only when the value fits in 8 bits with bit 7 set: 0x80
                // >> 7 is 1, giving 0xFFFFFF80 (-128), while 0x180 >> 7 is 3 and the value is left
                // unchanged. Writing back to operands[0] gives the same result on a rerun, because
                // the extended value shifts to -1.
                if (operands[0] >> 7 == 1) operands[0] |= 0xffffff00;
                outputData[0] = new DataPacket(token.incTag(),
                        operands[0], token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case L2D: { // long to double
                long ldata = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                // Widening to double rounds longs beyond 2^53. The resulting bit pattern is then
                // split into two words like any 64-bit result.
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

            case AND_64BIT: { // long and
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

            case AND_32BIT: { // int and
                int data = operands[0] & operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case S2I: // sign extension of a 16 bit value
                // Same scheme as C2I but at bit 15: 0x8000 becomes 0xFFFF8000 (-32768).
                if (operands[0] >> 15 == 1) operands[0] |= 0xffff0000;
                outputData[0] = new DataPacket(token.incTag(),
                        operands[0], token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;

            case I2S: // int to short
                // The short cast keeps the low 16 bits and sign-extends them back to int: 0x18000
                // becomes -32768.
                outputData[0] = new DataPacket(token.incTag(),
                        (short) operands[0], token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;

            case ADD_64BIT: { // long addition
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

            case SUB_64BIT: { // long subtraction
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

            case I2L: { // int to long
                // Widening sign-extends: -5 yields high 0xFFFFFFFF and low 0xFFFFFFFB, and 7
                // yields high 0 and low 7.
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

            case SHL_64BIT: { // long shift left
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

            case SHL_32BIT: { // int shift left
                int data = operands[0] << operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case SHR_64BIT: { // long shift right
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

            case SHR_32BIT: { // int shift right
                int data = operands[0] >> operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case LCMP: { // long comparison
                long l1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long l2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                // The comparison is signed and yields -1, 0 or 1. For words {0, 5} against
                // {0xFFFFFFFF, 0}, the second value is negative, so the result is 1.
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

            case I2F: // int to float
                // The int is widened to float and its IEEE bits are sent: operand 1 becomes
                // 0x3F800000.
                outputData[0] = new DataPacket(token.incTag(),
                        Float.floatToIntBits(operands[0]), token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;

            case I2D: { // int to double
                // The int converts to double exactly: 1 becomes high word 0x3FF00000 and low word
                // 0.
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

            case I2C: // int to char
                // The char cast zero-extends the low 16 bits: -1 becomes 65535.
                outputData[0] = new DataPacket(token.incTag(),
                        (char) operands[0], token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;

            case I2B: // int to byte
                // The byte cast sign-extends the low 8 bits: 0xFF becomes -1, while 0x7F stays
                // 127.
                outputData[0] = new DataPacket(token.incTag(),
                        (byte) operands[0], token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;

            case OR_64BIT: { // long or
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

            case OR_32BIT: { // int or
                int data = operands[0] | operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 0;
                break;
            }

            case REM_32BIT: { // int remainder
                int data = operands[0] % operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 2;
                break;
            }

            case REM_64BIT: { // long remainder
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

            case MUL_32BIT: { // int multiplication
                int data = operands[0] * operands[1];
                outputData[0] = new DataPacket(token.incTag(),
                        data, token.getTargetFunctionalUnit(), token.getPort());
                pipeline = 1;
                break;
            }

            case MUL_64BIT: { // long multiplication
                long val1 = (((long) operands[0]) << 32) | (((long) operands[1]) & 0xffffffffL);
                long val2 = (((long) operands[2]) << 32) | (((long) operands[3]) & 0xffffffffL);
                // Overflow wraps modulo 2^64, and only the low 64 bits of the product are
                // returned.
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
        // Returns a standard IALU on the same core; the other three variant getters return null.
        return new IALU(c, 100, 10, "ialu");
    }
}
