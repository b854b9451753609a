/*
 * Models a floating-point unit whose results travel through three Pipeline objects before they
 * leave on one output port, one packet per tick. Each nextTick first settles the packet it queued
 * on the previous tick. Then, if the unit is BUSY, determineResult computes the current token's
 * result, filling outputData and choosing a target pipeline. Every pipeline is then shifted, and
 * the lowest-tagged packet visible at any pipeline output is queued on the port. The field
 * pipeline carries state both between these steps and between ticks, so its resets and reads must
 * stay in this order.
 */
package zentaren.components;

import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;

/**
 * Implements Pipelined so callers can ask, through isEmpty, whether any result is still in flight
 * in the three pipelines.
 */
public class FALU_pipe extends FALU implements FunctionalUnit.Pipelined {

    /**
     * determineResult picks an index from 0 to 2. Index 0 takes single-word add, subtract,
     * compare, negate and conversion results, 1 takes 32-bit multiply, divide and remainder, and 2
     * takes every two-word result.
     */
    Pipeline[] pipelines;
    /**
     * Slot 0 holds the only packet of a result, or its high word; slot 1 holds the low word of a
     * two-word result. Both are cleared at the start of each tick, so a null means no packet.
     */
    DataPacket[] outputData = new DataPacket[2];
    /**
     * Holds -2 until the first tick finds the port buffer empty, -1 when no pipeline is involved,
     * and otherwise a pipeline index. Between ticks it names the pipeline whose packet was queued
     * on the port; after determineResult it names the pipeline that should receive the new result.
     */
    int pipeline = -2;

    @Override
    public boolean nextTick(final long tick) {
        // With no free out port the tick ends before anything changes, so the pipelines do not
        // advance.
        final Port port = this.getFreeOutport();
        if (port == null) {
            return false;
        }
        // On the first tick the unit waits, returning false, until the port buffer is empty. With
        // pipeline then at -1, the step below removes nothing from any pipeline.
        if (this.pipeline == -2) {
            if (port.bufferEntries() != 0) {
                return false;
            }
            this.pipeline = -1;
        }
        // An empty buffer means last tick's packet was taken, so it is dropped from the pipeline
        // it was peeked from. A packet still waiting is taken back off the port instead, and the
        // selection below queues whichever packet is then oldest. This must run before pipeline is
        // reset a few lines down.
        if (port.bufferEntries() == 0) {
            if (this.pipeline != -1) {
                this.pipelines[this.pipeline].removeData();
            }
        } else {
            port.deleteDataPacket();
        }
        this.outputData[0] = null;
        this.outputData[1] = null;
        this.pipeline = -1;
        // Only a BUSY unit has a token ready to compute. Otherwise pipeline stays -1 and every
        // pipeline is shifted with nulls.
        if (this.state == State.BUSY) {
            this.determineResult();
        }
        // Every pipeline advances once per tick, but only the one matching determineResult's
        // choice is offered the result. When shift returns true the result was accepted, so the
        // token is consumed and the unit goes IDLE. When it returns false, the token and the BUSY
        // state remain and the result is computed again next tick.
        for (int i = 0; i < this.pipelines.length; ++i) {
            if (i == this.pipeline) {
                if (this.pipelines[i].shift(this.outputData[0], this.outputData[1])) {
                    this.tokenList.removeFirst();
                    this.state = State.IDLE;
                }
            } else {
                this.pipelines[i].shift(null, null);
            }
        }
        // pick the packet with the lowest tag over all pipeline outputs
        DataPacket oldest = null;
        this.pipeline = -1;
        // Both getData(false) and getData(true) of each pipeline are only peeked, not removed, and
        // on equal tags the first one found wins. Example: tag 7 at pipeline 0 and tag 5 at
        // pipeline 2 give oldest = 5 and pipeline = 2, and the next tick uses that index to remove
        // the packet.
        for (int i = 0; i < this.pipelines.length; ++i) {
            DataPacket data = this.pipelines[i].getData(false);
            if (oldest == null) {
                if (data != null) {
                    oldest = data;
                    this.pipeline = i;
                }
            } else if (data != null && data.getTag() < oldest.getTag()) {
                oldest = data;
                this.pipeline = i;
            }
            data = this.pipelines[i].getData(true);
            if (oldest == null) {
                if (data != null) {
                    oldest = data;
                    this.pipeline = i;
                }
            } else if (data != null && data.getTag() < oldest.getTag()) {
                oldest = data;
                this.pipeline = i;
            }
        }
        // With every pipeline output empty, nothing is queued and pipeline stays -1, so the next
        // tick removes nothing.
        if (oldest != null) {
            port.queueOutput(oldest);
        }
        // Returns false whatever happened this tick.
        return false;
    }

