/*
 * Declares a conversion unit with one 32-bit input op and a 32-bit result, serving I2B, I2C and
 * I2S with value 1, I2F with 3 and F2I with 6; the value per opcode is passed to Instruction.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class Convert32_32 extends Instruction {
		
	/**
	 * Private, so only the id and doc constructor is usable.
	 */
	private Convert32_32() {
		super(null,null,null,null);
	}
	
	public Convert32_32(String id, String doc) {
		super(id,doc,new HashSet<Port>() {
			private static final long serialVersionUID = -660852772191087033L;
			{ add(new Port("op",Port.PortDir.in,32));
			  add(new Port("result",Port.PortDir.out,32));		
			}},
			new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = 435719328452096195L;
			{
			
			  put(I.I2F,3);
			  put(I.I2B,1);
			  put(I.I2C,1);
			  put(I.I2S,1);
			  put(I.F2I,6);
		}});
		
	}	
	
}
