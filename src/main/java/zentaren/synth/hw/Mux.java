package zentaren.synth.hw;

import java.util.Formatter;

import zentaren.application.IOManager;

/**
 * implementation of a multiplexer, routing one of two possible
 * input ports into a output port (i.e., the read end of a register)
 *
 */
public class Mux extends CPort implements ControllablePort{
	// left in port, right in port, ctrl
	private final CPort lport, rport, control;

	public Mux(CPort left, CPort right, CPort ctrl) {
		lport = left;
		rport = right;
		control = ctrl;
	}

    public CPort getLport() {
        return lport;
    }

    public CPort getRport() {
        return rport;
    }
	
	/**
	 * Gets the controlling port
	 * @return control port
	 */
	@Override
	public CPort getControl() {
		return control;
	}
	
	@Override
	public final Number rawValue(){
		Number erg=null;
		// Unlike value(), an unset control yields null here instead of raising a Pagefault.
		if(control.rawValue()==null) return null;
		// equals(1) compares with an Integer, so only an Integer 1 selects rport; -1, 0 or a 1 of
		// another Number type select lport.
		if( control.rawValue().equals(1) ) {
			erg = rport.rawValue();
		} else {
			erg = lport.rawValue();
		}
		return erg;
	}

	/**
	 * Get the value. If control port holds a 1, rport is selected,
	 * lport otherwise
	 */
	@Override
	public Number value() throws Pagefault {
		Number erg=null;
		// A null control is a Pagefault whose message carries both the mux and control instance
		// ids.
		if(control.value()==null) throw new Pagefault("ctrl null "+this.instanceId+" ctrl "+control.instanceId);
		if( control.value().equals(1) ) {
			erg = rport.value();
		} else {
			erg = lport.value();
		}
		return erg;
	}

	@Override
	public void value(Number v) throws Pagefault {
		IOManager.stddbg().printf(" calculating mux %d ",this.instanceId);
		// The written value is stored in this mux's own port and is not forwarded to either input.
		super.value(v);
	}
	
	/**
	 * Prints all necessary information to stringify port.
	 */
	@Override
	public String print_port() {
		Formatter f = new Formatter();
		try {
			f.format("MuxPort %d of PE %s\n", this.instanceId, pe().id);
			// Nested port text is re-indented by rewriting its newlines, so multi-line children
			// stay under their label.
			f.format("    in(false): %s\n", lport.print_port().replace("\n", "\n    "));
			f.format("    in(true): %s\n", rport.print_port().replace("\n", "\n    "));
			f.format("    controller: %s", control.print_port().replace("\n", "\n    "));
			return f.toString();
		}
		finally {
			f.close();
		}
	}
}
