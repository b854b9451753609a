/*
 * An ALUunop32 narrowed to FNEG at cost 1, with the same single read input and write output, each
 * given 32, passed through the protected parent constructor.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class ALUunop32_fneg extends ALUunop32 {

  /**
   * Constructor - Makes a new instruction instance.
   * 
   * @param id
   *          ID of the Instruction.
   */
  public ALUunop32_fneg(final String id, final String doc) {
    super(id, doc, new HashSet<Port>() {
          private static final long serialVersionUID = 6073353736377474526L;
          {
          add(new Port("read", Port.PortDir.in, 32));
          add(new Port("write", Port.PortDir.out, 32));
          }}, 
      new EnumMap<I,Integer>(I.class) {
          private static final long serialVersionUID = 2446250081050969795L;

          {
            // The only key in this map, so IINC and INEG have no cost entry here.
            put(I.FNEG, 1);
          }});
  }

}
