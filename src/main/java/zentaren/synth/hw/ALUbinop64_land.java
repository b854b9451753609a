/*
 * An ALUbinop64 narrowed to LAND at cost 1, keeping the read1, read2 and write ports, each given
 * 64, through the protected parent constructor.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class ALUbinop64_land extends ALUbinop64 {

  /**
   * Constructor - Makes a new instruction instance.
   * 
   * @param id
   *          ID of the Instruction.
   */
  public ALUbinop64_land(final String id, final String doc) {
    super(id, doc, new HashSet<Port>() {
          private static final long serialVersionUID = 6636639350910058512L;
          {
          add(new Port("read1", Port.PortDir.in, 64));
          add(new Port("read2", Port.PortDir.in, 64));
          add(new Port("write", Port.PortDir.out, 64));
          }}, 
      new EnumMap<I,Integer>(I.class) {
          private static final long serialVersionUID = 8027347196251876733L;

          {
            // This is the only key in the map, so this instance reports no cost for any other long
            // or double opcode.
            put(I.LAND, 1);
          }});
  }

}