    /**
     * Builds the three pipelines with the arguments 5, 8 and 10. Their index order matters because
     * determineResult addresses them by number.
     */
    public FALU_pipe(final Core c, final int chipSize, final int priority, final String name) {
        super(c, chipSize, priority, name);
        this.pipelines = new Pipeline[3];
        this.pipelines[0] = new Pipeline(5);
        this.pipelines[1] = new Pipeline(8);
        this.pipelines[2] = new Pipeline(10);
    }

    /**
     * Reads the first token's operation and the raw int operands, leaving at most two packets in
     * outputData and a pipeline index in pipeline. Each packet gets its own token.incTag() call,
     * so a two-word result calls it twice. An operation with no case leaves both slots null and
     * pipeline at -1, so nextTick offers the result to no pipeline and the token is not removed.
     * Floats travel as their bit pattern in one int, while doubles and longs travel as two ints,
     * high word first.
     */
    public void determineResult() {
        long bits = 0L;
        double res = 0.0;
        final Token token = this.tokenList.getFirst();
        switch (token.getOperation()) {
            case MUL_32BIT: {
                // Operands are float bit patterns, and the float result is turned back into bits.
                // For example, 0x3F800000 times 0x40000000 (1.0f times 2.0f) gives 0x40000000.
                final int data = Float.floatToIntBits(Float.intBitsToFloat(this.operands[0]) * Float.intBitsToFloat(this.operands[1]));
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 1;
                break;
            }
            case ADD_32BIT: {
                final int data = Float.floatToIntBits(Float.intBitsToFloat(this.operands[0]) + Float.intBitsToFloat(this.operands[1]));
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 0;
                break;
            }
            case SUB_32BIT: {
                final int data = Float.floatToIntBits(Float.intBitsToFloat(this.operands[0]) - Float.intBitsToFloat(this.operands[1]));
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 0;
                break;
            }
            case DIV_32BIT: {
                final int data = Float.floatToIntBits(Float.intBitsToFloat(this.operands[0]) / Float.intBitsToFloat(this.operands[1]));
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 1;
                break;
            }
            case REM_32BIT: {
                final int data = Float.floatToIntBits(Float.intBitsToFloat(this.operands[0]) % Float.intBitsToFloat(this.operands[1]));
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 1;
                break;
            }
            case F2I: {
                // Java's float-to-int cast saturates out-of-range values and turns NaN into 0.
                final int data = (int) Float.intBitsToFloat(this.operands[0]);
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 0;
                break;
            }
            case F2L: {
                // The float is cast to a long, saturating as for int, and that long is split into
                // its high and low words.
                bits = (long) Float.intBitsToFloat(this.operands[0]);
                int data = (int) (bits >> 32 & -1L);
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (bits & -1L);
                this.outputData[1] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 2;
                break;
            }
            case D2F: {
                // Rebuilds the double from operands[0] as high word and operands[1] as low word.
                // The mask stops the low word's sign from spreading: a low word of -1 would
                // otherwise set every high bit to 1.
                bits = ((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                res = Double.longBitsToDouble(bits);
                // Narrowing to float rounds to nearest, and values too large for a float become
                // infinity.
                final int data = Float.floatToIntBits((float) res);
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 0;
                break;
            }
            case D2I: {
                bits = ((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                res = Double.longBitsToDouble(bits);
                final int data = (int) res;
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 0;
                break;
            }
            case ADD_64BIT: {
                bits = ((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                // The second double is built the same way from operands[2] as high word and
                // operands[3] as low word.
                final long bits2 = (long) this.operands[2] << 32 | ((long) this.operands[3] & 0xFFFFFFFFL);
                final double val1 = Double.longBitsToDouble(bits);
                final double val2 = Double.longBitsToDouble(bits2);
                res = val1 + val2;
                bits = Double.doubleToLongBits(res);
                // The 64-bit result leaves as two packets, with the high word in slot 0 and the
                // low word in slot 1.
                int data = (int) (bits >> 32 & -1L);
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (bits & -1L);
                this.outputData[1] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 2;
                break;
            }
            case SUB_64BIT: {
                bits = ((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                final long bits2 = (long) this.operands[2] << 32 | ((long) this.operands[3] & 0xFFFFFFFFL);
                final double val1 = Double.longBitsToDouble(bits);
                final double val2 = Double.longBitsToDouble(bits2);
                res = val1 - val2;
                bits = Double.doubleToLongBits(res);
                int data = (int) (bits >> 32);
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (bits & -1L);
                this.outputData[1] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 2;
                break;
            }
            case MUL_64BIT: {
                bits = ((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                final long bits2 = (long) this.operands[2] << 32 | ((long) this.operands[3] & 0xFFFFFFFFL);
                final double val1 = Double.longBitsToDouble(bits);
                final double val2 = Double.longBitsToDouble(bits2);
                res = val1 * val2;
                bits = Double.doubleToLongBits(res);
                int data = (int) (bits >> 32);
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (bits & -1L);
                this.outputData[1] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 2;
                break;
            }
            case DIV_64BIT: {
                bits = ((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                final long bits2 = (long) this.operands[2] << 32 | ((long) this.operands[3] & 0xFFFFFFFFL);
                final double val1 = Double.longBitsToDouble(bits);
                final double val2 = Double.longBitsToDouble(bits2);
                res = val1 / val2;
                bits = Double.doubleToLongBits(res);
                int data = (int) (bits >> 32);
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (bits & -1L);
                this.outputData[1] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 2;
                break;
            }
            case REM_64BIT: {
                bits = ((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                final long bits2 = (long) this.operands[2] << 32 | ((long) this.operands[3] & 0xFFFFFFFFL);
                final double val1 = Double.longBitsToDouble(bits);
                final double val2 = Double.longBitsToDouble(bits2);
                // Java's % on doubles keeps the sign of the dividend, so -7.0 % 2.0 is -1.0.
                res = val1 % val2;
                bits = Double.doubleToLongBits(res);
                int data = (int) (bits >> 32);
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (bits & -1L);
                this.outputData[1] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 2;
                break;
            }
            case F2D: {
                // Widening float to double is exact, so only the bit layout changes before the
                // split.
                res = Float.intBitsToFloat(this.operands[0]);
                bits = Double.doubleToLongBits(res);
                int data = (int) (bits >> 32);
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (bits & -1L);
                this.outputData[1] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 2;
                break;
            }
            case DCMPL: {
                int data = 0;
                final double dcmpl1 = Double.longBitsToDouble((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                final double dcmpl2 = Double.longBitsToDouble((long) this.operands[2] << 32 | ((long) this.operands[3] & 0xFFFFFFFFL));
                // If either operand's bits equal those of Double.NaN, the result is -1 here,
                // whereas DCMPG gives 1. Otherwise the result is -1, 0 or 1 for less, equal or
                // greater, so 2.5 against 1.0 gives 1.
                if (Double.doubleToLongBits(dcmpl1) != Double.doubleToLongBits(Double.NaN) && Double.doubleToLongBits(dcmpl2) != Double.doubleToLongBits(Double.NaN)) {
                    if (dcmpl1 > dcmpl2) {
                        data = 1;
                    }
                    if (dcmpl1 == dcmpl2) {
                        data = 0;
                    }
                    if (dcmpl1 < dcmpl2) {
                        data = -1;
                    }
                } else {
                    data = -1;
                }
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 0;
                break;
            }
            case DCMPG: {
                int data = 0;
                final double dcmpg1 = Double.longBitsToDouble((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                final double dcmpg2 = Double.longBitsToDouble((long) this.operands[2] << 32 | ((long) this.operands[3] & 0xFFFFFFFFL));
                // Works as DCMPL does, except that the NaN case yields 1.
                if (Double.doubleToLongBits(dcmpg1) != Double.doubleToLongBits(Double.NaN) && Double.doubleToLongBits(dcmpg2) != Double.doubleToLongBits(Double.NaN)) {
                    if (dcmpg1 > dcmpg2) {
                        data = 1;
                    }
                    if (dcmpg1 == dcmpg2) {
                        data = 0;
                    }
                    if (dcmpg1 < dcmpg2) {
                        data = -1;
                    }
                } else {
                    data = 1;
                }
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 0;
                break;
            }
            case FCMPL: {
                int data = 0;
                final float fcmpl1 = Float.intBitsToFloat(this.operands[0]);
                final float fcmpl2 = Float.intBitsToFloat(this.operands[1]);
                // Float form of the same three-way compare on operands[0] and operands[1]. The NaN
                // case yields -1 here and 1 in FCMPG.
                if (Float.floatToIntBits(fcmpl1) != Float.floatToIntBits(Float.NaN) && Float.floatToIntBits(fcmpl2) != Float.floatToIntBits(Float.NaN)) {
                    if (fcmpl1 > fcmpl2) {
                        data = 1;
                    }
                    if (fcmpl1 == fcmpl2) {
                        data = 0;
                    }
                    if (fcmpl1 < fcmpl2) {
                        data = -1;
                    }
                } else {
                    data = -1;
                }
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 0;
                break;
            }
            case FCMPG: {
                int data = 0;
                final float fcmpg1 = Float.intBitsToFloat(this.operands[0]);
                final float fcmpg2 = Float.intBitsToFloat(this.operands[1]);
                if (Float.floatToIntBits(fcmpg1) != Float.floatToIntBits(Float.NaN) && Float.floatToIntBits(fcmpg2) != Float.floatToIntBits(Float.NaN)) {
                    if (fcmpg1 > fcmpg2) {
                        data = 1;
                    }
                    if (fcmpg1 == fcmpg2) {
                        data = 0;
                    }
                    if (fcmpg1 < fcmpg2) {
                        data = -1;
                    }
                } else {
                    data = 1;
                }
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 0;
                break;
            }
            case NEG_32BIT: {
                // Flipping only the sign bit negates the float, so 0x3F800000 becomes 0xBF800000.
                final int data = this.operands[0] ^ Integer.MIN_VALUE;
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 0;
                break;
            }
            case D2L: {
                bits = ((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                res = Double.longBitsToDouble(bits);
                // The cast to long saturates and maps NaN to 0 before the result is split.
                bits = (long) res;
                int data = (int) (bits >> 32);
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (bits & -1L);
                this.outputData[1] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 2;
                break;
            }
            case NEG_64BIT: {
                bits = ((long) this.operands[0] << 32 | ((long) this.operands[1] & 0xFFFFFFFFL));
                // Only the high word holds the sign bit, so only it is flipped and the low word
                // passes through unchanged.
                int data = (int) (bits >> 32) ^ Integer.MIN_VALUE;
                this.outputData[0] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                data = (int) (bits & -1L);
                this.outputData[1] = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                this.pipeline = 2;
                break;
            }
        }
    }

    @Override
    public int determineFinishTime() {
        // Returns 0 for every operation, because results here are delayed by passing through the
        // pipelines rather than by a finish time.
        return 0;
    }

    @Override
    public boolean isEmpty() {
        // True only when all three pipelines report empty.
        for (int i = 0; i < this.pipelines.length; ++i) {
            if (!this.pipelines[i].isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * This unit has no higher-latency, lower-latency or higher-throughput variant, so those three
     * methods return null.
     */
    @Override
    public SimpleFU getHigherLatencyVersion() {
        return null;
    }

    @Override
    public SimpleFU getSmallerLatencyVersion() {
        return null;
    }

    @Override
    public SimpleFU getHigherThroughputVersion() {
        return null;
    }

    @Override
    public SimpleFU getSmallerThroughputVersion() {
        // Each call builds a new plain FALU with fixed size 100, priority 10 and the name falu,
        // ignoring this unit's own settings.
        return new FALU(this.c, 100, 10, "falu");
    }

	/**
	 * Left empty because results leave through the port in nextTick, not through this call.
	 */
	@Override
	public void sendResult() {
	}
}
