/*
 * Declares a compare unit with two 32-bit inputs op1 and op2 and a 32-bit result, and the opcodes
 * it serves, each with an integer handed to Instruction: 1 for integer, reference and CI_CMP
 * compares, 5 for FCMPL and FCMPG.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class Cmp32 extends Instruction {

	/**
	 * Private, so the unit can only be built with an id and doc.
	 */
	private Cmp32() {
		super(null,null,null,null);
	}

	public Cmp32(String id, String doc) {
		super(id,doc,new HashSet<Port>() {
			private static final long serialVersionUID = -2644872231887209062L;
			{ add(new Port("op1",Port.PortDir.in,32));
			  add(new Port("op2",Port.PortDir.in,32));
			  add(new Port("result",Port.PortDir.out,32));
			}},
			new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = -8431051254640324688L;
			{

			  put(I.IF_ICMPEQ,1);
			  put(I.IF_ICMPNE,1);
			  put(I.IF_ICMPGE,1);
			  put(I.IF_ICMPLE,1);
			  put(I.IF_ICMPGT,1);
			  put(I.IF_ICMPLT,1);
			  put(I.IF_ACMPEQ,1);
			  put(I.IF_ACMPNE,1);
			  put(I.IFEQ,1);
			  put(I.IFNE,1);
			  put(I.IFGT,1);
			  put(I.IFLT,1);
			  put(I.IFGE,1);
			  put(I.IFLE,1);
			  put(I.CI_CMP,1);
			  put(I.FCMPL,5);
			  put(I.FCMPG,5);
		}});

	}

}
