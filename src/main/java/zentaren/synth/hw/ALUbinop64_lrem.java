/*
 * An ALUbinop64 narrowed to LREM at cost 4, keeping the read1, read2 and write ports, each given
 * 64, through the protected parent constructor.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class ALUbinop64_lrem extends ALUbinop64 {

  /**
   * Constructor - Makes a new instruction instance.
   * 
   * @param id
   *          ID of the Instruction.
   */
  public ALUbinop64_lrem(final String id, final String doc) {
    super(id, doc, new HashSet<Port>() {
          private static final long serialVersionUID = -2889847140714278141L;
          {
          add(new Port("read1", Port.PortDir.in, 64));
          add(new Port("read2", Port.PortDir.in, 64));
          add(new Port("write", Port.PortDir.out, 64));
          }}, 
      new EnumMap<I,Integer>(I.class) {
          private static final long serialVersionUID = -8157914509967945097L;

          {
            // This is the only key in the map, so this instance reports no cost for any other long
            // or double opcode.
            put(I.LREM, 4);
          }});
  }

}
