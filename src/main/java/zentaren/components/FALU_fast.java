/*
 * A faster FALU variant that replaces only the latency table. Operand counts and results are
 * inherited unchanged. Construction still draws an id from FALU's shared counter.
 */
package zentaren.components;

import zentaren.communication.Core;

public class FALU_fast extends FALU {

	public FALU_fast(Core c, int chipSize, int priority, String name) {
		super(c, chipSize, priority, name);
	}
	
	public int determineFinishTime() {
		switch (getCurrentOperation()){
		/* Latency of each operation */
		case D2L: 			return 5;
		case D2I: 			return 5;
		case F2L: 			return 5;
		// Long operations shrink sharply. For example, REM_64BIT and DIV_64BIT take 4 here against
		// 26 in FALU, and DIV_32BIT takes 3 against 12.
		case REM_64BIT: 	return 4;
		case D2F: 			return 1;
		case DCMPL: 		return 5;
		case MUL_32BIT:		return 3;
		case F2I: 			return 5;
		case SUB_32BIT:		return 5;
		case DCMPG: 		return 5;
		case F2D: 			return 1;
		case MUL_64BIT:		return 4;
		case SUB_64BIT:		return 5;
		case FCMPL: 		return 5;
		case ADD_32BIT:		return 5;
		case NEG_32BIT: 	return 1;
		case FCMPG: 		return 5;
		case ADD_64BIT:		return 5;
		case NEG_64BIT: 	return 1;
		case DIV_32BIT:		return 3;
		case DIV_64BIT: 	return 4;
		case REM_32BIT:		return 3;

		}
		return -1;
	}
	
	/**
	 * Steps back to the base FALU, with chip size 100.
	 */
	public SimpleFU getHigherLatencyVersion() {
		return new FALU(c, 100, 10, "falu");
	}

	/**
	 * A null result marks this as the end of the variant chain: no faster or throughput variants
	 * are offered from here.
	 */
	public SimpleFU getSmallerLatencyVersion() {
		return null;
	}

	public SimpleFU getHigherThroughputVersion() {
		return null;
	}

	public SimpleFU getSmallerThroughputVersion() {
		return null;
	}
	
}
