package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

/**
 * (2,1) instruction. on 64 bit operators
 */
public class PESimple64Intrinsic extends Instruction {
	/**
	 * Lets subclasses supply their own port set and latencies.
	 */
	protected PESimple64Intrinsic(String id, String doc, Set<Port> ports, Map<I, Integer> latencies) {
		super(id, doc, ports, latencies);
	}

	/**
	 * Constructs a new (2,1) PE.
	 * @param id PE identifier
	 * @param doc descriptional text
	 */
	public PESimple64Intrinsic(String id, String doc) {
		this(id,doc,
        // init ports
		new HashSet<Port>() {
			private static final long serialVersionUID = -2473293262609242872L;

		{
			// init ports
			add(new Port("read1",Port.PortDir.in,64));
			add(new Port("read2",Port.PortDir.in,64));
			add(new Port("write",Port.PortDir.out,64));
		}},new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = 9204142221115364169L;

		{
			// init functions
			put(I.INTR_AVRG64,1);
		}});
	}
}
