package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

/**
 * (2,1) instruction. this instruction type
 * models every instruction known to map on a (2,1) layout
 */
public class PESimpleIntrinsic extends Instruction {
	/**
	 * Public here, unlike the other intrinsic types, so any caller can supply ports and latencies.
	 */
	public PESimpleIntrinsic(String id, String doc, Set<Port> ports, Map<I, Integer> latencies) {
		super(id, doc, ports, latencies);
	}

	/**
	 * Constructs a new (2,1) PE.
	 * @param id PE identifier
	 * @param doc descriptional text
	 */
	public PESimpleIntrinsic(String id, String doc) {
		this(id,doc,
        // init ports
		new HashSet<Port>() {
			private static final long serialVersionUID = -2473293262609242872L;

		{
			// init ports
			add(new Port("read1",Port.PortDir.in,32));
			add(new Port("read2",Port.PortDir.in,32));
			add(new Port("write",Port.PortDir.out,32));
		}},new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = 9204142221115364169L;

		{
			// init functions
			put(I.INTR_AVRG,1);
		}});
	}
}
