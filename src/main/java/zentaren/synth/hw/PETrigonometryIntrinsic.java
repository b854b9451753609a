package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

/**
 * (1,1) instruction. on 32 bit operators. sine and cosine calculations
 */
public class PETrigonometryIntrinsic extends Instruction{
	/**
	 * Lets subclasses supply their own port set and latencies.
	 */
	protected PETrigonometryIntrinsic(String id, String doc, Set<Port> ports, Map<I, Integer> latencies) {
		super(id, doc, ports, latencies);
	}

	/**
	 * Constructs a new (1,1) PE.
	 * @param id PE identifier
	 * @param doc descriptional text
	 */
	public PETrigonometryIntrinsic(String id, String doc) {
		this(id,doc,
        // init ports
		new HashSet<Port>() {
			private static final long serialVersionUID = -2473293262609242872L;

		{
			// init ports
		add(new Port("read",Port.PortDir.in,32));
			add(new Port("write",Port.PortDir.out,32));
		}},new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = 9204142221115364169L;

		{
			// init functions
		put(I.INTR_SIN,34);
			put(I.INTR_COS,34);
		}});
	}
}
