/*
 * An ALUunop64 narrowed to DNEG at cost 1, with the same read input and write output, each given
 * 64, passed through the protected parent constructor.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class ALUunop64_dneg extends ALUunop64 {

  /**
   * Constructor - Makes a new instruction instance.
   * 
   * @param id
   *          ID of the Instruction.
   */
  public ALUunop64_dneg(final String id, final String doc) {
    super(id, doc, new HashSet<Port>() {
          private static final long serialVersionUID = 6125510050017660318L;
          {
          add(new Port("read", Port.PortDir.in, 64));
          add(new Port("write", Port.PortDir.out, 64));
          }}, 
      new EnumMap<I,Integer>(I.class) {
          private static final long serialVersionUID = -2477901843805706373L;

          {
            // The only key in this map, so LNEG has no cost entry here.
            put(I.DNEG, 1);
          }});
  }

}
