package zentaren.synth.hw;

import java.util.Formatter;

/**
 * An ObjectMemoryPort implements a simple store interface,
 * accessing the memory represented by a specific memory
 * object.<br\><br\>
 * The port does not write its value into memory
 * until release is explicitly called.<br><br>
 * An instance of this class may read lazily from a location in the
 * object memory, i.e. it only retrieves a value when necessary.
 */
public class OMemPort extends CPort implements ControllablePort {
	/**
	 * memory this port points to
	 */
	protected Mem mem;
	
	/**
	 * controlling port
	 */
	protected CPort control;
	
	/**
	 * only for write operations: value of incoming port must be equal
	 * to produce output value.
	 */
	protected Boolean lvl;
	
	/**
	 * offset in the latest memory block
	 */
	protected Integer offset;

	/**
	 * tag in MME
	 */
	protected Integer tag;
	
	/**
	 * true if port considers width of value. on false, normal operation
	 * mode
	 */
	protected boolean wide;
	
	/**
	 * holds the value of this port
	 */
	private Number value;
	
	/**
	 * last active base pointer value (for trampoline call switches)
	 */
	private int base;
	
	/**
	 * last active index (for trampoline call switches)
	 */
	private int index;
	
	/**
	 * flag holding last change state (isn't written on false)
	 */
	private boolean dirty = false;
	/**
	 * Constructs a new OMemPort without offset.
	 * @param mem Memory instance
	 * @param wide whether to consider element sizes
	 */
	public OMemPort(Mem mem, boolean wide) {
		// With a null offset, only the overloads that take an explicit offset work, because
		// set(Integer) and set(Integer,Number) unbox offset into index.
		this(mem,null,wide);
	}
	
	/**
	 * Constructs a new OMemPort.
	 * @param mem Memory instance
	 * @param offset offset this memoryport holds info for (if available)
	 * @param wide whether to consider element sizes
	 */
	public OMemPort(Mem mem, Integer offset, boolean wide) {
		this.mem = mem;
		this.control =  null;
		this.lvl = null;
		this.tag = null;
		this.offset = offset;
		this.wide = wide;
	}

	/**
	 * Returns an MME for this instance
	 * @return MME instance
	 */
	public Mem.MME rawMME() {
		// Without a tag there is no MME, so null is returned without asking mem.
		if( this.tag == null ) return null;
		return mem.rawMME(tag);
	}

    public boolean isWide() {
        return wide;
    }


	@Override
	public Number value() {
		return value;
	}
	
	/**
	 * Retrieves the value of this port right here and now.
	 * @return value of this port
	 */
	public Number value(Integer varcont, Integer offset) { 
		// Reads happen only while value is null; later calls return the cached value whatever
		// varcont and offset they pass, and base and index are left unchanged.
		if (value == null) {
			if (wide) {
                           	// Wide values span two words: high at offset, low at offset+1. The low
                           	// word is masked so that lo=-1, hi=1 gives 0x1FFFFFFFF instead of -1.
                           	Number hi = pe().getHeap().dmaGet(varcont, offset);
                                Number lo = pe().getHeap().dmaGet(varcont, offset + 1);
                                this.value = ((lo.longValue() & 0xffffffffL) | (hi.longValue() << 32));

			} else {
                            this.value = pe().getHeap().dmaGet(varcont, offset);
			}
		}
		return this.value;
	}

	
	/**
	 * Provides the object to read from.
	 * @param varcont variable pointer
	 * @param offset offset pointer to read from
	 */
	public void set(Integer varcont, Integer offset) {
		// base and index are recorded so that update and release touch the same location that was
		// read.
		this.base = varcont;
		this.index = offset;
		if (wide) {
			Number hi = pe().getHeap().dmaGet(varcont, offset);
			Number lo = pe().getHeap().dmaGet(varcont, offset + 1);
			this.value = ((lo.longValue() & 0xffffffffL) | (hi.longValue() << 32));
		} else {
			this.value = pe().getHeap().dmaGet(varcont, offset);
		}
	}

