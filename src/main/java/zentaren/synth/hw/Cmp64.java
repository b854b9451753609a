/*
 * Declares a compare unit with two 64-bit inputs and a 32-bit result, serving LCMP with value 1
 * and DCMPL and DCMPG with 6; the value per opcode is passed to Instruction.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class Cmp64 extends Instruction {

	/**
	 * Private, so only the id and doc constructor is usable.
	 */
	private Cmp64() {
		super(null,null,null,null);
	}

	public Cmp64(String id, String doc) {
		super(id,doc,new HashSet<Port>() {
			private static final long serialVersionUID = 6933689213677893726L;
			{ add(new Port("op1",Port.PortDir.in,64));
			  add(new Port("op2",Port.PortDir.in,64));
			  add(new Port("result",Port.PortDir.out,32));
			}},
			new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = -5098670170062074902L;
			{

			  put(I.LCMP,1);
			  put(I.DCMPL,6);
			  put(I.DCMPG,6);
		}});

	}

}
