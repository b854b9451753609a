/*
 * A variant of the integer ALU that gives divisions, remainders and int/long-to-float/double
 * conversions a finish time of 2 and every other operation the IALU's finish time; of its variants
 * only the higher-latency one exists.
 */
package zentaren.components;

import zentaren.communication.Core;

public class IALU_fast extends IALU {

	public IALU_fast(Core c, int chipSize, int priority, String name) {
		super(c, chipSize, priority, name);
	}

	@Override
	public int determineFinishTime() {
		switch (getCurrentOperation()){
		/* Latency of the operations faster than in the IALU, the rest as there */
		case DIV_32BIT:		return 2;
		case DIV_64BIT:		return 2;
		case REM_32BIT:		return 2;
		case REM_64BIT:		return 2;
		case I2F:			return 2;
		case I2D:			return 2;
		case L2F:			return 2;
		case L2D:			return 2;
		}
		// Every operation not listed above falls back to the IALU's finish time.
		return super.determineFinishTime();
	}

	@Override
	public SimpleFU getHigherLatencyVersion() {
		return new IALU(c, 100, 10, "ialu");
	}

	@Override
	public SimpleFU getSmallerLatencyVersion() {
		// null means no variant in this direction, as for both throughput directions below.
		return null;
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
