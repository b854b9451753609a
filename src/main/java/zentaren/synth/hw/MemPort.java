package zentaren.synth.hw;

import java.util.Formatter;

/**
 * Port bound to one memory element. Reads fault until the element is written, and writes are
 * buffered in the current memstack frame.
 */
public class MemPort extends CPort implements ControllablePort {

	private Mem.ME     me;
	private Mem mem;
	// We need to make sure we only send through
	// on positive lvl. For this reason, we do
	// have controlling ports.

	private CPort  control;
	private Boolean  lvl;
	private boolean  storesLocalVar = true;

	/*
	 * This is value for out Port or writing to memory for the data element
	 * corresponding to us.
	 */
	public MemPort(Mem.ME me, Mem mem) {
		this.me = me;
		this.mem = mem;
		this.control = null;
		this.lvl = null;
	}

	public Number value() throws Pagefault {
		// Always say that we used our memory elem, even if we dont.
		mem.used_cell(me, this);
		// Once a value is cached, the element is not reread until update() or a write.
		if (super.value() == null) {
			try {
				super.value(me.value());
			} catch (Pagefault p) {
				// An unwritten cell reads as 1 for non-local ports, or when the control is -1 or
				// does not select this port. Otherwise the Pagefault propagates.
				if (!storesLocalVar)
					return 1; // Unwritten non-local values default to 1.
				else if (control != null && lvl != null && (control.value().equals(-1) || lvl.booleanValue() != control.value().equals(0)))
					return 1;
				else
					throw p;
			}
		}
		return super.value();
	}

	@Override
	public Number rawValue()
	{
		return this.me.rawValue();
	}

	public void value(Number v) throws Pagefault {
		// The write passes only with no control, or with a control that is not -1 and lvl ==
		// (control == 0). Otherwise it is dropped silently. The port holds the value at once, but
		// the element only after commit.
		if (control == null || lvl == null || !control.value().equals(-1) && (lvl.booleanValue() == control.value().equals(0)))
        {
            me.set(v);
            mem.written_cell(me);
            super.value(v);
        }
	}

	public void release() throws Pagefault {
		value(outbuf());
	}

	// For when commit takes place.
	public void update() {
		try {
			// On Pagefault the cached value stays.
			super.value(me.value());
		} catch (Pagefault p) {
			return;
		}
	}

	public void write_control(CPort ctrl, Boolean lvl) {
		this.control = ctrl;
		this.lvl = lvl;
	}

	@Override
	public String print_port() {
        Formatter f = new Formatter();
        try {
            f.format("MemPort(%d) of PE %s to d%d:%s", instanceId, pe().id, (me.datum().did()), me.datum().creator().attr("label"));
			if (this.control != null)
				f.format("\n  controller: %s\n  branch: %s", this.control.print_port(), this.lvl.toString());
			return f.toString();
        } finally {
            f.close();
        }
    }

	@Override
	public CPort getControl() {
		return this.control;
	}

	public Mem.ME me() {
		return me;
	}

	/**
	 * No control counts as locked. Otherwise the port is unlocked exactly when lvl == (control ==
	 * 0), and -1 is not checked here.
	 */
	public boolean locked() {
		if (control == null || lvl == null)
			return true;
		else
			return lvl.booleanValue() == control.value().equals(0) ? false : true;
	}

	public void setNotLocal()
	{
		this.storesLocalVar = false;
	}
}
