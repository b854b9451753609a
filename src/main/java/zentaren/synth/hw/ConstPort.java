/*
 * A port fixed to the value given at construction; its listing falls back to the raw value if the
 * owning PE or value cannot be read.
 */
package zentaren.synth.hw;

public class ConstPort extends CPort {

	public ConstPort(Number v) {
		super(v);
	}

	public String print_port()
	{
		try {
		return "ConstPort of PE " + pe().id + ". Value: " + value();
		} catch(Throwable e) {
			return "ConstPort. Value: " + rawValue();
		}
	}

}
