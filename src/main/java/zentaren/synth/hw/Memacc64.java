package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

/**
 * instance of (4,4) instruction. the loading/writing to 64bit
 * local and object fields and array elements is performed here.
 */
public class Memacc64 extends Instruction {
	/**
	 * Blocks construction without an identifier; every usable instance is built through the
	 * two-argument constructor.
	 */
	private Memacc64() {
		super(null,null,null,null);
	}

	/**
	 * Constructs a new (4,4) PE.
	 * @param id PE identifier
	 * @param doc descriptional text
	 */
	public Memacc64(String id, String doc) {
		super(id, doc, new HashSet<Port>() {
			private static final long serialVersionUID = -7191181657207963039L;

		{
			// init ports
			add(new Port("addr", Port.PortDir.in, 64));
			add(new Port("din", Port.PortDir.in, 64));
			add(new Port("dout", Port.PortDir.out, 64));
		}},new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = 4988940620232339096L;

		{
			// init functions
			put(I.GETFIELD2_QUICK, 2);
			put(I.PUTFIELD2_QUICK, 2);
			put(I.GETSTATIC2_QUICK, 2);
			put(I.PUTSTATIC2_QUICK, 2);
			put(I.LALOAD, 2); 
			put(I.DALOAD, 2);
			put(I.LASTORE, 2);
			put(I.DASTORE, 2);
			// Local-variable stores of long and double take 1, half the latency of the field and
			// array forms.
			put(I.LSTORE, 1);
			put(I.LSTORE_0, 1);
			put(I.LSTORE_1, 1);
			put(I.LSTORE_2, 1);
			put(I.LSTORE_3, 1);
			put(I.DSTORE, 1);
			put(I.DSTORE_0, 1);
			put(I.DSTORE_1, 1);
			put(I.DSTORE_2, 1);
			put(I.DSTORE_3, 1);
                
		}});
	}
}
