/*
 * Instruction with one input named read and one output named write, each given 64, whose public
 * constructor registers LNEG and DNEG at cost 1 each; subclasses narrow it to one opcode.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class ALUunop64 extends Instruction {

  /**
   * Hands a caller-built port set and cost map straight to Instruction, so a subclass can register
   * a single opcode.
   */
  protected ALUunop64(final String id, final String doc, final Set<Port> ports, final Map<I,Integer> costs) {
    super(id, doc, ports, costs);
  }

  /**
   * Constructor - Makes a new instruction instance.
   * 
   * @param id
   *          ID of the Instruction.
   */
  public ALUunop64(final String id, final String doc) {
    // Chains to the protected constructor with the two-opcode table built by double-brace
    // initialization.
    this(id, doc, 
        new HashSet<Port>() {
          private static final long serialVersionUID = 6863966929139964379L;
          {
          add(new Port("read", Port.PortDir.in, 64));
          add(new Port("write", Port.PortDir.out, 64));
        }},
        new EnumMap<I,Integer>(I.class) {
          private static final long serialVersionUID = 3468054819798988170L;
          {
            put(I.LNEG, 1);

            // Double
            put(I.DNEG, 1);
          }});
  }

}
