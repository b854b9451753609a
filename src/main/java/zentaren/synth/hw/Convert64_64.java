/*
 * Declares a conversion unit with one 64-bit input op and a 64-bit result, serving L2D with value
 * 3 and D2L with 6; the value per opcode is passed to Instruction.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class Convert64_64 extends Instruction {
		
	/**
	 * Private, so only the id and doc constructor is usable.
	 */
	private Convert64_64() {
		super(null,null,null,null);
	}
	
	public Convert64_64(String id, String doc) {
		super(id,doc,new HashSet<Port>() {
			private static final long serialVersionUID = -7524531832073308920L;
			{ add(new Port("op",Port.PortDir.in,64));
			  add(new Port("result",Port.PortDir.out,64));		
			}},
			new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = 363342276751968237L;
			{
				
			  put(I.L2D,3);
			  put(I.D2L,6);
		}});
		
	}	
	
}