	/**
	 * Updates the base pointer for this port (occurs only on trampoline calls)
	 * reads in of input port as value
	 * @param varcont variable container to read from
	 */
	public void set(Integer varcont) {
		// The port is inactive when control reads -1 or when lvl differs from (control == 0); an
		// inactive port reads 0 and keeps its old base and index.
		if(this.control!=null&&this.lvl!=null&&(this.control.value().equals(-1)||this.lvl!=this.control.value().equals(0))) this.value=0;
		else {
			this.base = varcont;
			this.index = offset;
			if (wide) {
				Number hi = pe().getHeap().dmaGet(varcont, offset);
				Number lo = pe().getHeap().dmaGet(varcont, offset + 1);
				this.value = ((lo.longValue() & 0xffffffffL) | (hi.longValue() << 32));
			} else {
				this.value = pe().getHeap().dmaGet(varcont, offset);
			}

		}
	}
	
	/**
	 * Updates the base pointer for this port (occurs only on trampoline calls)
	 * writing value into this object.
	 * @param varcont variable container to read from
	 */
	public void set(Integer varcont, Number value) {
		// Only buffered here; memory is written in release.
		this.dirty = true;
		
		this.value = value;
		this.base = varcont;
		this.index = offset;
	}
	
	/**
	 * Updates the base and offset for this port. writing value into this object.
	 * @param varcont variable container to read from
	 * @param offset offset to access
	 * @param value to write
	 */
	public void set(Integer varcont, Integer offset, Number value) {
		this.dirty = true;

		this.value = value;
		this.base = varcont;
		this.index = offset;
	}
	
	/**
	 * releases the value into memory. writes only if dirty and the
	 * controlling port, if any, selects this port's branch.
	 */
	@Override
	public void release() {
		if (!dirty) return;		// no release of non-dirty ports
		// Cleared before the control check, so a write that the branch rule suppresses is dropped,
		// not retried on the next release.
		dirty = false;
		
		// Writes go through when there is no controller or level, or when control is not -1 and
		// lvl equals (control == 0); a controller without a level writes unconditionally.
		if( control==null || lvl==null || !control.value().equals(-1) && lvl==control.value().equals(0) ) {
			if (wide) {
				// This mirrors the wide read: 0x100000002 stores 1 at index and 2 at index+1.
				pe().getHeap().dmaSet(base, index, (value.longValue() >> 32) & 0xffffffffL);
				pe().getHeap().dmaSet(base, index+1, value.longValue() & 0xffffffffL);
			} else {
				pe().getHeap().dmaSet(base, index, value);
			}
		}
	}
	
	/**
	 * Updates the value of this port.
	 */
	@Override
	public void update() {
		// Re-reads the last base and index under the same branch rule; an inactive port keeps its
		// current value instead of becoming 0. With a controller set, lvl must be non-null.
		if( control==null || !(control.value().equals(-1) || lvl==!control.value().equals(0)) ) {
			if (wide) {
				Number hi = pe().getHeap().dmaGet(base, index);
				Number lo = pe().getHeap().dmaGet(base, index + 1);
				this.value = ((lo.longValue() & 0xffffffffL) | (hi.longValue() << 32));
			} else {
				this.value = pe().getHeap().dmaGet(base, index);
			}
		}
	}
		
	/**
	 * Returns the offset this object is loading values
	 * @return offset
	 */
	public Integer offset() {
		return offset;
	}
	
	/**
	 * lvl true makes the port active when control reads 0; false makes it active for any control
	 * value other than 0 and -1.
	 */
	public void write_control(CPort ctrl, Boolean lvl) {
		this.control = ctrl;
		this.lvl = lvl;
	}
	
	/**
	 * Prints all necessary information to stringify port.
	 */
	@Override
	public String print_port() {
		Formatter f = new Formatter();
		try {
			f.format("OMemPort(%d) width %s of PE %s", this.instanceId, wide, pe().id);
			if( control!=null ) {
				// lvl must be non-null whenever a controller is set.
				f.format("\n  controller: %s\n  branch: %s", control.print_port(), lvl.toString());
			}
			return f.toString();
		}
		finally {
			f.close();
		}
	}

	@Override
	public Number rawValue() {
		return value;
	}

	@Override
	public CPort getControl() {
		return this.control;
	}
}
