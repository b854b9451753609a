/*
 * Base type for strategies that append a token sequence to the given synthesis data.
 */
package zentaren.synth.scheduler;

import zentaren.synth.SynthData;

public abstract class TokenSequencer {
	public abstract void generateTokenSequence(SynthData syn);
}
