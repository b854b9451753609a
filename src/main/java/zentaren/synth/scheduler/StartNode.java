/*
 * A schedule node over a fixed write datum, built from 0 and an IINC instruction with operand 0.
 */
package zentaren.synth.scheduler;

import zentaren.synth.model.I;
import zentaren.synth.model.datum.SWriteDatum;
import zentaren.synth.model.instruction.Instruction;

public class StartNode extends SchedNode{
    public StartNode(){
        super(new SWriteDatum(0,new Instruction(I.IINC,0)));
    }
}
