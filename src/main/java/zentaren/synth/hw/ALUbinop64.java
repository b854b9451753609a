/*
 * Instruction whose port set and cost map describe a two-input, one-output unit for the long
 * integer and double operations below; subclasses call the protected constructor to register a
 * single opcode instead of the full table.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class ALUbinop64 extends Instruction {

  /**
   * Passes a caller-built port set and cost map straight to Instruction, so a subclass can narrow
   * the table to one opcode.
   */
  protected ALUbinop64(final String id, final String doc, final Set<Port> ports, final Map<I,Integer> costs) {
    super(id, doc, ports, costs);
  }

  /**
   * Constructor - Makes a new instruction instance.
   * 
   * @param id
   *          ID of the Instruction.
   */

  public ALUbinop64(final String id, final String doc) {
    // Chains to the protected constructor with the shared layout: inputs read1 and read2 and
    // output write, each given 64, and a cost map in which double division and remainder cost 26
    // against 1 for most long operations.
    this(id, doc, 
        new HashSet<Port>() {
          private static final long serialVersionUID = 4195785093672113344L;
          {
            add(new Port("read1", Port.PortDir.in, 64));
            add(new Port("read2", Port.PortDir.in, 64));
            add(new Port("write", Port.PortDir.out, 64));
          }}, 
        new EnumMap<I,Integer>(I.class) {
          private static final long serialVersionUID = 2003485035221910016L;
          {
            // Long ALU 
            put(I.LADD, 1);
            put(I.LSUB, 1);
            put(I.LMUL, 1);
            put(I.LDIV, 4);
            put(I.LREM, 4);
            put(I.LSHL, 1);
            put(I.LSHR, 1);
            put(I.LUSHR, 1);
            put(I.LOR, 1);
            put(I.LXOR, 1);
            put(I.LAND, 1);

            // Double ALU
            put(I.DADD, 6);
            put(I.DSUB, 6);
            put(I.DMUL, 5);
            put(I.DDIV, 26);
            put(I.DREM, 26);
          }});
  }

}
