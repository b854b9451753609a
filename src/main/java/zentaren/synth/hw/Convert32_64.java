/*
 * Declares a conversion unit widening a 32-bit input op to a 64-bit result, serving I2L and F2D
 * with value 1, I2D with 3 and F2L with 6; the value per opcode is passed to Instruction.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class Convert32_64 extends Instruction {
		
	/**
	 * Private, so only the id and doc constructor is usable.
	 */
	private Convert32_64() {
		super(null,null,null,null);
	}
	
	public Convert32_64(String id, String doc) {
		super(id,doc,new HashSet<Port>() {
			private static final long serialVersionUID = 8392646569172330700L;
			{ add(new Port("op",Port.PortDir.in,32));
			  add(new Port("result",Port.PortDir.out,64));		
			}},
			new EnumMap<I,Integer>(I.class) {
			private static final long serialVersionUID = 5888421381153456016L;
			{
				
			  put(I.I2L,1);
			  put(I.I2D,3);
			  put(I.F2L,6);
			  put(I.F2D,1);
		}});
		
	}	
	
}
