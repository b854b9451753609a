/*
 * A port whose value() reads through to the origin port on every call; peek and rawValue still
 * return its own field.
 */
package zentaren.synth.hw;

public class CopyPort extends CPort {
	
	CPort origin;
	
	public CopyPort(CPort origin) {
		this.origin = origin;
	}
	
	@Override
	public Number value() throws Pagefault {
		return origin.value();
	}
	
}
