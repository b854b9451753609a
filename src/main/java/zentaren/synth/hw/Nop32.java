package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

/**
 * (1,1) PE implementation. this type does not have a functional
 * impact on the DFG, but it's presence on a wire side may have.
 * for example, it may delay the calculation of a node in the
 * graph, while other computations advance.
 */
public class Nop32 extends Instruction {
	/**
	 * Blocks construction without an identifier; only the two-argument constructor yields a usable
	 * PE.
	 */
	private Nop32() {
		super(null,null,null,null);
	}

	/**
	 * Constructs a new (1,1) PE.
	 * @param id PE identifier
	 * @param doc descriptional text
	 */
	public Nop32(String id, String doc) {
		super(id, doc, new HashSet<Port>() {
			private static final long serialVersionUID = 6846459173257965013L;

		{
			// init ports
			add(new Port("op",Port.PortDir.in,32));
			add(new Port("result",Port.PortDir.out,32));
		}},new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = 6645436493758520887L;

		{
			// init functions
			put(I.NOP,1);
		}});
	}
}
