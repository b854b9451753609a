/*
 * Holds a value that PEs read and write, plus a staging buffer: set writes only outbuf, release
 * copies it into the visible value, and value(Number) writes both at once. reset clears only the
 * visible value, leaving outbuf. Each instance gets a sequential instanceId used in traces and
 * port listings.
 */
package zentaren.synth.hw;

public class CPort {

	private static int instanceCount = 0;

	private Number value;

	private Number outbuf;

	private PE pe;

	private boolean loopcontroller = false;

	public int instanceId = ++instanceCount;

	public CPort() {
		value = null;
		outbuf = null;
	}

	public CPort(Number v) {
		value = v;
		outbuf = v;
	}

	public Number value() throws Pagefault {
		return value;
	}

	public Number rawValue() {
		return value;
	}

	public Number peek() {
		return value;
	}

	public void value(Number v) throws Pagefault {
		outbuf = v;
		value = v;
	}

	public void set(Number v) {
		outbuf = v;
	}

	public void release() {
		value = outbuf;
	}

	public void update() { }

	public void reset() {
		value = null;
	}

	public void pe(PE p) {
		pe = p;
	}

	public PE pe() {
		return pe;
	}

	public Number outbuf() {
		return outbuf;
	}

	public String print_port() {
		return "Port " + instanceId + (pe == null ? "" : " of PE " + pe.id);
	}

	@Override
	public String toString() {
		return print_port();
	}

	public void setLoopController(boolean isLoop) {
		loopcontroller = isLoop;
	}

	public boolean isLoopController() {
		return loopcontroller;
	}
}
