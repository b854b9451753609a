package zentaren.synth.hw;

import java.util.Formatter;

/** 
 * An ObjectArrayMemoryPort implements a simple store interface,
 * accessing the memory represented by a specific block of memory.
 * <br\><br\><b>Note:</b> Due to inefficiency, we access this port at a
 * very high level: orphaned data is not reflected into memory, and
 * an address not included in the memory block ones accessed will
 * be viewed as "invalid," and will be mapped in as the memory
 * finishes processin start_up.
 *
 */
public class OAMemPort extends MemPort {
	/**
	 * disallow construction without args
	 */
	private OAMemPort() {super(null,null);}
	
	/**
	 * Constructs a new OAMemPort.
	 * @param me memory element
	 * @param mem Memory instance
	 * @param offset not used
	 */
	public OAMemPort(Mem.ME me, Mem mem, Integer offset) {
		super(me,mem);
	}
	
	/**
	 * Sets the entire block, and not just a single value in memory.
	 * @param v value to set
	 */
	@Override
	public void set(Number v) {
		super.set(v);
	}
	
	@Override
	public void value(Number v) {
		// The argument is not stored: a clean element refreshes the port from the element's
		// current value, and a dirty one leaves the port unchanged.
		if (!me().dirty()) {
			super.value(me().value());
		}
	}

	/**
	 * Releases the block.
	 */
	@Override
	public void release() {
		super.release();
	}

	
	/**
	 * Prints all necessary information to stringify port.
	 */
	@Override
	public String print_port() {
		Formatter f = new Formatter();
		try {
			// Needs me(), its datum and that datum's creator to be non-null; the label attribute
			// names the datum.
			f.format("OAMemPort(%d) of PE %s to d%d:%s", this.instanceId, pe().id, me().datum().did(), me().datum().creator().attr("label"));
			return f.toString();
		}
		finally {
			f.close();
		}
	}
}
