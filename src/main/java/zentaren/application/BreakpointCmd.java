/*
 * Implements a breakpoint that counts down simulator cycles and sends the core a "fullstop" signal
 * when the count runs out. Each call to tick() takes one cycle off the remaining count. When that
 * count reaches zero, the breakpoint signals and reloads the count, so it fires again every count
 * cycles. On construction it registers itself as a sub-command of the global "break" command. It
 * also registers its own activate, deactivate and count sub-commands. Those sub-commands and the
 * public setters change the same active, count and remaining-cycles fields that tick() and
 * status() read.
 */
package zentaren.application;

import zentaren.communication.Core;

/**
 * A breakpoint, i.e. pausing the simulator once a certain condition or number of cycles is reached.
 *
 */
public class BreakpointCmd extends ComplexCliCmd {
    /**
     * Cycles still to go before the breakpoint fires; counts down from count and is reset to it
     * after each firing.
     */
    private Integer cycles;
    /**
     * Reload value for the counter, always greater than zero once construction succeeds.
     */
    private Integer count;
    private Boolean active;
    private String desc;
    private IOFacility iof;
    private Core c;

    private class ActivateCmd extends CliCommand {
	public ActivateCmd() {
	    super("activate");
	    BreakpointCmd.this.register(this);
	}

	@Override
	public Boolean run(Object... args) {
	    BreakpointCmd.this.active = true;
	    return true;
	}

	@Override
	public String usage() {
	    return "activate - activates the breakpoint";
	}
    }

    private class DeactivateCmd extends CliCommand {
	public DeactivateCmd() {
	    super("deactivate");
	    BreakpointCmd.this.register(this);
	}

	@Override
	public Boolean run(Object... args) {
	    BreakpointCmd.this.active = false;
	    return true;
	}

	@Override
	public String usage() {
	    return "deactivate - de-activates the breakpoint";
	}
    }

    private class CountCmd extends CliCommand {
	public CountCmd() {
	    super("count");
	    BreakpointCmd.this.register(this);
	}

	@Override
	public Boolean run(Object... args) {
	    try {
		// A missing argument or a non-numeric string also ends up in the catch block, so bad input
		// only prints an error and the old count stays.
		Integer n = Integer.parseInt((String) args[0]);
		if (n <= 0) {
		    throw new IllegalArgumentException("count must be greater than zero");
		}
		BreakpointCmd.this.count = n;
		// Restarts the countdown so the new count applies from this moment rather than after the
		// current round.
		BreakpointCmd.this.cycles = BreakpointCmd.this.count;
	    }
	    catch(Throwable e) {
		BreakpointCmd.this.iof.printf("Error: Invalid argument to count\n");
		e.printStackTrace(System.err);
	    }
	    return true;
	}

	@Override
	public String usage() {
	    return "count VALUE - sets the by-pass counter to a new value";
	}
    }

    private BreakpointCmd() {
	super(null);
	return;
    }

    public BreakpointCmd(String name, Core c, IOFacility iof, String desc, Integer count) {
	super(name, iof);
	this.iof = iof;
	this.c = c;
	if ((desc != null) && (!desc.equals(""))) {
	    this.desc = desc;
	}
	else {
	    // With no usable description, the breakpoint falls back to the base command's usage text.
	    this.desc = super.usage();
	}
	if (count <= 0) {
	    throw new IllegalArgumentException("count must be greater than zero");
	}
	// Both start equal, so a new breakpoint reports 0 cycles elapsed.
	this.cycles = this.count = count;
	this.active = true;

	// If no "break" command is registered, get throws before the sub-commands are created, and the
	// breakpoint is left inactive.
	try {
	    ((ComplexCliCmd) cd().get("break")).register(this);
	    new ActivateCmd();
	    new DeactivateCmd();
	    new CountCmd();
	}
	catch (IllegalArgumentException e) {
	    this.active = false;
	}
    }

    public BreakpointCmd(String name, Core c, IOFacility iof, String desc) {
	this(name, c, iof, desc, 1);
    }

    public String status() {
	String out = this.active? "active" : "inactive";
	// Elapsed cycles are count minus cycles; with count 5 after two ticks this gives
	// "active\t2/5".
	out += "\t" + new Integer(this.count - this.cycles);
	out += "/" + this.count;
	return out;
    }

    public String usage() {
	return this.desc;
    }

    public Boolean run(Object... args) {
	if (args.length == 0) {
	    iof.printf("  %s\n", this.status());
	    return true;
	}
	// Drops the sub-command name, so ["count", "10"] becomes dispatch("count", ["10"]).
	Object[] newargs = new Object[args.length-1];
	System.arraycopy(args, 1, newargs, 0, args.length-1);

	try {
	    // An unknown sub-command name throws here; the message is printed and the command still
	    // reports success.
	    this.dispatch((String)args[0], newargs);
	}
	catch(Throwable e) {
	    this.iof().printf("%s\n", e.getMessage());
	    e.printStackTrace(System.err);
	}

	return true;
    }

    public final void tick() {
	// While inactive the counter is frozen, not reset.
	if (!active) {
	    return;
	}
	this.cycles--;
	// With count 3, the third tick fires the signal and cycles goes back to 3.
	if (this.cycles == 0) {
	    c.signal("fullstop");
	    this.cycles = this.count;
	}
    }

    public void count(Integer n) {
	// Non-positive values are ignored without any message, unlike the count sub-command.
	if (n > 0) {
	    this.cycles = this.count = n;
	}
    }

    public void active(Boolean state) {
	this.active = state;
    }

    public Boolean active() {
	return this.active;
    }
}
