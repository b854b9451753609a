/*
 * An ALUunop32 narrowed to INEG at cost 1, with the same single read input and write output, each
 * given 32, passed through the protected parent constructor.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class ALUunop32_ineg extends ALUunop32 {

  /**
   * Constructor - Makes a new instruction instance.
   * 
   * @param id
   *          ID of the Instruction.
   */
  public ALUunop32_ineg(final String id, final String doc) {
    super(id, doc, new HashSet<Port>() {
          private static final long serialVersionUID = -5441546745663010234L;
          {
          add(new Port("read", Port.PortDir.in, 32));
          add(new Port("write", Port.PortDir.out, 32));
          }}, 
      new EnumMap<I,Integer>(I.class) {
          private static final long serialVersionUID = -32758524088723885L;

          {
            // The only key in this map, so IINC and FNEG have no cost entry here.
            put(I.INEG, 1);
          }});
  }

}
