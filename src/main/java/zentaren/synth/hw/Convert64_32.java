/*
 * Declares a conversion unit narrowing a 64-bit input op to a 32-bit result, serving L2I and D2F
 * with value 1, L2F with 3 and D2I with 6; the value per opcode is passed to Instruction.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class Convert64_32 extends Instruction {
		
	/**
	 * Private, so only the id and doc constructor is usable.
	 */
	private Convert64_32() {
		super(null,null,null,null);
	}
	
	public Convert64_32(String id, String doc) {
		super(id,doc,new HashSet<Port>() {
			private static final long serialVersionUID = 5167729490726125912L;
			{ add(new Port("op",Port.PortDir.in,64));
			  add(new Port("result",Port.PortDir.out,32));		
			}},
			new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = -5741232315137692101L;
			{
				
			  put(I.L2I,1);
			  put(I.D2I,6);
			  put(I.L2F,3);
			  put(I.D2F,1);
		}});
		
	}	
	
}
