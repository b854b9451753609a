/*
 * Instruction with one input named read and one output named write, each given 32, whose public
 * constructor registers IINC, INEG and FNEG at cost 1 each; subclasses narrow this to one opcode.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class ALUunop32 extends Instruction {

  /**
   * Hands a caller-built port set and cost map straight to Instruction, so a subclass can register
   * a single opcode.
   */
  protected ALUunop32(final String id, final String doc, final Set<Port> ports, final Map<I,Integer> costs) {
    super(id, doc, ports, costs);
  }

  /**
   * Constructor - Makes a new instruction instance.
   * 
   * @param id
   *          ID of the Instruction.
   */
  public ALUunop32(final String id, final String doc) {
    // Chains to the protected constructor with the full three-opcode table built by double-brace
    // initialization.
    this(id, doc, 
        new HashSet<Port>() {
          private static final long serialVersionUID = -2473293262609242872L;
          {
          add(new Port("read", Port.PortDir.in, 32));
          add(new Port("write", Port.PortDir.out, 32));
        }},
        new EnumMap<I,Integer>(I.class) {
          private static final long serialVersionUID = 9204142221115364169L;
          {
            put(I.IINC, 1);
            put(I.INEG, 1);

            // Floating point
            put(I.FNEG, 1);
          }});
  }

}
